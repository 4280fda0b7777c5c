/*
 * Records banner details under "dps.ban.", either from a Banner directly or from a
 * CollectionElement whose content is a Banner. Both paths end in setMetrics(Banner), which clears
 * before filling.
 */
package pridanix.mirum.analytics.metrics;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Banner;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.joins.CollectionElement;

public class BannerMetrics extends AnalyticsMetrics {


    public BannerMetrics() {

    }

    /**
     * Unwraps the element's content; a null element or non-Banner content only logs and does not
     * clear, so earlier entries remain.
     */
    public void setMetrics(CollectionElement collectionElement) {
        ContentElement contentElement = null;
        if (collectionElement != null ) {
            contentElement = collectionElement.getContentElement();
        }
        if (contentElement instanceof Banner) {
            setMetrics((Banner)contentElement);
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing CollectionElement");
        }
    }

    public void setMetrics(Banner banner) {
        // Clears even when the banner is null, so a null banner leaves the map empty.
        clearMetrics();
        if (banner != null) {
            setData("name", banner.getName());
            setData("title", banner.getTitle());
            setData("tapAction", banner.getTapAction());
            setData("webLinkUrl", banner.getWebLinkUrl());
            // Stored as the strings "false", not booleans, so they pass the blank check in setData
            // and are always present for a non-null banner.
            setData("isVideo", "false");
            setData("autoplay", "false");
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty Banner Metrics created due to missing Banner");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.ban.";
    }
}
