/*
 * Builds the analytics entries for an ad from an Article content element, stored in the shared
 * base map under the "dps.ad." prefix.
 */
package pridanix.mirum.analytics.metrics;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.ContentElement;

public class AdMetrics extends AnalyticsMetrics {

    public void setMetrics(ContentElement content) {

        initializeWithContentElement(content);
    }

    private void initializeWithContentElement(ContentElement content) {
        // Only an Article fills the entries; any other content, null included, logs and leaves
        // whatever entries were already present.
        if (content instanceof Article) {

            Article ad = (Article) content;
            // Clearing first means fields that are null or blank on this article do not keep
            // values from the previous one, since setData skips them.
            clearMetrics();
            setData("name", ad.getName());
            setData("title", ad.getTitle());
            setData("type", ad.getType());
            setData("advertiser", ad.getAdvertiser());
            setData("category", ad.getCategory());

        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Article Metrics created due to missing ContentElement");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.ad.";
    }
}
