package pridanix.mirum.webview;

import pridanix.mirum.collectionview.CollectionContext;

/**
 * Contract for HTML articles made for this viewer. Their pages carry the injected event bridge
 * (webview_jupiter), which reports touches to the viewer, so the viewer's navigation takes the
 * gestures the page does not consume - as long as the web view sits in a collection (whose
 * navigation controller takes them), and the reader has not zoomed the page in past its initial scale (then the gestures
 * pan the page).
 */
public class JupiterHtmlContract implements IHtmlContract {

    /**
     * Scale differences below this count as the initial scale.
     */
    private static final float SCALE_TOLERANCE = 0.01f;

    private final DpsSystemWebView _webView;
    private final CollectionContext _context;

    public JupiterHtmlContract(DpsSystemWebView webView, CollectionContext context) {
        _webView = webView;
        _context = context;
    }

    @Override
    public boolean isViewerNavigationEnabled() {
        if (_context == null) {
            return false;
        }
        final DpsSystemWebViewClient client = _webView.getWebViewClient();
        return client == null || client.getScaleFactor() <= client.getInitialScaleFactor() + SCALE_TOLERANCE;
    }
}
