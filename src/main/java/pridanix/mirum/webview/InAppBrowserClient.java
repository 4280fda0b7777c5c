/*
 * Controls how an in-app WebView loads pages for one content element. For an Article, both
 * navigation and resource requests first pass through SharedResourceUtils to remap shared-resource
 * URIs. Navigation stays in the WebView only when the resulting URI is resolvable, and a remapped
 * resource is served from its local file path. onPageStarted and onPageFinished share an atomic
 * flag, so window.onAppear runs at most once per page load.
 */
package pridanix.mirum.webview;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.SharedResourceUtils;
import pridanix.mirum.utils.UriUtils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class InAppBrowserClient extends WebViewClient {

    // ---------------------------------------------------------------------------------------------
    // Members
    // ---------------------------------------------------------------------------------------------

    @Inject
    NetworkUtils _networkUtils;
    @Inject
    SharedResourceUtils _sharedResourceUtils;

    private final ContentElement _contentElement;
    /**
     * Starts true, so a page that finishes without a preceding onPageStarted still gets onAppear.
     * onPageStarted re-arms it and onPageFinished clears it.
     */
    private final AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);

    // ---------------------------------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------------------------------

    public InAppBrowserClient(ContentElement contentElement) {
        // Injection runs before the field assignment, because the loading callbacks read both
        // injected utilities.
        final MainApplication app = (MainApplication) MainApplication.getAppContext();
        app.getApplicationGraph().inject(this);

        _contentElement = contentElement;
    }

    // ---------------------------------------------------------------------------------------------
    // Overrides
    // ---------------------------------------------------------------------------------------------

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A return of true tells the WebView not to load the URL itself. An unresolvable URI is
        // therefore kept out of this view, and a resolvable one, which returns false, loads
        // normally.
        boolean shouldPerformDefaultBehavior;
        Uri newUri = Uri.parse(url);
        if (_contentElement instanceof Article) {
            // Non-article elements check the URI as given. For an Article, the mapped URI is what
            // gets checked, while the log lines still show the original url.
            newUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article) _contentElement, Uri.parse(url));
        }
        if (!UriUtils.isResolvableUri(newUri, _networkUtils)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
            shouldPerformDefaultBehavior = true;
        } else {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
            shouldPerformDefaultBehavior = false;
        }
        return shouldPerformDefaultBehavior;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String request) {
        InputStream is;
        WebResourceResponse response = null;
        if (_contentElement instanceof Article) {
            Uri uri = Uri.parse(request);
            Uri newUri = _sharedResourceUtils.convertArticleSharedResourceUri((Article) _contentElement, uri);
            // This is a reference comparison. A response is built only when conversion returned a
            // different Uri object; otherwise the method returns null and the WebView fetches the
            // request normally.
            if (newUri != uri) {
                final String mimeType = _sharedResourceUtils.getMimeType(newUri.toString());
                try {
                    // getPath drops the scheme, so the mapped URI is read as a local file. A
                    // missing file is logged and the method returns null.
                    File file = new File(newUri.getPath());
                    is = new FileInputStream(file);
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

    /**
     * Runs the JS required to bootstrap page lifecycle methods and appearance. This method will only run the JS <b>once</b> per page load.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        // compareAndSet tests and clears the flag in one step, so repeated onPageFinished calls
        // for the same load skip the script.
        if (_canDispatchOnAppear.compareAndSet(true, false)) {
            // Dispatch the archetype appearance method
            final String javascript = "(function() {\n" +
                    "    if (window.onAppear) { window.onAppear(); }\n" +
                    "})();";
            // The script calls window.onAppear only if the page defines it, and the null callback
            // discards the result.
            view.evaluateJavascript(javascript, null);
        }
    }

    /**
     * Sets the flag indicating that we can dispatch the archetype onAppear script. This ensures the very first {@link #onPageFinished(WebView, String)} callback will get the event.
     *
     * @param view    The WebView that is initiating the callback.
     * @param url     The url to be loaded.
     * @param favicon The favicon for this page if it already exists in the database.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        _canDispatchOnAppear.set(true);
    }
}
