package pridanix.mirum.articlemodel;

import android.net.Uri;

/** Opens a link: navto/goto links inside the reader, others in the app or the system browser. */
public class OpenLinkAction extends BaseOverlayAction {

    public final Uri uri;
    /** Ask the user before leaving the app. */
    public final boolean requestConfirmation;
    public final boolean openInApp;

    public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp) {
        this.uri = uri;
        this.requestConfirmation = requestConfirmation;
        this.openInApp = openInApp;
    }

    @Override
    public String toString() {
        return "openLink " + uri;
    }
}
