package pridanix.mirum.articlemodel;

/** An action executed by a target overlay view (the sender itself when no target is named). */
public class OverlayAction extends BaseOverlayAction {

    /** The actions overlay views execute; each carries the name the overlays XML uses. */
    public enum Type {
        PLAY("play"),
        PAUSE("pause"),
        TOGGLE("toggle"),
        STOP("stop"),
        SHOW("show"),
        HIDE("hide"),
        /** Go to the state named by {@link OverlayAction#value}. */
        GO_TO_STATE("goToState"),
        NEXT_STATE("nextState"),
        PREVIOUS_STATE("previousState");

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
            throw new IllegalArgumentException("Unknown overlay action " + value);
        }
    }

    public final Type type;
    /** Id of the overlay that executes the action; null for the sender. */
    public String target;
    /** The argument of the action, such as the state name for GO_TO_STATE. */
    public String value;

    public OverlayAction(Type type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type + (target != null ? " " + target : "") + (value != null ? " " + value : "");
    }
}
