package pridanix.mirum.articlemodel;

import android.graphics.PointF;
import android.graphics.Rect;

/** An image larger than its bounds that the reader can pan and zoom. */
public class ImagePanOverlay extends Overlay {

    public Asset asset;
    /** The part of the asset shown first; null for the whole asset. */
    public Rect initialViewport;
    /** The zoom anchor as fractions (0..1) of the bounds; the centre by default. */
    public PointF anchorPoint = new PointF(0.5f, 0.5f);

    public ImagePanOverlay(String id) {
        super(id);
    }
}
