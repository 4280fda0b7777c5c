package pridanix.mirum.webview;

import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.utils.ExtensibilityUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import android.content.Context;

import java.util.ArrayList;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginEntry;

/**
 * One instance per object graph, so the active count covers every WebView made through any caller.
 */
@Singleton
public class DpsCordovaWebViewFactory {
    @Inject ExtensibilityUtils _extensibilityUtils;

    private int _activeWebViews = 0;

    /**
     * Serves as the lock for _activeWebViews; nothing is ever pushed onto or popped from it.
     */
    private final Stack<DpsSystemWebView> _webViewPool = new Stack<DpsSystemWebView>();

    @Inject
    public DpsCordovaWebViewFactory(BackgroundExecutor executor) {

    }

    public DpsCordovaWebView createDpsCordovaWebView(DpsWebViewContext dpsWebViewContext) {
        // These defaults apply when extensibility is off: empty preferences and no plugins.
        CordovaPreferences preferences = new CordovaPreferences();
        ArrayList<PluginEntry> pluginEntries = new ArrayList<>();

        CollectionContext collectionContext = dpsWebViewContext.getCollectionContext();
        CollectionActivity collectionActivity = collectionContext.getActivity();
        ContentElement contentElement = dpsWebViewContext.getContentElement();

        CordovaInterfaceImpl cordovaInterface = new DpsCordovaInterfaceImpl(collectionActivity);
        boolean isExtensibilityEnabled = _extensibilityUtils.isExtensibilityEnabled(contentElement);
        if (isExtensibilityEnabled) {
            // Plugins and preferences come from the activity's Cordova config.xml, and the intent
            // extras are attached as the preferences bundle.
            ConfigXmlParser parser = new ConfigXmlParser();
            parser.parse(collectionActivity);
            preferences = parser.getPreferences();
            preferences.setPreferencesBundle(collectionActivity.getIntent().getExtras());
            pluginEntries = parser.getPluginEntries();
        }

        // Each call builds a new WebView, and getWebView raises the active count by one.
        DpsSystemWebViewEngine dpsSystemWebViewEngine = new DpsSystemWebViewEngine(getWebView(dpsWebViewContext), preferences);
        DpsCordovaWebView dpsCordovaWebView = new DpsCordovaWebViewImpl(dpsSystemWebViewEngine);
        // A view must be initialized exactly once.
        if (!dpsCordovaWebView.isInitialized()) {
            dpsCordovaWebView.init(cordovaInterface, pluginEntries, preferences);
            // Cordova's init allows file pages to reach any origin; local content keeps to its own.
            dpsSystemWebViewEngine.getWebView().getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        // This has to follow init, because the plugin manager it receives is created there.
        cordovaInterface.onCordovaInit(dpsCordovaWebView.getPluginManager());
        return dpsCordovaWebView;
    }

    public void prime(Context context) {

    }

    /**
     * Releases a WebView and decrements the active WebView count
     *
     * @param dpsCordovaWebView
     */
    public void releaseWebView(DpsCordovaWebView dpsCordovaWebView) {
        synchronized (_webViewPool) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Released");
            ((DpsSystemWebViewEngine) dpsCordovaWebView.getEngine()).getWebView();
            // Call this once per created view, or the count drifts away from the real number of
            // live WebViews.
            _activeWebViews--;
        }
    }

    /**
     * Creates a new WebView and assigns the given context to it
     *
     * @param dpsWebViewContext
     *        The DPS web view context to be injected into the WebView
     * @return a WebView that is prepared to be added to the view hierarchy
     */
    private DpsSystemWebView getWebView(DpsWebViewContext dpsWebViewContext) {
        synchronized (_webViewPool) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Created - Pool Exhausted");
            DpsSystemWebView webView = createWebView(dpsWebViewContext.getCollectionContext().getActivity());
            webView.setContext(dpsWebViewContext);
            return webView;
        }
    }

    /**
     * Creates a new WebView and counts it as active
     *
     * @param context
     *        context to use {@link Context}
     * @return a WebView
     */
    private DpsSystemWebView createWebView(Context context) {
        // The caller must hold the _webViewPool lock, as getWebView does, because ++ on an int is
        // not atomic.
        _activeWebViews++;
        return new DpsSystemWebView(context);
    }
}
