/*
 * Records rich-media overlay analytics under "dps.rich.". Two shared instances carry only an
 * engagement kind, while per-overlay instances carry the overlay id, a type chosen by the
 * overlay's subclass and, for video, its source url. The page name comes from the overlay id
 * instead of the name key that the base class uses.
 */
package pridanix.mirum.analytics.metrics;

import pridanix.mirum.articlemodel.ButtonOverlay;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.articlemodel.VideoOverlay;
import pridanix.mirum.articlemodel.WebviewOverlay;
import pridanix.mirum.articlemodel.parser.OverlayType;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

public class OverlayMetrics extends AnalyticsMetrics {

    /**
     * These shared instances live for the process, and any caller that calls setMetrics on them
     * clears their engagement entry.
     */
    public static final OverlayMetrics ENGAGEMENT_AUTO_PLAY = new OverlayMetrics(EngagementType.AUTO_PLAY);
    public static final OverlayMetrics ENGAGEMENT_USER_INITIATED = new OverlayMetrics(EngagementType.USER_INITIATED);

    public enum EngagementType {
        USER_INITIATED("userInitiated"),AUTO_PLAY("autoPlay");

        private final String _value;

        EngagementType(String value) {
            this._value = value;
        }

        @Override
        public String toString() {
            return this._value;
        }
    }

    public OverlayMetrics(EngagementType engagement) {

        // Stores the enum object; its toString gives "autoPlay" or "userInitiated".
        setData("engagement", engagement);
    }

    public OverlayMetrics(Overlay overlay) {

        setMetrics(overlay);
    }

    public void setMetrics(Overlay overlay) {

        clearMetrics();

        if (overlay != null) {
            // The id is stored before the subclass checks, so an unrecognized overlay still has
            // its id recorded but no type.
            setData("id", overlay.id);
            if (overlay instanceof VideoOverlay) {
                setData("type", OverlayType.VIDEO);
                VideoOverlay videoOverlay = (VideoOverlay)overlay;
                // Only video overlays record a url; a null or blank source leaves it unset.
                setData("url", videoOverlay.source);
            } else if (overlay instanceof ButtonOverlay) {
                setData("type", OverlayType.HYPERLINK);
            } else if (overlay instanceof WebviewOverlay) {
                setData("type", OverlayType.WEBVIEW);
            } else {
                DpsLog.w(DpsLogCategory.ANALYTICS, "Unrecognized overlay type");
            }
        } else {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Empty overlay metrics created due to missing overlay");
        }
    }

    @Override
    public String getPrefix() {
        return "dps.rich.";
    }

    @Override
    public String getPageName() {
        // A missing or non-String id yields null.
        Object value = getData("id");
        return value instanceof String ? (String) value : null;
    }
}
