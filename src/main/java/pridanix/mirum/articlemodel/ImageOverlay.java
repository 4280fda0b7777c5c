package pridanix.mirum.articlemodel;

/** A still image, with an optional low-resolution thumbnail shown while it loads. */
public class ImageOverlay extends BindableOverlay {

    public Asset asset;
    public Asset thumbnail;

    public ImageOverlay(String id) {
        super(id);
    }
}
