package pridanix.mirum.extensibility.user;

import pridanix.mirum.MainApplication;
import pridanix.mirum.ViewerExceptionCode;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.auth.AuthenticationProvider;
import pridanix.mirum.auth.NativeAuthenticationFragment;
import pridanix.mirum.auth.WebViewAuthenticationFragment;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.EntitlementException;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.extensibility.CQMCordovaPlugin;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.NetworkUtils;

import android.app.Activity;
import android.support.v4.util.CircularArray;

import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Date;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the CQM user interface
 */
public class CQMUser extends CQMCordovaPlugin {

    /**
     * Error codes reported to the caller
     */
    static private final int INVALID_ARGUMENT_ERROR = 10;

    static private final int AUTHENTICATION_SUPPORT_ERROR = 11;

    static private final int INVALID_AUTHENTICATION_STATE = 12;

    static private final int UNKNOWN_ERROR = 0;
    /**
     * These numbers are what JavaScript receives through callbackContext.error, so changing one
     * changes the plugin's API.
     */
    static private final int NETWORK_ERROR = 41;

    /**
     * Sliding window of 60,000 ms (1000 * 60). refreshSignIn and setAuthToken share it, and at
     * most QUOTA_COUNT (10) of them pass in any window.
     */
    static private final int QUOTA_MS = 1000 * 60;
    static private final int QUOTA_COUNT = 10;

    static private final int QUOTA_EXCEEDED_ERROR = 42;
    static private final int UNAUTHORIZED = 43;

    /**
     * Within this plugin we will handle authentication, this is the entitlement service
     * used to perform all authentications & injected via DI.
     */
    @Inject
    EntitlementService _entitlementService;

    /**
     * Handles the common authentication flow.
     */
    @Inject
    AuthenticationModel _authenticationModel;

    /**
     * Handles the common network utilities.
     */
    @Inject
    NetworkUtils _networkUtils;

    /**
     * Defines the CQMCordovaPlugin state for when a user has asked us to
     * call them when there are changes in their sign-in state/token.
     */
    private CallbackContext _watchCallbackContext;

    /**
     * Cached version of the sign out callback context, used when waiting for the signal to tell us
     * we've signed out.
     */
    private CallbackContext _signOutCallbackContext;

    /**
     * Array used to store time stamps of recent requests; at most QUOTA_COUNT requests
     * are allowed within QUOTA_MS.
     */
    private CircularArray<Long> _timestampStorage = null;

    /**
     * Default constructor, calls Dagger injection on this object.
     */
    public CQMUser() {
        // For Dagger dependency injection
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(
            CordovaInterface cordova,
            CordovaWebView   cordovaWebView)
    {
        // The handler registered next is removed in onDestroy. It feeds both _watchCallbackContext
        // and a pending signOut callback.
        super.initialize(cordova, cordovaWebView);

        // Follow the entitlement service state, whether signed in or not
        this._entitlementService.getChangedSignal().add(this._authenticationChangedHandler);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean execute(
            String              action,
            JSONArray           args,
            CallbackContext     callbackContext)
            throws JSONException
    {
        boolean executed = true;

        if ("getUserInfo".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER,
                    "getUserInfo is called");

            // Craft the response object
            JSONObject json = new JSONObject();
            if (this._entitlementService.isAuthenticated()) {
                json.put("isAuthenticated", true);
                // getUserInfo sends isAuthenticated as a JSON boolean, unlike the change handler
                // below.
                json.put("authToken", this._entitlementService.getAssociatedToken());
            } else {
                json.put("isAuthenticated", false);
            }
            callbackContext.success(json);

        } else if ("watchUserInfo".equals(action)) {

            DpsLog.v(DpsLogCategory.PLUGIN_USER, "watchUserInfo is called");

            // Only the latest watcher is kept. A second watchUserInfo replaces the first, which
            // gets no further updates.
            this._watchCallbackContext = callbackContext;

            // keepCallback keeps this callback open for the OK results sent later by the change
            // handler.
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);

        } else if ("launchSignInUX".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "launchSignInUX is called");

            // Offline is checked first, so NETWORK_ERROR wins over INVALID_AUTHENTICATION_STATE.
            if (this._networkUtils.isOnline()) {
                if (!this._authenticationModel.isSignedIn()) {
                    // We should show sign in

                    // Launch WebView if it can be used as a fallback
                    Activity activity = MainApplication.getCurrentActivity();
                    // success is sent once the dialog is shown, before the user signs in. The
                    // sign-in outcome reaches JavaScript only through the watchUserInfo callback.
                    // The page's calls come on the web view's JavaBridge thread, so the dialog is
                    // shown, and success sent, on the main thread.
                    this.cordova.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_entitlementService.isAuthenticationUsingWebView()) {
                                WebViewAuthenticationFragment.showAuthenticationDialog(activity);
                            } else {
                                NativeAuthenticationFragment.showAuthenticationDialog(activity);
                            }

                            // Done
                            callbackContext.success();
                        }
                    });
                } else {
                    // Invalid State, already signed in
                    callbackContext.error(INVALID_AUTHENTICATION_STATE);
                }
            } else {
                // No Network
                callbackContext.error(NETWORK_ERROR);
            }
        } else if ("signOut".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "signOut is called");

            // At most one sign-out may be pending. Its callback is answered from the change
            // handler when isAuthenticated turns false, not here. Until then, further signOut
            // calls get INVALID_AUTHENTICATION_STATE.
            if (this._authenticationModel.isSignedIn() && _signOutCallbackContext == null) {
                _signOutCallbackContext = callbackContext;
                this._authenticationModel.signOut();
            } else {
                // Invalid State, not signed in or a sign out is already pending.
                callbackContext.error(INVALID_AUTHENTICATION_STATE);
            }

        } else if ("refreshSignIn".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "refreshSignIn is called");

            if (this._networkUtils.isOnline()) {
                try {
                    // Quota is consulted only when online, so offline calls use no slot. A passed
                    // check records its timestamp even if the refresh then throws.
                    if (!isQuotaExceeded()) {
                        this._entitlementService.refreshAuthToken();
                        callbackContext.success();
                    } else {
                        callbackContext.error(QUOTA_EXCEEDED_ERROR);
                    }
                } catch (IOException e) {
                    callbackContext.error(NETWORK_ERROR);
                }
            } else {
                // No Network
                callbackContext.error(NETWORK_ERROR);
            }

        } else if ("setAuthToken".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "setAuthToken is called");

            // An empty args array makes getString throw JSONException, which leaves execute to
            // Cordova.
            String token = args.getString(0);

            // Null or empty tokens are rejected before the network and quota checks, so they never
            // use a quota slot.
            if (Strings.isNullOrEmpty(token)) {
                callbackContext.error(INVALID_ARGUMENT_ERROR);
            } else {
                if (!this._networkUtils.isOnline()) {
                    callbackContext.error(NETWORK_ERROR);
                } else {
                    if (!isQuotaExceeded()) {
                        try {
                            this._entitlementService.authenticateWithToken(token);
                            callbackContext.success();
                        } catch (IOException e) {
                            callbackContext.error(NETWORK_ERROR);
                        } catch (EntitlementException entEx) {
                            // Maps viewer error codes onto this plugin's codes. BAD_RESPONSE is
                            // reported as AUTHENTICATION_SUPPORT_ERROR.
                            if (entEx.getErrorCode() == ViewerExceptionCode.UNAUTHORIZED) {
                                callbackContext.error(UNAUTHORIZED);
                            } else if (entEx.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE) {
                                callbackContext.error(AUTHENTICATION_SUPPORT_ERROR);
                            } else if (entEx.getErrorCode() == ViewerExceptionCode.UNKNOWN_ERROR) {
                                callbackContext.error(UNKNOWN_ERROR);
                            } else if (entEx.getErrorCode() == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                                callbackContext.error(NETWORK_ERROR);
                            }
                        }
                    } else {
                        callbackContext.error(QUOTA_EXCEEDED_ERROR);
                    }
                }
            }
        } else {
            // false tells Cordova the action was not handled.
            executed = false;
            DpsLog.e(DpsLogCategory.PLUGIN_USER, "Unsupported method: %s", action);
        }

        return executed;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void onDestroy() {
        // No longer follow the entitlement services state
        this._entitlementService.getChangedSignal().remove(this._authenticationChangedHandler);
    }

    /**
     * @return true if the quota for this set of requests has been reached
     */
    private boolean isQuotaExceeded() {
        // Newest timestamps sit at the head, the oldest at the tail. The size never exceeds
        // QUOTA_COUNT. Calls at 0..9 s fill it. A call at 30 s sees the oldest at 0, elapsed 30000
        // < 60000, so it is rejected. A call at 61 s drops 0 and stores 61000. Rejected calls are
        // not stored. Wall-clock time is used, so a clock set backwards gives a negative elapsed
        // and rejects.
        Date currentTime = new Date();
        long timeStamp = currentTime.getTime();

        if (this._timestampStorage == null) {
            // Created on first use; that first call never exceeds the quota.
            this._timestampStorage = new CircularArray<>();
        } else if (this._timestampStorage.size() >= QUOTA_COUNT) {
            long timeStampCheck = this._timestampStorage.getLast();
            long elapsed = timeStamp - timeStampCheck;
            if (elapsed < QUOTA_MS) {
                return true;
            } else {
                this._timestampStorage.popLast();
            }
        }
        this._timestampStorage.addFirst(timeStamp);
        return false;
    }

    /**
     * Defines a signal handler to watch for authentication state and token changes
     */
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler
            = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {

        @Override public void onDispatch(
                PropertyChange<AuthenticationProvider> change)
        {
            try {
                JSONObject json = new JSONObject();
                boolean needNotify = false;

                // Here isAuthenticated is sent as the string "true" or "false". authTokenChanged
                // sends a boolean. Other property names are ignored.
                if (change.getPropertyName().equals("isAuthenticated")) {
                    // We changed states
                    if ((Boolean) change.getNewValue()) {
                        // Signed In
                        json.put("isAuthenticated","true");
                        json.put("authToken", CQMUser.this._entitlementService.getAssociatedToken());
                    } else {
                        // Signed Out
                        json.put("isAuthenticated","false");
                        // Sign-out always reports an empty token.
                        json.put("authToken","");

                        // Notify sign-out if needed
                        if (_signOutCallbackContext != null) {
                            // The pending signOut is answered before the watcher is notified.
                            // Clearing it lets a later signOut be accepted.
                            _signOutCallbackContext.success();
                            _signOutCallbackContext = null;
                        }
                    }

                    needNotify = true;

                } else if (change.getPropertyName().equals("authTokenChanged")) {
                    // A token change reports the current state, read from the service, not from
                    // the event.
                    json.put("isAuthenticated", CQMUser.this._entitlementService.isAuthenticated());
                    json.put("authToken", change.getNewValue());
                    needNotify = true;
                }

                if (needNotify) {
                    // keepCallback keeps the watcher registered for later changes.
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, json);
                    pluginResult.setKeepCallback(true);
                    // With no watcher the change is dropped, though a pending signOut above was
                    // still answered.
                    if(_watchCallbackContext != null) {
                        _watchCallbackContext.sendPluginResult(pluginResult);
                    }
                }


            } catch(JSONException jsonException) {
                // A failed put drops this notification; the watcher receives nothing.
                DpsLog.w(DpsLogCategory.PLUGIN_USER,
                        "JSONObject.put failed");
            }
        }
    };
}
