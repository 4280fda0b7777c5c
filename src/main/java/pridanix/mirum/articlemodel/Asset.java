package pridanix.mirum.articlemodel;

import android.net.Uri;

/** A file of the article package that can be drawn: a page, an image or an HTML document. */
public abstract class Asset {

    /** Where the file is on the device (a file URI below the article root). */
    public final Uri uri;
    /** The path relative to the article root, as the manifest lists it. */
    public final String source;
    /** The declared size of the asset. */
    public final Dimension size;

    protected Asset(Uri uri, String source, Dimension size) {
        this.uri = uri;
        this.source = source;
        this.size = size;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + source + ", " + size + "]";
    }
}
