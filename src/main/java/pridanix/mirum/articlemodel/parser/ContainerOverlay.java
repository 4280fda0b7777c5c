/*
 * Holds the parsed settings of a container overlay: a layout policy, flags for scroll indicators,
 * hidden-until-triggered and circular view, a state transition duration, child overlays, named
 * states, events and a default state. Fields are public and mutable and start with the defaults
 * shown, so a parser creates the object with its id and then overwrites them.
 */
package pridanix.mirum.articlemodel.parser;

import pridanix.mirum.articlemodel.BindableOverlay;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.articlemodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/** Intermediate representation of container overlay in article manifest. */
class ContainerOverlay extends BindableOverlay {

    enum LayoutPolicy {
        NONE("none"),
        SNAP("snap");

        private String _name;

        private LayoutPolicy(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }

        /**
         * Compares value by content against each policy's lowercase name, so any CharSequence
         * works: "snap" gives SNAP, while "Snap", null or an unknown name throw
         * IllegalArgumentException instead of falling back to NONE.
         */
        public static LayoutPolicy fromString(CharSequence value) {
            if (null != value) {
                for (LayoutPolicy lp : LayoutPolicy.values()) {
                    if (lp.toString().contentEquals(value))
                        return lp;
                }
            }

            throw new IllegalArgumentException("Unknown container overlay layout type");
        }
    }

    public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
    public boolean showScrollIndicators = true;
    public boolean hiddenUntilTriggered = false;
    public boolean circularViewEnabled = false;
    public int stateTransitionDuration = 500;

    public final List<Overlay> children = new ArrayList<Overlay>();
    /**
     * LinkedHashMap keeps states in the order they were added, and each state name maps to a set
     * of strings.
     */
    public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();
    public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();
    public String defaultState;

    public ContainerOverlay(final String id) {
        super(id);
    }
}
