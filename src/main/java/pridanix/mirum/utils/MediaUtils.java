/*
 * Runs background audio through a started service that gets its audio from a shared static field
 * rather than from the Intent, and connects the media buttons and lock screen controls to a
 * receiver. startBackgroundAudioService stores the audio and then sends only the action. The
 * service's onStartCommand reads that field and drives the audio's play delegate. A stop action
 * releases the audio and clears the field. registerRemoteControlClient and
 * unregisterRemoteControlClient share the remembered receiver, so unregistering undoes the routing
 * set up by the last register call.
 */
package pridanix.mirum.utils;

import pridanix.mirum.content.delegates.IPlayable;
import pridanix.mirum.content.overlays.AudioPlayable;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.os.IBinder;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Background audio: the service that plays, pauses and stops it and keeps its notification, and
 * the lock screen controls. The service must be declared in the manifest as
 * pridanix.mirum.utils.MediaUtils$BackgroundAudioService.
 */
@Singleton
public class MediaUtils {

    public static final String TOGGLE_BACKGROUND_AUDIO = "TOGGLE_BACKGROUND_AUDIO";
    public static final String PLAY_BACKGROUND_AUDIO = "PLAY_BACKGROUND_AUDIO";
    public static final String PAUSE_BACKGROUND_AUDIO = "PAUSE_BACKGROUND_AUDIO";
    public static final String STOP_BACKGROUND_AUDIO = "STOP_BACKGROUND_AUDIO";
    public static final String UPDATE_BACKGROUND_AUDIO_NOTIFICATION = "UPDATE_BACKGROUND_AUDIO_NOTIFICATION";

    /** The audio the service acts on; an Intent cannot carry it. */
    private static volatile AudioPlayable _backgroundAudio;

    private final Context _context;

    private ComponentName _mediaButtonReceiver;

    @Inject
    public MediaUtils(Context context) {
        // Prefers the application context so this singleton does not keep a shorter-lived context
        // such as an Activity alive, and falls back to the given one when it has none.
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Sends one of the actions above to the background audio service for the given audio.
     */
    public void startBackgroundAudioService(AudioPlayable playable, String action) {
        // The field must be set before startService, because the service reads it when the command
        // arrives; a second call before then replaces the audio, so an earlier queued action also
        // acts on the newer audio.
        _backgroundAudio = playable;
        Intent intent = new Intent(_context, BackgroundAudioService.class).setAction(action);
        _context.startService(intent);
    }

    /**
     * Routes the media buttons to the receiver and registers lock screen controls for it.
     *
     * @return the registered client, for setting its metadata and state
     */
    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver mediaButtonReceiver) {
        AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        ComponentName receiver = new ComponentName(_context, mediaButtonReceiver.getClass());
        audioManager.registerMediaButtonEventReceiver(receiver);
        // Remembered so that unregisterRemoteControlClient can also undo the media button routing.
        _mediaButtonReceiver = receiver;
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(receiver);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        RemoteControlClient client = new RemoteControlClient(pendingIntent);
        client.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
        audioManager.registerRemoteControlClient(client);
        return client;
    }

    public void unregisterRemoteControlClient(RemoteControlClient client) {
        AudioManager audioManager = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.unregisterRemoteControlClient(client);
        // Without an earlier register, or on a second unregister, the receiver step is skipped and
        // only the client is unregistered.
        if (_mediaButtonReceiver != null) {
            audioManager.unregisterMediaButtonEventReceiver(_mediaButtonReceiver);
            _mediaButtonReceiver = null;
        }
    }

    /**
     * Carries out the actions on the background audio and shows its notification.
     */
    public static class BackgroundAudioService extends Service {

        private static final int NOTIFICATION_ID = 0x0A0D10;

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Read once into a local so the whole command works on one audio even if a stop clears
            // the field meanwhile.
            AudioPlayable audio = _backgroundAudio;
            String action = intent == null ? null : intent.getAction();
            // A null intent or a cleared field leaves nothing to act on; stopSelf(startId) stops
            // the service only if no newer start request is pending.
            if (audio == null || action == null) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            IPlayable player = audio.getPlayDelegate();
            DpsLog.d(DpsLogCategory.AUDIO, "Background audio action %s", action);
            switch (action) {
                case TOGGLE_BACKGROUND_AUDIO:
                    // Any state other than PLAYING leads to play().
                    if (player.getPlayState() == IPlayable.PlayState.PLAYING) {
                        player.pause();
                    } else {
                        player.play();
                    }
                    break;
                case PLAY_BACKGROUND_AUDIO:
                    player.play();
                    break;
                case PAUSE_BACKGROUND_AUDIO:
                    player.pause();
                    break;
                case STOP_BACKGROUND_AUDIO:
                    // Pauses before releasing; clearing the field makes any later action take the
                    // early stop path, and stopForeground(true) also removes the notification.
                    player.pause();
                    player.release();
                    _backgroundAudio = null;
                    stopForeground(true);
                    stopSelf();
                    return START_NOT_STICKY;
                // Play, pause and toggle do not refresh the notification themselves, so callers
                // send this action after a state change.
                case UPDATE_BACKGROUND_AUDIO_NOTIFICATION:
                    updateNotification(audio);
                    break;
                default:
                    DpsLog.w(DpsLogCategory.AUDIO, "Unknown background audio action %s", action);
            }
            // Not sticky, because a recreated service would have no audio in the static field.
            return START_NOT_STICKY;
        }

        /**
         * Shows the audio's notification; while the audio plays the service runs in the
         * foreground.
         */
        private void updateNotification(AudioPlayable audio) {
            Notification notification = audio.createNotification(this);
            if (audio.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING) {
                // While playing, the notification keeps the service in the foreground; otherwise
                // stopForeground(false) keeps the notification, and notify with the same id
                // replaces its content.
                startForeground(NOTIFICATION_ID, notification);
            } else {
                stopForeground(false);
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
            }
        }
    }
}
