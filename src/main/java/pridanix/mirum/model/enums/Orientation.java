/*
 * Two orientations whose toString returns a capitalized label, e.g. LANDSCAPE gives "Landscape".
 */
package pridanix.mirum.model.enums;

public enum Orientation {
    PORTRAIT("Portrait"),

    LANDSCAPE("Landscape");

    String _orientation;

    Orientation(String orientation) {
        _orientation = orientation;
    }

    public String toString() {
        return _orientation;
    }
}
