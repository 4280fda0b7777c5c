package pridanix.mirum.webview;

/**
 * Contract for HTML migrated from the older article format. Such pages are laid out at page size
 * and bring no navigation of their own, so the viewer navigates on their gestures while the page
 * is shown at its initial scale and is not panned sideways; once the reader zooms in or pans, the
 * page keeps the gestures.
 */
public class MigratedHtmlContract implements IHtmlContract {

    /**
     * Scale differences below this count as the initial scale.
     */
    private static final float SCALE_TOLERANCE = 0.01f;

    private final DpsSystemWebView _webView;

    public MigratedHtmlContract(DpsSystemWebView webView) {
        _webView = webView;
    }

    @Override
    public boolean isViewerNavigationEnabled() {
        final DpsSystemWebViewClient client = _webView.getWebViewClient();
        final boolean atInitialScale = client == null
                || client.getScaleFactor() <= client.getInitialScaleFactor() + SCALE_TOLERANCE;
        return atInitialScale && !_webView.isOffsetX();
    }
}
