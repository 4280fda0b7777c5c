package pridanix.mirum.articlemodel;

/** How the pages (tiles) of an article follow each other. */
public enum LayoutType {
    HORIZONTAL("horizontal"),
    VERTICAL("vertical");

    private final String _name;

    private LayoutType(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /** Exact, case-sensitive match; a null or unknown value throws IllegalArgumentException. */
    public static LayoutType fromString(String value) {
        for (LayoutType type : values()) {
            if (type._name.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown layout type " + value);
    }
}
