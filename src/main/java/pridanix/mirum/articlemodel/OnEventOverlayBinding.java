package pridanix.mirum.articlemodel;

/** Runs an action when the overlay that holds the binding fires an event of a type. */
public class OnEventOverlayBinding {

    /** The events an overlay view can fire; each carries the name the overlays XML uses. */
    public enum Type {
        /** The overlay was tapped. */
        CLICK("click"),
        /** The overlay came into view. */
        LOAD("load"),
        /** A multi-state overlay moved to another state. */
        STATE_CHANGE("stateChange"),
        /** Playback (media, image sequence, slideshow) reached its end. */
        END("end");

        private final String _name;

        private Type(String name) {
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }

        /** Exact, case-sensitive match; a null or unknown value throws IllegalArgumentException. */
        public static Type fromString(String value) {
            for (Type type : values()) {
                if (type._name.equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown overlay event " + value);
        }
    }

    public final Type type;
    public BaseOverlayAction action;

    public OnEventOverlayBinding(Type type) {
        this.type = type;
    }
}
