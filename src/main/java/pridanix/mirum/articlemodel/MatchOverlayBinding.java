package pridanix.mirum.articlemodel;

/**
 * Ties an overlay to a property of another overlay: the view holding the binding is told each
 * time the property of the overlay {@link #overlayId} takes the value {@link #value} (for example
 * a slideshow button that shows its selected asset while the slideshow is in its target state).
 */
public class MatchOverlayBinding {

    /** The property name multi-state overlays report their current state under. */
    public static final String PROPERTY_STATE = "state";

    public final String overlayId;
    public final String property;
    public final String value;

    public MatchOverlayBinding(String overlayId, String property, String value) {
        this.overlayId = overlayId;
        this.property = property;
        this.value = value;
    }

    /** True if a change of {@code name} to {@code newValue} on overlay {@code id} matches. */
    public boolean matches(String id, String name, String newValue) {
        return overlayId.equals(id) && property.equals(name) && value.equals(newValue);
    }
}
