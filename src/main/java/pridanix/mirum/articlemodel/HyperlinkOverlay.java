package pridanix.mirum.articlemodel;

import android.net.Uri;

/** A link area; shown as a button that opens {@link #uri} when tapped. */
public class HyperlinkOverlay extends Overlay {

    public Uri uri;
    public boolean requestNavigationConfirmation = false;
    public boolean openInApplication = false;
    public Uri upStateAssetUri;
    public String upStateAssetSource;
    public Uri downStateAssetUri;
    public String downStateAssetSource;

    public HyperlinkOverlay(String id) {
        super(id);
    }
}
