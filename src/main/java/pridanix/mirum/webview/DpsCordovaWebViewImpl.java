/*
 * Cordova web view that adds DPS operations by forwarding each one unchanged to its DPS engine:
 * content loading and unloading, resume and pause, layout parameters, scroll listeners and the web
 * view client. DpsCordovaWebViewFactory builds it over a DpsSystemWebViewEngine and runs init on
 * it only while isInitialized reports false.
 */
package pridanix.mirum.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewImpl;

/**
 * Implementation of DPS CordovaWebView
 *
 */
public class DpsCordovaWebViewImpl extends CordovaWebViewImpl implements DpsCordovaWebView {
    /**
     * This is the same object as the engine given to the Cordova base class, held here with its
     * DPS type so the calls below need no cast.
     */
    private final DpsCordovaWebViewEngine _dpsCordovaWebViewEngine;

    public DpsCordovaWebViewImpl(DpsCordovaWebViewEngine engine) {
        super(engine);
        this._dpsCordovaWebViewEngine = engine;
    }

    @Override
    public boolean loadContent(String url) {
        return _dpsCordovaWebViewEngine.loadContent(url);
    }

    @Override
    public void unloadContent() {
        _dpsCordovaWebViewEngine.unloadContent();
    }

    @Override
    public void onResume() {
        _dpsCordovaWebViewEngine.onResume();
    }

    @Override
    public void onPause() {
        _dpsCordovaWebViewEngine.onPause();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        _dpsCordovaWebViewEngine.setLayoutParams(params);
    }

    @Override
    public void addScrollListener(DpsAbstractWebView.ScrollListener listener) {
        _dpsCordovaWebViewEngine.addScrollListener(listener);
    }

    @Override
    public void removeScrollListener(DpsAbstractWebView.ScrollListener listener) {
        _dpsCordovaWebViewEngine.removeScrollListener(listener);
    }

    @Override
    public DpsSystemWebViewClient getWebViewClient() {
        return _dpsCordovaWebViewEngine.getWebViewClient();
    }
}
