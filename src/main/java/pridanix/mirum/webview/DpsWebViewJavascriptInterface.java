package pridanix.mirum.webview;

import pridanix.mirum.MainApplication;
import pridanix.mirum.articlemodel.parser.OverlayType;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.NavigationController;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.utils.ExternalIntentHandler;
import pridanix.mirum.utils.UriUtils;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;

import javax.inject.Inject;

/**
 * This is the class that gets bound to the JS context. Only methods decorated with {@link JavascriptInterface} are available to JS.
 * <p/>
 * Touch and scroll events received from JavaScript are forwarded to the {@link #_handler}.
 */
public class DpsWebViewJavascriptInterface {

    @Inject
    ExternalIntentHandler _externalIntentHandler;
    @Inject
    ThreadUtils _threadUtils;

    private final CollectionContext _context;
    private final ContentElement _contentElement;
    private JavascriptEventHandler _handler;
    private String _webOverlayId;

    /**
     * Standard constructor for {@link DpsWebViewJavascriptInterface}.
     *
     * @param context an instance of {@link CollectionContext} which allows access to the {@link pridanix.mirum.collectionview.controller.NavigationController}.
     * @param handler an instance of {@link JavascriptEventHandler} which will be responsible for handling events. Cannot be null.
     */
    public DpsWebViewJavascriptInterface(final CollectionContext context, final ContentElement contentElement, final JavascriptEventHandler handler, final String webOverlayId) {
        final MainApplication app = MainApplication.getApplication();
        app.getApplicationGraph().inject(this);

        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }
        _context = context;
        _contentElement = contentElement;
        _handler = handler;
        _webOverlayId = webOverlayId;
    }

    // ---------------------------------------------------------------------------------------------
    // Public Methods
    // ---------------------------------------------------------------------------------------------

    /**
     * Request to open a URL in a new window. See implementation details below.
     *
     * @param href a URL; navto: and goto: schemes are handled by the navigation controller, as are http(s):// and file:// URLs. Any other scheme is handed to an external activity.
     */
    @JavascriptInterface
    public void openInNewWindow(String href) {
        if (!Strings.isNullOrEmpty(href)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", href);
            final Uri uri = Uri.parse(href);
            final NavigationController navController = _context.getNavigationController();

            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                // Handle any "navto:" URLs
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleNavToUri(uri);
                    }
                });
            } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                // "goto:" should be handled internally
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleGoToUri(uri);
                    }
                });
            } else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
                navController.handleUri(_contentElement, uri, true /* overrideHtmlViewerNavigationBehavior */);
            } else if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)) {
                DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", href);
            }
        }
    }

    @JavascriptInterface
    public void jsEvent(String eventType, int x, int y, int rawX, int rawY, boolean consumed) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", eventType, x, y, consumed);
        _handler.onJSEvent(eventType, x, y, rawX, rawY, consumed);
    }

    @JavascriptInterface
    public boolean api15CanScroll(int scrollX, int scrollY, int x, int y) {
        return _handler.canScroll(scrollX, scrollY, x, y);
    }
}
