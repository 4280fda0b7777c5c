package pridanix.mirum.articlemodel.parser;

/** The kinds of asset the article XML declares, by the names the XML uses. */
public enum AssetType {
    RASTER("raster"),
    PDF("pdf"),
    HTML("html");

    private final String _name;

    private AssetType(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /** Exact, case-sensitive match; a null or unknown value throws IllegalArgumentException. */
    public static AssetType fromString(String value) {
        for (AssetType type : values()) {
            if (type._name.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown asset type " + value);
    }
}
