/*
 * Lists the overlay kinds the parser accepts, ties each to the exact string the manifest uses, and
 * maps such a string back to its constant.
 */
package pridanix.mirum.articlemodel.parser;

/** Types of overlays supported by the parser. */
public enum OverlayType {

    AD("ad"),
    APPLICATION("application"),
    AUDIO("audio"),
    BUTTON("button"),
    CONTAINER("container"),
    HYPERLINK("hyperlink"),
    IMAGE("image"),
    IMAGE_PAN("imagepan"),
    IMAGE_SEQUENCE("360"),
    PANORAMA("panorama"),
    SCROLLABLE_FRAME("scrollable frame"),
    SLIDESHOW("slideshow"),
    VIDEO("video"),
    WEBVIEW("webview");

    private String _name;

    private OverlayType(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * Matches exactly and case-sensitively: "360" gives IMAGE_SEQUENCE, "scrollable frame" needs
     * its space, and null or any other value throws IllegalArgumentException.
     */
    public static OverlayType fromString(String value) {
        if (null != value) {
            for (final OverlayType type : values()) {
                if (value.equals(type.toString())) {
                    return type;
                }
            }
        }
        throw new IllegalArgumentException("Unknown overlay type");

    }
}
