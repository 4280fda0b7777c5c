package pridanix.mirum.articlemodel;

import android.net.Uri;

/** A bitmap image (PNG, JPEG). */
public class RasterAsset extends Asset {

    public RasterAsset(Uri uri, String source, Dimension size) {
        super(uri, source, size);
    }
}
