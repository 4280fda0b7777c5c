package pridanix.mirum.articlemodel;

import java.util.ArrayList;
import java.util.List;

/** A sequence of images played as frames or turned by swiping (a 360 view). */
public class ImageSequenceOverlay extends BindableOverlay {

    public final List<Asset> assets = new ArrayList<Asset>();
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public int framesPerSecond = 10;
    /** Passes played when started; a negative value loops forever. */
    public int loopCount = 1;
    public boolean swipeEnabled = true;

    public ImageSequenceOverlay(String id) {
        super(id);
    }
}
