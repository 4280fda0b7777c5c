/*
 * Mirrors DpsCordovaWebView's added methods at the engine level, extending Cordova's web view
 * engine contract with layout parameters, pause and resume, scroll listeners, the web view client,
 * and content loading and unloading.
 */
package pridanix.mirum.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewEngine;

/**
 * CordovaWebViewEngine interface extended to provide the methods required by DpsAbstractWebView.
 */
public interface DpsCordovaWebViewEngine extends CordovaWebViewEngine
{
    void setLayoutParams(ViewGroup.LayoutParams layoutParams);

    void onPause();

    void onResume();

    void addScrollListener(DpsAbstractWebView.ScrollListener listener);

    void removeScrollListener(DpsAbstractWebView.ScrollListener listener);

    DpsSystemWebViewClient getWebViewClient();

    boolean loadContent(String url);

    void unloadContent();
}
