package pridanix.mirum.extensibility;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.webview.DpsSystemWebView;
import pridanix.mirum.webview.DpsWebViewContext;

import android.view.View;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * Base class for CQM plugins that focuses
 * on providing common functionality.
 */
public class CQMCordovaPlugin extends CordovaPlugin {

    /**
     * The DPS web view context associated with this plugin, or null if the
     * web view is not a DpsSystemWebView
     */
    protected DpsWebViewContext _dpsWebViewContext = null;

    /**
     * Initializes this plugin instance and grabs references to passed-in environment
     */
    @Override
    public void initialize(
            CordovaInterface   cordova,
            CordovaWebView     cordovaWebView)
    {
        View view = cordovaWebView.getView();

        // Only a DpsSystemWebView carries a DPS context. Any other view leaves _dpsWebViewContext
        // null, so subclasses must null-check it before use.
        if (view instanceof DpsSystemWebView) {
            DpsSystemWebView    dpsSystemWebView = (DpsSystemWebView)view;

            _dpsWebViewContext = dpsSystemWebView.getWebViewContext();
        } else {
            // Logged rather than thrown, so the plugin still initializes, just without a context.
            DpsLog.e(DpsLogCategory.PLUGIN,
                "Expected CordovaWebView.getView() to return a"
                    + " DpsSystemWebView. Instead it returned %s",
                view);
        }

    }

}
