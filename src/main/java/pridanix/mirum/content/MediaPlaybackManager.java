package pridanix.mirum.content;

import pridanix.mirum.MainApplication;
import pridanix.mirum.articlemodel.AudioOverlay;
import pridanix.mirum.collectionview.CollectionFragment;
import pridanix.mirum.collectionview.model.VideoOverlayViewModel;
import pridanix.mirum.content.delegates.IPlayable;
import pridanix.mirum.content.overlays.AudioPlayable;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.MediaUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages media playback for entities
 */
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver
{
    /**
     * This is set in the constructor through the application graph when an application exists, and
     * set again by the injection adapter.
     */
    @Inject
    MediaUtils _mediaUtils;

    // Video overlay that is full-screen
    private VideoOverlayViewModel _fullscreenVideoOverlay = null;

    // The component that holds foreground content.  Always one and only forground content component is stored.
    private IPlayableContent _foregroundPlayable = null;

    // The audio content that should persist in the background.  When null, background playback is not occurring.
    private static AudioPlayable _backgroundAudioPlayable = null;

    /**
     * Lock screen controls. This is non-null only while background audio is set, and is cleared
     * together with it.
     */
    private RemoteControlClient _backgroundAudioRemoteControlClient = null;

    // The Fragment used for foreground playback
    private CollectionFragment _fragment = null;

    /**
     * Keeps the notification and lock screen in step with the background audio. Any state other
     * than PLAYING is shown as paused.
     */
    private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener() {
        @Override
        public void onPlayStateChange(IPlayableContent playable, IPlayable.PlayState state) {
            // ignore any callbacks that are not from the playable we are interested in.
            if (_backgroundAudioPlayable != playable) {
                // Callbacks from a previously set background playable are ignored.
                return;
            }

            // refresh the notification
            _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, "UPDATE_BACKGROUND_AUDIO_NOTIFICATION");

            if (_backgroundAudioRemoteControlClient != null) {
                _backgroundAudioRemoteControlClient.setPlaybackState(state == IPlayable.PlayState.PLAYING ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
            }
        }
    };

    /**
     * If the collection is paused, we should pause any playable content.
     * If the activity is finishing, the reference to the foreground playable is dropped as well.
     */
    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data) {
            // A configuration change such as rotation does not stop playback. The handler is only
            // registered on a non-null fragment, so _fragment is set here.
            if(_fragment.getActivity() != null && !_fragment.getActivity().isChangingConfigurations()) {
                if (_foregroundPlayable != null) {
                    _foregroundPlayable.getPlayDelegate().pause();
                    _foregroundPlayable.getPlayDelegate().release();

                    if (_fragment.getActivity().isFinishing())
                    {
                        // The playable is paused and released on any real pause, but the reference
                        // is kept unless the activity is finishing.
                        _foregroundPlayable = null;
                    }
                }

            }
        }
    };

    /**
     * Ctr
     */
    @Inject
    public MediaPlaybackManager()
    {
        // Inject the dependencies.
        Context context = MainApplication.getApplication();
        // With no application, injection is skipped here and _mediaUtils stays unset unless the
        // adapter injects it.
        if (context != null)
        {
            MainApplication.getApplication().getApplicationGraph().inject(this);
        }
    }

    /**
     * Only the fullscreen overlay accessors are synchronized; the other state is not.
     */
    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel videoOverlayViewModel)
    {
        _fullscreenVideoOverlay = videoOverlayViewModel;
    }

    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay()
    {
        return _fullscreenVideoOverlay;
    }

    /**
     * Set the playable content which has focus.
     *
     * @param playable The playable which has focus
     * @param fragment The Fragment containing the playable content
     */
    public void setFocusContent(final IPlayableContent playable, final CollectionFragment fragment)
    {
        // Passing the current playable again does nothing, even if the fragment differs. Passing
        // null stops the foreground content but leaves background audio playing.
        if (_foregroundPlayable != playable)
        {
            // Stop the foreground content, and the background audio if a new playable is being set.
            stopPlayables(playable != null, true);

            // Set the new playable content.
            _foregroundPlayable = playable;

            // Only update if the Fragment changed
            if (_fragment != fragment)
            {
                // The fragment changed, so remove the listener from the prior fragment
                if (_fragment != null)
                {
                    // Detach first, so pausing the old fragment no longer stops the new playable.
                    _fragment.getPausedSignal().remove(_fragmentPausedHandler);
                }

                // Register the listener for the new fragment
                if (fragment != null)
                {
                    // A null fragment leaves _fragment unchanged, but its pause listener has
                    // already been removed above.
                    _fragment = fragment;
                    _fragment.getPausedSignal().add(_fragmentPausedHandler);
                }
            }
        }
    }

    /**
     * Set or remove the background audio content.
     *
     * @param backgroundAudioPlayable Background audio content to set.
     */
    public void setBackgroundAudioPlayable(final AudioPlayable backgroundAudioPlayable) {

        // If the background audio content is changing, stop background audio.
        if (_backgroundAudioPlayable != backgroundAudioPlayable) {

            // The old background audio is always stopped. Foreground content is stopped only when
            // new background audio is being set, so clearing background audio keeps the foreground
            // playing.
            stopPlayables(true, backgroundAudioPlayable != null);

            // Remove the listener from the old background audio playable.
            if (_backgroundAudioPlayable != null) {
                // The old playable stops notifying. The listener also filters by identity, as a
                // second guard.
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
            }

            // Set the new background audio content
            _backgroundAudioPlayable = backgroundAudioPlayable;

            if (_backgroundAudioPlayable != null) {
                _backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
                // Pushes the current state right away, so the notification does not wait for the
                // next state change.
                _backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable, _backgroundAudioPlayable.getPlayDelegate().getPlayState());
            }

        }

        // Register the remote control client for the lockscreen and update its metadata, or unregister it when there is no background audio.
        if (_backgroundAudioPlayable != null) {
            // Runs on every call with background audio set, even when the playable did not change,
            // so the metadata is always refreshed.
            _backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);

            String displaySubtext = _backgroundAudioPlayable.getDisplaySubtext();
            // Passing true starts from empty metadata, so values from a previous track are not
            // carried over.
            RemoteControlClient.MetadataEditor editor = _backgroundAudioRemoteControlClient.editMetadata(true);
                    editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
                    .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, displaySubtext)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, displaySubtext)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, displaySubtext)
                    .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration());
            editor.apply();

            _backgroundAudioRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

        } else if (_backgroundAudioRemoteControlClient != null) {
            // Unregistered only once background audio has been cleared.
            _mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
            _backgroundAudioRemoteControlClient = null;
        }

    }

    /**
     * Stop the previous playable content.
     * @param stopBackground If true, the previous background audio content should be stopped.
     * @param stopForeground If true, the previous forground content should be stopped.
     */
    private void stopPlayables(boolean stopBackground, boolean stopForeground)
    {
        // Stop the previous background audio content if requested
        if (_backgroundAudioPlayable != null && stopBackground)
        {
            // The background reference is kept here; the caller replaces it itself.
            _backgroundAudioPlayable.getPlayDelegate().pause();
            _backgroundAudioPlayable.getPlayDelegate().release();
        }

        // Stop and drop the foreground content if requested
        if (_foregroundPlayable != null && stopForeground) {
            _foregroundPlayable.getPlayDelegate().pause();
            _foregroundPlayable.getPlayDelegate().release();
            // Unlike background audio, the foreground reference is dropped once stopped.
            _foregroundPlayable = null;
        }

    }

    /**
     * Get the playable content that is currently in focus.
     *
     * @return The playable with focus.
     */
    public IPlayableContent getFocusContent()
    {
        return _foregroundPlayable;
    }

    /**
     * Get the background audio content.
     *
     * @return The background audio content.
     */
    public AudioPlayable getBackgroundAudioPlayable()
    {
        return _backgroundAudioPlayable;
    }

    /**
     * Called when the focus entity changes.  Forces the focus playable to be stopped if it exists
     */
    public void onFocusEntityChanged()
    {
        if (_foregroundPlayable != null)
        {
            // Uses reset rather than pause before release and dropping the reference.
            _foregroundPlayable.getPlayDelegate().reset();
            _foregroundPlayable.getPlayDelegate().release();
            _foregroundPlayable = null;
        }
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The system hands broadcasts to a new instance of the declared receiver; the playables
        // are known to the application's one.
        MediaPlaybackManager manager = MainApplication.getApplication().getApplicationGraph().get(MediaPlaybackManager.class);
        if (manager != this) {
            manager.onReceive(context, intent);
            return;
        }
        String action = intent.getAction();
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

        // Both foreground audio (only when it is an AudioPlayable) and background audio are
        // paused; neither is released.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action))
        {
            // Issued when a change occurs in the audio output device (headphones unplugged, Bluetooth/Car Audio disconnected) will force intermediate pause.

            if (_foregroundPlayable instanceof AudioPlayable)
            {
                IPlayable playable = _foregroundPlayable.getPlayDelegate();
                AudioOverlay foregroundAudioOverlay = ((AudioPlayable)_foregroundPlayable).getAudioOverlay();
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", foregroundAudioOverlay.id);
                playable.pause();
            }

            if (_backgroundAudioPlayable != null)
            {
                IPlayable playable = _backgroundAudioPlayable.getPlayDelegate();
                AudioOverlay backgroundAudioOverlay = _backgroundAudioPlayable.getAudioOverlay();
                DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", backgroundAudioOverlay.id);
                playable.pause();
            }

        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(action))
        {
            // Media buttons control background audio only.
            if (_backgroundAudioPlayable != null )
            {
                // Acting only on ACTION_UP turns one press into one command instead of two.
                if (keyEvent.getAction() == KeyEvent.ACTION_UP)
                {
                    String mediaUtilsAction = null;

                    switch (keyEvent.getKeyCode())
                    {
                        // The headset hook button is treated as play/pause.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            mediaUtilsAction = "TOGGLE_BACKGROUND_AUDIO";
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            mediaUtilsAction = "PLAY_BACKGROUND_AUDIO";
                            break;

                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            mediaUtilsAction = "PAUSE_BACKGROUND_AUDIO";
                            break;

                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            mediaUtilsAction = "STOP_BACKGROUND_AUDIO";
                            break;
                    }

                    // Key codes not listed above are ignored.
                    if (mediaUtilsAction != null) {
                        _mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, mediaUtilsAction);
                    }

                }
            }
        }



    }

}
