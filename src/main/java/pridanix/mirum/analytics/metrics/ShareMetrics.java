/*
 * Records the share channel under "dps.share.", replacing any earlier entries each time setMetrics
 * runs.
 */
package pridanix.mirum.analytics.metrics;

public class ShareMetrics extends AnalyticsMetrics {

    public ShareMetrics() {

    }

    public void setMetrics(String channel) {

        clearMetrics();
        // Null or empty channels leave the map cleared; whitespace-only channels are also dropped
        // by setData.
        if (channel != null && !channel.isEmpty()) {
            setData("channel", channel);
        }
    }

    @Override
    public String getPrefix() {
        return "dps.share.";
    }
}
