/*
 * Posts and cancels the per-collection notifications on the pin channel that
 * PinNotificationService creates, and sorts download failures into those worth retrying and the
 * rest. Each show method formats a string resource with the collection title and passes it to
 * notify. notify keys both the notification and its pending intent on a number derived from the
 * collection id. So a later message for the same collection replaces the earlier one, and
 * dismissSwipeableDownloadNotification removes whichever was posted last.
 */
package pridanix.mirum.collectionview.pinning;

import pridanix.mirum.R;
import pridanix.mirum.ViewerExceptionCode;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.model.Collection;
import pridanix.mirum.operation.exceptions.DistributionException;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Notifications about pinned collections (one per collection, which the user can swipe away),
 * and which download failures are worth retrying later.
 */
@Singleton
public class PinUtils {

    /**
     * Used for string resources, the notification system service and pending intents alike.
     */
    private final Context _context;

    @Inject
    public PinUtils(Context context) {
        _context = context;
    }

    public void showDownloadCompletedNotification(Collection collection) {
        notify(collection, _context.getString(R.string.pin_notification_completed, collection.getTitle()));
    }

    public void showDownloadFailedNoInternetNotification(Collection collection) {
        notify(collection, _context.getString(R.string.pin_notification_failed_no_internet, collection.getTitle()));
    }

    public void showDownloadFailedContentNotFoundNotification(Collection collection) {
        notify(collection, _context.getString(R.string.pin_notification_failed_content_not_found, collection.getTitle()));
    }

    /**
     * Removes the collection's notification, e.g. once it is unpinned.
     */
    public void dismissSwipeableDownloadNotification(Collection collection) {
        // Uses the same id derivation as notify, so this cancels the last message shown for this
        // collection.
        notificationManager().cancel(notificationId(collection));
    }

    /**
     * A failure is recoverable when it comes from the device's situation (no network, no space,
     * a temporary server error) rather than from the content, so pinning can resume later.
     */
    public boolean isRecoverableException(DistributionException exception) {
        ViewerExceptionCode code = exception.getErrorCode();
        // The temporary flag alone is enough; otherwise only these four error codes count as
        // recoverable.
        return exception.temporary
                || code == ViewerExceptionCode.NETWORK_UNAVAILABLE
                || code == ViewerExceptionCode.SERVICE_UNAVAILABLE
                || code == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD
                || code == ViewerExceptionCode.NO_FREE_DISK_SPACE;
    }

    private void notify(Collection collection, String message) {
        Intent intent = new Intent(_context, CollectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The collection's id is the request code, so with FLAG_UPDATE_CURRENT each collection
        // keeps its own pending intent and a repost for it updates that one.
        PendingIntent pendingIntent = PendingIntent.getActivity(_context, notificationId(collection), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The channel must exist on API 26 and up before posting to it, and these notifications
        // can be posted while the progress service has never run.
        PinNotificationService.createChannel(_context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, PinNotificationService.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_announcement_white)
                .setContentTitle(collection.getTitle())
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // Auto cancel removes the notification once the user taps it to open the collection
        // activity.
        notificationManager().notify(notificationId(collection), builder.build());
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static int notificationId(Collection collection) {
        // Equal ids give equal numbers, so one collection always maps to the same notification
        // slot and pending intent.
        return collection.getId().hashCode();
    }
}
