package pridanix.mirum.articlemodel;

import android.net.Uri;

/** A web page (remote, or an HTML file of the article) shown in its bounds. */
public class WebviewOverlay extends Overlay {

    public Uri uri;
    public boolean scaleContentToFit = false;
    public boolean useTransparentBackground = false;
    public boolean userInteractionEnabled = true;
    public boolean autoStart = true;
    public int autoStartDelay = 0;

    public WebviewOverlay(String id) {
        super(id);
    }
}
