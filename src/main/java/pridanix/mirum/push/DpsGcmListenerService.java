/*
 * Receives GCM push messages and logs their sender, text and adb_m_id. It shows a system
 * notification only when PushService reports the user opted in. The notification opens
 * CollectionActivity with the whole message bundle as extras, so the activity can read the push
 * data.
 */
package pridanix.mirum.push;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import javax.inject.Inject;

public class DpsGcmListenerService extends GcmListenerService {

    @Inject
    PushService _pushService;

    public DpsGcmListenerService() {
        // Fills _pushService from the application graph during construction, so it is set before
        // any message reaches onMessageReceived.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {

        String message = data.getString("message");

        // A missing adb_m_id is logged as the text "NULL" rather than as null.
        String adbId = data.getString("adb_m_id", "NULL");
        DpsLog.d(DpsLogCategory.PUSH, "From: %s", from);
        DpsLog.d(DpsLogCategory.PUSH, "Message: %s", message);
        DpsLog.d(DpsLogCategory.PUSH, "adb_m_id : %s", adbId);

        // The first call to isUserOptedIn applies the stored preference, which can also start GCM
        // registration.
        if (_pushService.isUserOptedIn()) {
            sendNotification(message, data);
        }
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String message, Bundle data) {
        // Passing the notification data through the intent
        Intent intent = new Intent(this, CollectionActivity.class);
        // CLEAR_TOP reuses a CollectionActivity already on the back stack instead of stacking a
        // new one above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(data);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // whose extras are replaced by the latest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_announcement_white)
                .setContentTitle(getString(R.string.homeScreenTitle))
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new message replace the previous notification rather than add
        // another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
