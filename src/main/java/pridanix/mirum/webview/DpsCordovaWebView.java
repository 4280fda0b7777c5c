/*
 * Web view contract that DpsAbstractWebView drives for layout, pause and resume, scroll listeners,
 * its web view client and loading.
 */
package pridanix.mirum.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebView;

/**
 * CordovaWebView interface extended to provide the methods required by DpsAbstractWebView.
 */
public interface DpsCordovaWebView extends CordovaWebView
{
    void setLayoutParams(ViewGroup.LayoutParams layoutParams);

    void onPause();

    void onResume();

    void addScrollListener(DpsAbstractWebView.ScrollListener listener);

    void removeScrollListener(DpsAbstractWebView.ScrollListener listener);

    DpsSystemWebViewClient getWebViewClient();

    /**
     * The result becomes the caller's load-requested flag, so returning false lets a later
     * loadContent call try again.
     */
    boolean loadContent(String url);

    void unloadContent();
}
