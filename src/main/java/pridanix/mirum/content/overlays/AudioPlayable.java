/*
 * Plays an audio overlay's file through a MediaPlayer that is created on first use, and reports
 * each play-state change to two listeners: the owning view's fixed listener and one replaceable
 * listener. play, pause, reset and release move the state between PLAYING, PAUSED and STOPPED
 * under the object's lock, and setPlayState is the one place that changes the state and notifies.
 * The player is kept through pause, reset and completion, and is freed only by release or a failed
 * load. createNotification reads the same state to draw the background-playback notification,
 * whose toggle targets MediaPlaybackManager.
 */
package pridanix.mirum.content.overlays;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.articlemodel.AudioOverlay;
import pridanix.mirum.content.IPlayableContent;
import pridanix.mirum.content.MediaPlaybackManager;
import pridanix.mirum.content.delegates.IPlayable;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import java.io.IOException;

import javax.inject.Inject;

/**
 * The audio of an audio overlay, played with a MediaPlayer. It outlives its view when it plays in
 * the background, and builds the notification that shows it there.
 */
public class AudioPlayable implements IPlayableContent, IPlayable {

    /**
     * Filled by the injection in the constructor; createNotification depends on it.
     */
    @Inject OverlayFactory _overlayFactory;

    private final Context _context;
    private final Article _article;
    private final AudioOverlay _overlay;
    private final OnPlayStateChangedListener _ownerListener;
    private OnPlayStateChangedListener _listener = null;
    private MediaPlayer _player = null;
    private PlayState _playState = PlayState.STOPPED;

    /**
     * @param ownerListener the listener of the view that plays it; it hears every change
     */
    public AudioPlayable(Context context, Article article, AudioOverlay overlay, OnPlayStateChangedListener ownerListener) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // The application context is held instead of the given one, so playback that outlives its
        // view does not keep that view's context.
        _context = context.getApplicationContext();
        _article = article;
        _overlay = overlay;
        _ownerListener = ownerListener;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return this;
    }

    public AudioOverlay getAudioOverlay() {
        return _overlay;
    }

    public String getDisplayTitle() {
        return _article.getTitle();
    }

    public String getDisplaySubtext() {
        // Falls back to the department when the article has no author.
        return _article.getAuthor() != null ? _article.getAuthor() : _article.getDepartment();
    }

    /**
     * @return the length in milliseconds, or 0 before the audio was prepared
     */
    public synchronized long getDuration() {
        MediaPlayer player = _player;
        return player != null ? player.getDuration() : 0;
    }

    @Override
    public synchronized void play() {
        // Calling play while already playing is a no-op, so it neither restarts nor renotifies.
        if (_playState == PlayState.PLAYING) {
            return;
        }
        try {
            // After pause or reset the existing player is started again from its current position
            // (0 after reset); only a missing player is built and prepared, synchronously, here.
            if (_player == null) {
                _player = new MediaPlayer();
                _player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                _player.setDataSource(_context, _overlay.uri);
                _player.setOnCompletionListener(_completionListener);
                _player.prepare();
            }
            _player.start();
            setPlayState(PlayState.PLAYING);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.AUDIO, "Cannot play %s: %s", _overlay.uri, e);
            release();
        }
    }

    @Override
    public synchronized void pause() {
        // Only a playing player is paused; pausing when stopped or already paused changes nothing.
        if (_player != null && _playState == PlayState.PLAYING) {
            _player.pause();
            setPlayState(PlayState.PAUSED);
        }
    }

    @Override
    public synchronized void reset() {
        // Unlike release, reset keeps the prepared player and only rewinds it, so the next play
        // skips preparing.
        if (_player != null) {
            if (_player.isPlaying()) {
                _player.pause();
            }
            _player.seekTo(0);
        }
        setPlayState(PlayState.STOPPED);
    }

    @Override
    public synchronized void release() {
        if (_player != null) {
            _player.release();
            _player = null;
        }
        setPlayState(PlayState.STOPPED);
    }

    @Override
    public synchronized PlayState getPlayState() {
        return _playState;
    }

    @Override
    public synchronized void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        _listener = listener;
    }

    /**
     * Builds the notification of background playback: title, subtext and a play/pause button that
     * sends a media button press to the MediaPlaybackManager.
     */
    public Notification createNotification(Context context) {
        // The button image and ongoing flag follow the state at build time, so a new notification
        // has to be built after a state change to stay current.
        boolean playing = getPlayState() == PlayState.PLAYING;
        RemoteViews view = _overlayFactory.getViewForAudioNotification();
        view.setTextViewText(R.id.audio_notification_title, getDisplayTitle());
        view.setTextViewText(R.id.audio_notification_subtext, getDisplaySubtext());
        view.setImageViewResource(R.id.audio_notification_toggle, playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play);

        // The toggle is sent as a media-button broadcast carrying a PLAY_PAUSE key-up event, aimed
        // explicitly at MediaPlaybackManager.
        Intent toggle = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(context, MediaPlaybackManager.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        view.setOnClickPendingIntent(R.id.audio_notification_toggle,
                PendingIntent.getBroadcast(context, 0, toggle, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        return _overlayFactory.getBuilderForAudioNotification(context)
                .setSmallIcon(playing ? R.drawable.ic_media_play : R.drawable.ic_media_pause)
                .setContent(view)
                .setOngoing(playing)
                .build();
    }

    private void setPlayState(PlayState state) {
        // Listeners hear only real transitions; setting the current state again, such as release
        // after reset, notifies nobody. The owner listener is told first, and because callers hold
        // the lock, both listeners run inside it.
        if (_playState != state) {
            _playState = state;
            if (_ownerListener != null) {
                _ownerListener.onPlayStateChange(this, state);
            }
            if (_listener != null) {
                _listener.onPlayStateChange(this, state);
            }
        }
    }

    private final MediaPlayer.OnCompletionListener _completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Takes the same lock as the public methods, so the switch to STOPPED cannot
            // interleave with play, pause or release; the player itself is kept.
            synchronized (AudioPlayable.this) {
                setPlayState(PlayState.STOPPED);
            }
        }
    };
}
