/*
 * Tracks metered consumption under "dps.metered.", starting with consumed set to 1 and an optional
 * dwell time.
 */
package pridanix.mirum.analytics.metrics;

public class MeteredMetrics extends AnalyticsMetrics {

    public MeteredMetrics() {
        setData("consumed", 1);
    }

    public void setDwellTime(double dwellTime) {
        // The double is autoboxed and stored as a Double.
        setData("dwellTime", dwellTime);
    }

    @Override
    public String getPrefix() {
        return "dps.metered.";
    }
}
