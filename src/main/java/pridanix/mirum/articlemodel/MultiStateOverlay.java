package pridanix.mirum.articlemodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * An overlay that shows one of several states at a time (a slideshow shows one image per state).
 * Durations are in milliseconds.
 */
public class MultiStateOverlay extends BindableOverlay {

    /** One state: the child overlays shown while it is current. */
    public static class State {
        public final String name;
        public final List<Overlay> children = new ArrayList<Overlay>();

        public State(String name) {
            this.name = name;
        }
    }

    /** The states in display order, by name. */
    public final LinkedHashMap<String, State> states = new LinkedHashMap<String, State>();
    /** The state shown first; null shows nothing until a state is triggered. */
    public String defaultState;
    public boolean hiddenUntilTriggered = false;
    /** Going past the last state wraps around to the first, and back. */
    public boolean circularViewEnabled = false;
    public int stateTransitionDuration = 500;
    public boolean crossFade = true;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    /** Time each state stays while playing automatically. */
    public int autoTransitionDuration = 2000;
    /** Passes played automatically; a negative value loops forever. */
    public int loopCount = -1;
    public boolean autoPlayStopAtLast = false;
    public boolean tapEnabled = true;
    public boolean swipeEnabled = true;
    /** A swipe stops automatic playing. */
    public boolean swipeStop = false;

    public MultiStateOverlay(String id) {
        super(id);
    }
}
