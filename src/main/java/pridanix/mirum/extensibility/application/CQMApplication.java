/*
 * Answers the page's requests for application info as a Cordova plugin. initialize reaches the
 * activity through the DPS web view context and caches its package metadata. execute reads that
 * cache to answer getApplicationInfo. If the context is null or the lookup fails, the cache stays
 * null, and getApplicationInfo then falls through to the unsupported branch.
 */
package pridanix.mirum.extensibility.application;

import pridanix.mirum.MainApplication;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.extensibility.CQMCordovaPlugin;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the CQM application interface
 */
public class CQMApplication extends CQMCordovaPlugin {

    /**
     * Cached package metadata associated to this app
     */
    private PackageInfo _packageInfo = null;


    /**
     * Initializes this plugin instance and grabs references to passed-in environment
     */
    @Override
    public void initialize (
        CordovaInterface    cordova,
        CordovaWebView      webView)
    {
        // The superclass sets _dpsWebViewContext, so it must run before the null check below.
        super.initialize(cordova,webView);

        if(_dpsWebViewContext != null) {
            CollectionContext   collectionContext = _dpsWebViewContext.getCollectionContext();
            Activity            activity = collectionContext.getActivity();

            try {
                // Flags of 0 ask for only the basic package fields, and versionName and
                // applicationInfo are among them.
                _packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            } catch(PackageManager.NameNotFoundException nameNotFoundException) {
                DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION,
                    "Failed to get package info.");
            }

        } else {
            DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION,
                "_dpsWebViewContext is NULL.");
        }
    }


    /**
     * Executes a CQM API Method
     */
    @Override
    public boolean execute (
        String              action,
        JSONArray           args,
        CallbackContext     callbackContext)
        throws JSONException
    {
        boolean executed = true;

        // When _packageInfo is null, this call is logged as unsupported and returns false rather
        // than sending partial info.
        if ("getApplicationInfo".equals(action) && _packageInfo != null) {
            DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION,
                "getApplicationInfo is called");

            JSONObject  json = new JSONObject();

            json.put("id",_packageInfo.applicationInfo.packageName);
            json.put("version",_packageInfo.versionName);
            json.put("runtimeVersion",MainApplication.getViewerVersion());

            callbackContext.success(json);

        } else if ("watchApplicationInfo".equals(action)){
            DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION,
                "watchApplicationInfo is called");

            // NO_RESULT with keepCallback leaves the JavaScript callback registered without
            // invoking it. The context is not stored, so this class never sends to it again.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);

        } else {
            executed = false;

            DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION,
                "Unsupported method: %s",
                action);
        }

        // The result is true only when one of the two actions was handled.
        return executed;
    }

}
