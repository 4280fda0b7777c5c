package pridanix.mirum.articlemodel;

/** A tappable area, optionally drawn with an asset for its normal, pressed and selected look. */
public class ButtonOverlay extends BindableOverlay {

    public Asset normalAsset;
    public Asset downAsset;
    /** Shown while one of the match bindings holds. */
    public Asset selectedAsset;

    public ButtonOverlay(String id) {
        super(id);
    }
}
