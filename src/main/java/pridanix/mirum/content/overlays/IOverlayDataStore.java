package pridanix.mirum.content.overlays;

/**
 * Keeps the state of overlays (e.g. the current state of a multi-state overlay) while their views
 * are recreated, keyed by overlay id.
 */
public interface IOverlayDataStore
{
    /**
     * @return the data stored for the overlay, or null
     */
    Object getOverlayData(String overlayId);

    void setOverlayData(String overlayId, Object data);
}
