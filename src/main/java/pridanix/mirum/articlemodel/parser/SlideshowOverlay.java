/*
 * Holds parsed slideshow settings: an optional layout of display bounds and buttons, playback
 * flags and timings, and assets keyed by string in insertion order. Fields are public and start
 * with the defaults shown, for a parser to overwrite.
 */
package pridanix.mirum.articlemodel.parser;

import pridanix.mirum.articlemodel.Asset;
import pridanix.mirum.articlemodel.Overlay;

import android.graphics.Rect;

import java.util.LinkedHashMap;
import java.util.List;

/** Data class for a slideshow (carousel) overlay. */
class SlideshowOverlay extends Overlay {

    /**
     * Pairs the display bounds with the list of buttons; both start null until a parser sets them.
     */
    static final class Layout {
        public Rect displayBounds;
        public List<Button> buttons;
    }

    static final class Button {
        public String defaultId;
        public String selectedId;
        public String targetId;
        public Rect bounds;
        public boolean stopEnabled;
    }

    /**
     * layout and assets start null, while every other field here has a default.
     */
    public Layout layout;
    public boolean crossFadeImages = true;
    public float crossFadeImageDelay = 0.5f;
    public boolean defaultSelected = true;
    public boolean autoStart = false;
    public float autoStartDelay = 0;
    public int loopCount = -1;
    public boolean reverseImageOrder = false;
    public boolean tapEnabled = true;
    public boolean swipeEnabled = true;
    public boolean swipeStop = false;
    public float autoTransitionDuration = 2.0f;
    public LinkedHashMap<String, Asset> assets;
    public boolean autoPlayStopAtLast = false;

    public SlideshowOverlay(final String id) {
        super(id);
    }
}
