/*
 * A group of overlay actions marked PARALLEL or SEQUENCE: its type comes from the XML name through
 * fromString, and the reader fills the actions list after construction.
 */
package pridanix.mirum.articlemodel;

import java.util.ArrayList;
import java.util.List;

/** Several actions run together or one after the other, {@link #loopCount} times. */
public class OverlayActionGroup extends BaseOverlayAction {

    public enum Type {
        PARALLEL("parallel"),
        SEQUENCE("sequence");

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
            // Linear scan over both names; equals on the stored name means a null value matches
            // nothing and ends in the throw.
            for (Type type : values()) {
                if (type._name.equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown action group " + value);
        }
    }

    public final Type type;
    public final List<BaseOverlayAction> actions = new ArrayList<BaseOverlayAction>();

    public OverlayActionGroup(Type type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // With loopCount 2 and two actions this prints sequence x2 followed by the list's own text
        // of both.
        return type + " x" + loopCount + " " + actions;
    }
}
