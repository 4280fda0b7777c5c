package pridanix.mirum.push;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import javax.inject.Inject;

/**
 * Fetches the GCM token on the IntentService worker thread, hands it to PushService, subscribes to
 * the topics and reports the outcome through a local broadcast.
 */
public class RegistrationIntentService extends IntentService {

    @Inject
    SettingsService _settingsService;

    @Inject
    PushService _pushService;

    public static final String SENT_TOKEN_TO_SERVER = "pushTokenSentToServer";
    public static final String REGISTRATION_COMPLETE = "PushRegistrationComplete";
    /**
     * Each entry becomes a "/topics/" subscription, e.g. "/topics/global".
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super("RegIntentService");
        // The fields are ready before onHandleIntent runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With push disabled no broadcast is sent, so PushService keeps its registration guard
        // set.
        if (_settingsService.isPushEnabled()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            try {

                InstanceID instanceID = InstanceID.getInstance(this);
                // getToken blocks on the network, which is allowed here because onHandleIntent
                // runs off the main thread.
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        "GCM", null);

                DpsLog.i(DpsLogCategory.PUSH, "GCM Registration Token received");

                // The token reaches PushService before the topic subscription. If subscribing then
                // fails, the token stays set but the flag is written as false.
                sendRegistrationToServer(token);

                // Subscribe to topic channels
                subscribeTopics(token);

                // Store whether the generated token has been handed over.
                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, true).apply();
            } catch (Exception e) {
                // Any exception, not only IOException, lands here and is reported as a failed
                // registration.
                DpsLog.d(DpsLogCategory.PUSH, e, "Failed to complete token refresh");
                // Mark the token as not sent so that registration is attempted again later.
                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
            }
            // Notify listeners that registration is complete.
            Intent registrationComplete = new Intent(REGISTRATION_COMPLETE);
            // Sent on both paths after the flag is written, and PushService reads that flag to
            // tell success from failure. apply updates the in-memory preferences at once.
            LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
        }
    }

    /**
     * Hands the new token to the push service.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        _pushService.setGcmToken(token);
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
