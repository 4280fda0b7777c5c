package pridanix.mirum.collectionview.pinning;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.pinning.PinManager.CollectionToPin;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.operation.OperationProgress;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

/**
 * Foreground service showing an ongoing progress notification for the pin on top of PinManager's
 * stack. PinManager drives it through the two static methods; it stops once no pin runs.
 */
public class PinNotificationService extends Service
{
    private static final int NOTIFICATION_ID = 1001;
    static final String CHANNEL_ID = "pin_progress";
    private static final String EXTRA_NOTIFICATION = "notification";

    /**
     * The running service, or null. Cleared as soon as it stops so a later pin starts a new one.
     */
    private static volatile PinNotificationService _instance = null;

    private FilteredCollection _shownCollection = null;
    private int _shownPercent = -1;

    /**
     * Shows the notification for the running top pin, or removes it and stops the service when
     * none runs.
     */
    public static void updateNotificationDisplay()
    {
        PinNotificationService service = _instance;
        if (service != null)
        {
            service.refresh();
            return;
        }

        CollectionToPin pin = getRunningPin();
        if (pin != null)
        {
            Context context = MainApplication.getAppContext();
            Intent intent = new Intent(context, PinNotificationService.class)
                    .putExtra(EXTRA_NOTIFICATION, buildNotification(context, pin, getPercent(pin)));
            DpsLog.d(DpsLogCategory.PINNING, "Starting pin notification for FilteredCollection %s", pin.collection.getId());
            try
            {
                ContextCompat.startForegroundService(context, intent);
            }
            catch (IllegalStateException e)
            {
                // Newer Android versions refuse to start the service while the app is in the
                // background. The pin itself keeps running.
                DpsLog.w(DpsLogCategory.PINNING, e, "Unable to start the pin notification service");
            }
        }
    }

    /**
     * Updates the shown percent, if the service runs.
     */
    public static void updateNotificationProgress()
    {
        PinNotificationService service = _instance;
        if (service != null)
        {
            service.refresh();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        createChannel(this);
        _instance = this;
    }

    /**
     * The channel of the pin notifications, this service's and PinUtils'. Needed from API 26 on.
     */
    static void createChannel(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.downloading), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A service started in the foreground must call startForeground even if the pin has
        // ended meanwhile, so the notification built by the caller is shown first.
        Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
        startForeground(NOTIFICATION_ID, notification);
        synchronized (this)
        {
            _shownCollection = null;
        }
        refresh();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (_instance == this)
        {
            _instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * The top pin is read before taking this service's lock, because PinManager calls in while
     * holding its own lock.
     */
    private void refresh()
    {
        CollectionToPin pin = getRunningPin();
        int percent = pin == null ? 0 : getPercent(pin);

        synchronized (this)
        {
            if (pin == null)
            {
                DpsLog.d(DpsLogCategory.PINNING, "No pin running. Removing pin notification.");
                if (_instance == this)
                {
                    _instance = null;
                }
                stopForeground(true);
                stopSelf();
            }
            else if (pin.collection != _shownCollection || percent != _shownPercent)
            {
                _shownCollection = pin.collection;
                _shownPercent = percent;
                NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, buildNotification(this, pin, percent));
            }
        }
    }

    /**
     * @return the top pin while its operation has not ended, otherwise null
     */
    private static CollectionToPin getRunningPin()
    {
        PinManager pinManager = MainApplication.getApplication().getApplicationGraph().get(PinManager.class);
        CollectionToPin pin = pinManager.getTopPinCollection();
        return pin != null && !pin.getOperation().isDone() ? pin : null;
    }

    private static int getPercent(CollectionToPin pin)
    {
        OperationProgress progress = pin.getOperation().getProgress();
        return progress == null ? 0 : (int) progress.getProgressPercent();
    }

    private static Notification buildNotification(Context context, CollectionToPin pin, int percent)
    {
        Intent intent = new Intent(context, CollectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_announcement_white)
                .setContentTitle(pin.collection.getTitle())
                .setContentText(context.getString(R.string.downloading))
                .setProgress(100, percent, false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(contentIntent)
                .build();
    }
}
