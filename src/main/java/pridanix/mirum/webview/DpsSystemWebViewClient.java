/*
 * Handles page loads and resource fetches for one content element shown in a Cordova system web
 * view. shouldOverrideUrlLoading decides whether the web view follows a link.
 * shouldInterceptRequest may answer a fetch with a bundled plugin script or a local
 * shared-resource file. The page callbacks inject bridge scripts read from the app's assets. Links
 * with the navto or goto scheme are passed to the collection's navigation controller through
 * ThreadUtils.runOnUiThread, from both entry points. The constructor fills the injected fields
 * from the application graph before anything reads them, and the scale callbacks keep the first
 * and latest zoom values for callers.
 */
package pridanix.mirum.webview;

import pridanix.mirum.MainApplication;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.NavigationController;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.ExtensibilityUtils;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.SharedResourceUtils;
import pridanix.mirum.utils.UriUtils;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebViewClient;

/**
 * DpsSystemWebViewClient intercepts navigation and resource requests of the system web view,
 * handles navto/goto links and injects the bridge scripts once a page has loaded.
 */
public class DpsSystemWebViewClient extends SystemWebViewClient {
    /**
     * Shared-resource URIs are rewritten and local files are served only when this is an Article;
     * for any other type, interception logs an error and returns null.
     */
    private final ContentElement _contentElement;
    private final CollectionContext _context;
    /**
     * Chooses the asset folder (webview_migrated or webview_jupiter) and whether the early event
     * bridge is injected when a page starts.
     */
    private final boolean _isMigrated;
    /**
     * Computed once in the constructor; gates Cordova's base override and intercept handling and
     * the lookup of plugin JS assets.
     */
    private final boolean _extensibilityEnabled;

    /**
     * The generated injection adapter assigns these fields directly in injectMembers, so they must
     * stay non-private and non-final.
     */
    @Inject DpsPluginJSInterceptor _dpsPluginJSInterceptor;
    @Inject ExtensibilityUtils _extensibilityUtils;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    SharedResourceUtils _sharedResourceUtils;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    DeviceUtils _deviceUtils;

    /**
     * The scale reported by the first onScaleChanged call; NaN until then.
     */
    private float _initialScaleFactor = Float.NaN;
    /**
     * The constructor replaces NaN with the device density, so getScaleFactor reports density
     * until the first onScaleChanged call.
     */
    private float _scaleFactor = Float.NaN;

    public DpsSystemWebViewClient(DpsSystemWebViewEngine parentEngine, ContentElement contentElement, CollectionContext context, boolean isMigrated) {
        super(parentEngine);
        ((MainApplication)MainApplication.getAppContext()).getApplicationGraph().inject(this);

        _contentElement = contentElement;
        _context = context;
        _isMigrated = isMigrated;

        // These reads depend on the graph injection just above; before it runs the injected fields
        // are null and these calls would throw.
        _extensibilityEnabled = _extensibilityUtils.isExtensibilityEnabled(contentElement);
        _scaleFactor = _deviceUtils.getDeviceDensity();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean res = false; // returning true means we override the url loading
        // For an Article the raw URL is swapped for its shared-resource form, and both the
        // resolvability check and Cordova's handling below see this converted URI.
        Uri newUri = Uri.parse(url);

        if (_contentElement instanceof Article) {
            newUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article)_contentElement, Uri.parse(url));
        }

        // An unresolvable URI is always overridden so the web view never tries it; a resolvable
        // one is loaded by the web view unless extensibility is on and Cordova's base client
        // claims it.
        if (!UriUtils.isResolvableUri(newUri, _networkUtils)) {
            res = true;
        } else {
            if(_extensibilityEnabled) {
                res = super.shouldOverrideUrlLoading(view, newUri.toString());
            }
        }

        // add goto/navto handling
        final NavigationController navController = _context.getNavigationController();
        // The navto/goto checks use the original url rather than the converted one and override
        // regardless of the result above, so such links never load; the scheme match ignores case,
        // so NAVTO:x also counts.
        final Uri uriToOverride = Uri.parse(url);
        if ("navto".equalsIgnoreCase(uriToOverride.getScheme())) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navController.handleNavToUri(uriToOverride);
                }});
            res = true;
        }

        if ("goto".equalsIgnoreCase(uriToOverride.getScheme())) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    navController.handleGoToUri(uriToOverride);
                }});
            res = true;
        }

        DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading %b for: %s", res, url);
        return res;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String request) {
        WebResourceResponse response = null;

        // With extensibility on, Cordova's base handler answers first; failing that, a .js request
        // that the plugin interceptor maps to a bundled asset is served from the app assets, and a
        // failed open is logged and falls through to the Article handling.
        if (_extensibilityEnabled) {
            response = super.shouldInterceptRequest(view, request);
            if (response != null) {
                return response;
            }

            if (MimeTypeMap.getFileExtensionFromUrl(request).equalsIgnoreCase("js")) {
                String assetPath = _dpsPluginJSInterceptor.getPluginJSAssetPath(request);

                if (assetPath != null) {
                    try {
                        String mimeType = _sharedResourceUtils.getMimeType(assetPath);
                        InputStream is = view.getContext().getAssets().open(assetPath);
                        response = new WebResourceResponse(mimeType, "UTF-8", is);
                        return response;
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PLUGIN, "%s is NOT loaded", assetPath);
                    }
                }
            }
        }

        if (!(_contentElement instanceof Article)) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest invalid ContentElement type.");
            response = null;
        } else {
            // check if it is navto or goto callback from JS
            final NavigationController navController = _context.getNavigationController();
            final Uri uri = Uri.parse(request);
            // Unlike shouldOverrideUrlLoading, these only schedule navigation; the method
            // continues and may still return a file response for the same request.
            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleNavToUri(uri);
                    }
                });
            }

            if ("goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleGoToUri(uri);
                    }
                });
            }


            Uri newUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article)_contentElement, uri);

            // The Uris are compared by reference, so a local file is served only when the
            // converter hands back a different Uri object; if it returns the same object, response
            // stays null and the web view loads normally.
            if (newUri != uri) {
                String mimeType = _sharedResourceUtils.getMimeType(newUri.toString());

                try {
                    // The file comes from the converted URI's path; a missing file is logged and
                    // leaves response null.
                    File file = new File(newUri.getPath());
                    InputStream is = new BufferedInputStream(new FileInputStream(file));
                    if (is != null) {
                        response = new WebResourceResponse(mimeType, "UTF-8", is);
                    }

                } catch (FileNotFoundException e) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", newUri.toString());
                }
            }
        }

        return response;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
        // Logs first, then delegates so that Cordova's own error handling still runs.
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // Blank pages get no scripts.
        if (!url.equals("about:blank")) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);

            String folder = _isMigrated ? "webview_migrated" : "webview_jupiter";

            // Only migrated content gets the early bridge at page start, so when folder is used
            // here it is always webview_migrated.
            if (_isMigrated) {
                String webViewJsFile = readFile(view, folder + File.separator + "adobe_event_bridge_early.js");
                injectJavascript(view, webViewJsFile);
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

        // For a real page, three scripts are injected in order: the event bridge, the DOM walker
        // and the shared new-windows script. The view is then cast to DpsSystemWebView and
        // notified, so this client requires that view type.
        if (!url.equals("about:blank")) {
            String folder = _isMigrated ? "webview_migrated" : "webview_jupiter";

            // Event Bridge
            String webViewJsFile = readFile(view, folder + File.separator + "adobe_event_bridge.js");
            injectJavascript(view, webViewJsFile);

            // Walk DOM
            webViewJsFile = readFile(view, folder + File.separator + "adobedps_walk_dom_elements.js");
            injectJavascript(view, webViewJsFile);

            // New windows api
            webViewJsFile = readFile(view, "webview_shared/adobedps_new_windows.js");
            injectJavascript(view, webViewJsFile);

            ((DpsSystemWebView)view).onPageFinished();
        }
    }

    /**
     * Calls the page's window.onAppear only if the page defines it; the wrapping function makes a
     * missing handler a no-op.
     */
    public void dispatchOnAppear(WebView view) {
        String js = "(function() {\n" +
                "    if (window.onAppear) { window.onAppear(); }\n" +
                "})();";
        injectJavascript(view, js);
    }

    /**
     * Mirrors dispatchOnAppear for window.onDisappear.
     */
    public void dispatchOnDisappear(WebView view) {
        String js = "(function() {\n" +
                "    if (window.onDisappear) { window.onDisappear(); }\n" +
                "})();";
        injectJavascript(view, js);
    }

    /**
     * The first call fixes the initial scale and every call updates the current one; for example,
     * calls with newScale 2.0 and then 2.5 leave the initial scale at 2.0 and the current scale at
     * 2.5.
     */
    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "DpsWebViewClient onScaleChanged(%s, %s) _initialScaleFactor = %s", oldScale, newScale, _initialScaleFactor);

        // only set the initial scale factor if it hasn't already been set.
        if (Float.isNaN(_initialScaleFactor)) {
            _initialScaleFactor = newScale;
        }

        _scaleFactor = newScale;
    }

    public float getScaleFactor() {
        return _scaleFactor;
    }

    /**
     * Falls back to the device density until the first scale change is seen.
     */
    public float getInitialScaleFactor() {
        return Float.isNaN(_initialScaleFactor) ? _deviceUtils.getDeviceDensity() : _initialScaleFactor;
    }

    /**
     * Executes a given JS string in a webview
     */
    private void injectJavascript(WebView view, String js) {
        // No callback is needed for the result.
        view.evaluateJavascript(js, null);
    }

    /**
     * Reads a whole asset as UTF-8. On an IOException it logs and returns null. The Closer closes
     * the stream in finally in every case, and errors on close are swallowed.
     */
    private String readFile(WebView view, String assetFileName) {
        Closer closer = Closer.create();
        String fileAsString = null;

        try {
            InputStream in= closer.register(view.getContext().getAssets().open(assetFileName));
            fileAsString = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", assetFileName);
        } finally {
            try {
                closer.close();
            } catch (IOException e) {
                // ignored
            }
        }

        return fileAsString;
    }
}
