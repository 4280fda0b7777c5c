/*
 * Keeps the user's push opt-in state and drives GCM registration from it. Opting in starts
 * RegistrationIntentService once Play Services is confirmed. That service broadcasts
 * REGISTRATION_COMPLETE, and the local receiver reads the outcome to either stop watching the
 * network or allow a retry. Until registration succeeds, a network handler replays the stored
 * opt-in whenever the device comes back online. _isInitialized keeps registration from starting
 * twice.
 */
package pridanix.mirum.push;

import pridanix.mirum.MainApplication;
import pridanix.mirum.analytics.AnalyticsTracker;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.PreferencesService;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PushService {

    @Inject
    SettingsService _settingsService;

    @Inject
    AnalyticsTracker _analyticsTracker;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    NetworkUtils _networkUtils;

    /**
     * Guards registerReceiver so the receiver is registered at most once.
     */
    private boolean _isReceiverRegistered = false;
    /**
     * Becomes true when a caller claims the registration start. It is cleared on failure, opt-out
     * or missing Play Services, and stays true after a successful broadcast.
     */
    private final AtomicBoolean _isInitialized = new AtomicBoolean(false);
    /**
     * Stays null until isPlayServicesAvailable first runs. After that it caches the result,
     * including a negative one, for the life of the singleton.
     */
    AtomicBoolean _isPlayServiceAvailable = null;
    private Boolean _isUserOptedIn = null;

    @Inject
    public PushService() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // In preview mode, or with push disabled in settings, neither the receiver nor the network
        // handler is installed, though opting in still calls registerAppWithGcm.
        if (!_settingsService.isPreview() && _settingsService.isPushEnabled()) {
            registerReceiver();
            _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        }
    }

    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(final PropertyChange<NetworkUtils> data) {
            final NetworkInfo oldValue = (NetworkInfo) data.getOldValue();
            final NetworkInfo newValue = (NetworkInfo) data.getNewValue();
            // Fires only on the change to connected, when the old value is null or disconnected
            // and the new one is connected. Staying connected does nothing.
            if ((oldValue == null || !oldValue.isConnected()) && newValue != null && newValue.isConnected()) {
                // We're back online, attempt to re-register with GCM backend
                DpsLog.d(DpsLogCategory.PUSH, "We're back online. Attempt to register with GCM.");
                // Replaying an unchanged true reaches registerAppWithGcm through the else branch
                // of setUserPushOptIn, and only while no registration is running.
                setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
            }
        }
    };

    private void registerAppWithGcm() {
        // Run only once until we receive the GCM receiver registered
        if (_isInitialized.compareAndSet(false, true)) {
            if (isPlayServicesAvailable()) {
                // Start IntentService to register this application with GCM.
                Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
                MainApplication.getAppContext().startService(intent);
            } else {
                // Clearing the flag allows a later call, but the cached Play Services result keeps
                // it failing.
                _isInitialized.set(false);
            }
        }
    }

    // Broadcast Receiver to know if GCM token was retrieved
    private final BroadcastReceiver _registrationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the sent value
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // RegistrationIntentService writes this flag before it broadcasts, so the value
            // reflects the attempt that just finished.
            boolean sentToken = sharedPreferences.getBoolean(RegistrationIntentService.SENT_TOKEN_TO_SERVER, false);
            if (sentToken) {
                DpsLog.d(DpsLogCategory.PUSH, "Token retrieved and sent to server! You can now use gcm...");
                // Stop listening for network changes.
                _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
            } else {
                // Resetting lets the next reconnect or opt-in start registration again, since the
                // network handler stays attached.
                _isInitialized.set(false);
                DpsLog.w(DpsLogCategory.PUSH, "An error occurred while either fetching the InstanceID token, sending the fetched token to the server or subscribing to the PubSub topic.");
            }
        }
    };

    /**
     * Register to receive whenever GCM registration has finished.
     */
    private void registerReceiver() {
        if (!_isReceiverRegistered) {
            LocalBroadcastManager.getInstance(MainApplication.getAppContext()).registerReceiver(_registrationBroadcastReceiver,
                    new IntentFilter(RegistrationIntentService.REGISTRATION_COMPLETE));
            _isReceiverRegistered = true;
        }
    }

    public boolean isPlayServicesAvailable() {
        if (_isPlayServiceAvailable == null) {
            // Check device for Play Services APK.
            final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            final int resultCode = apiAvailability.isGooglePlayServicesAvailable(MainApplication.getAppContext());
            if (resultCode != ConnectionResult.SUCCESS) {
                if (apiAvailability.isUserResolvableError(resultCode)) {
                    // The resolution dialog appears only if an activity is current, and in either
                    // case the result is cached as unavailable.
                    final Activity currentActivity = MainApplication.getCurrentActivity();
                    if (currentActivity != null) {
                        apiAvailability.getErrorDialog(currentActivity, resultCode, 9000).show();
                    }
                } else {
                    DpsLog.e(DpsLogCategory.PUSH, "This device is not supported.");
                }
                _isPlayServiceAvailable = new AtomicBoolean(false);
            } else {
                _isPlayServiceAvailable = new AtomicBoolean(true);
            }
        }
        return _isPlayServiceAvailable.get();
    }

    /**
     * Whether the user opted in to push notifications; on first call the stored preference is applied.
     */
    public synchronized boolean isUserOptedIn() {
        // synchronized keeps this one-time step, which can start registration, from running twice.
        if (_isUserOptedIn == null) {
            setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
        }
        return _isUserOptedIn;
    }

    public synchronized void setUserPushOptIn(final Boolean userOptIn) {
        // A null preference falls back to the settings, giving true only when not in preview and
        // with push enabled.
        boolean newValue = userOptIn == null ? (!_settingsService.isPreview() && _settingsService.isPushEnabled()) : userOptIn;
        // A changed value acts at once: false stops the registration service and clears the token,
        // and true starts registration. An unchanged true retries only if no registration is in
        // progress.
        if (_isUserOptedIn == null || _isUserOptedIn != newValue) {
            _isUserOptedIn = newValue;
            if (!_isUserOptedIn) {
                userOptedOut();
            } else {
                registerAppWithGcm();
            }
        } else {
            if (_isUserOptedIn && !_isInitialized.get()) {
                registerAppWithGcm();
            }
        }
    }

    /**
     * Hands the push token to the analytics tracker.
     *
     * @param gcmToken push token registered with GCM.
     */
    public void setGcmToken(String gcmToken) {
        _analyticsTracker.setPushIdentifier(gcmToken);
    }

    /**
     * The user opted out of receiving push notifications. Stops registration and clears the push token.
     */
    private void userOptedOut() {
        Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
        MainApplication.getAppContext().stopService(intent);
        setGcmToken(null);
        // Clearing the guard lets a later opt-in start registration again.
        _isInitialized.set(false);
    }
}
