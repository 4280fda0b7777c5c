package pridanix.mirum.articlemodel;

import android.net.Uri;

/** An HTML document shown in a web view. */
public class HtmlAsset extends Asset {

    public HtmlAsset(Uri uri, String source, Dimension size) {
        super(uri, source, size);
    }
}
