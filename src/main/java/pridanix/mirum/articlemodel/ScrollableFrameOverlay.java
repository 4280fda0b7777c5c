package pridanix.mirum.articlemodel;

import java.util.ArrayList;
import java.util.List;

/** A frame that scrolls over content larger than its bounds, made of child overlays. */
public class ScrollableFrameOverlay extends BindableOverlay {

    /** Children, with bounds relative to the scrollable content. */
    public final List<Overlay> children = new ArrayList<Overlay>();
    /** Size of the scrollable content. */
    public Dimension contentSize;
    /** Scrolling stops on whole frame-sized pages. */
    public boolean pagingEnabled = false;
    public boolean showScrollIndicators = true;

    public ScrollableFrameOverlay(String id) {
        super(id);
    }
}
