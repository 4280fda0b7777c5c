/*
 * Extends VideoView with its own play state and three listener lists: ready listeners when the
 * video is prepared, progress listeners with the position in milliseconds, and play-state
 * listeners when playback starts or stops. play and pause go through setState, which also starts
 * and stops a progress loop posted on the view every 250 ms; completion sets COMPLETED and reports
 * the full duration as final progress.
 */
package pridanix.mirum.content.overlays;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * A VideoView that reports when it is ready, its progress while playing and its play state, to
 * the video controls and the video overlay.
 */
public class CustomVideoView extends VideoView
{
   public enum State
   {
      IDLE, PREPARED, PLAYING, PAUSED, COMPLETED
   }

   public interface OnReadyListener
   {
      void onReady();
   }

   public interface OnProgressListener
   {
      void onProgress(int progress);
   }

   public interface OnPlayStateChangeListener
   {
      enum Playing
      {
         YES, NO
      }

      void onPlayStateChange(Playing playing);
   }

   private static final int PROGRESS_INTERVAL_MS = 250;

   private final List<OnReadyListener> _readyListeners = new ArrayList<OnReadyListener>();
   private final List<OnProgressListener> _progressListeners = new ArrayList<OnProgressListener>();
   private final List<OnPlayStateChangeListener> _playStateListeners = new ArrayList<OnPlayStateChangeListener>();
   private State _state = State.IDLE;

   public CustomVideoView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      setOnPreparedListener(new MediaPlayer.OnPreparedListener()
      {
         @Override
         public void onPrepared(MediaPlayer mp)
         {
            // Preparing only moves IDLE to PREPARED, so a later prepare does not overwrite PLAYING
            // or PAUSED; ready listeners are told either way. Each dispatch iterates a copy of its
            // list, so a listener may remove itself while being notified.
            if (_state == State.IDLE)
            {
               _state = State.PREPARED;
            }
            for (OnReadyListener listener : new ArrayList<OnReadyListener>(_readyListeners))
            {
               listener.onReady();
            }
         }
      });
      setOnCompletionListener(new MediaPlayer.OnCompletionListener()
      {
         @Override
         public void onCompletion(MediaPlayer mp)
         {
            setState(State.COMPLETED);
            notifyProgress(getDuration());
         }
      });
   }

   public State getState()
   {
      return _state;
   }

   /**
    * Always moves to PLAYING, whatever the previous state, which starts progress reporting.
    */
   public void play()
   {
      start();
      setState(State.PLAYING);
   }

   @Override
   public void pause()
   {
      super.pause();
      // super.pause runs in every case, but the state becomes PAUSED only from PLAYING, so pausing
      // a prepared or completed video keeps its state.
      if (_state == State.PLAYING)
      {
         setState(State.PAUSED);
      }
   }

   /**
    * @param notifyProgress true to tell the progress listeners the new position
    */
   public void seekTo(int msec, boolean notifyProgress)
   {
      seekTo(msec);
      if (notifyProgress)
      {
         // Reports the requested position, not one read back from the player.
         notifyProgress(msec);
      }
   }

   public void addOnReadyListener(OnReadyListener listener)
   {
      _readyListeners.add(listener);
   }

   public void removeOnReadyListener(OnReadyListener listener)
   {
      _readyListeners.remove(listener);
   }

   public void addOnProgressListener(OnProgressListener listener)
   {
      _progressListeners.add(listener);
   }

   public void removeOnProgressListener(OnProgressListener listener)
   {
      _progressListeners.remove(listener);
   }

   public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener)
   {
      _playStateListeners.add(listener);
   }

   public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener)
   {
      _playStateListeners.remove(listener);
   }

   @Override
   protected void onDetachedFromWindow()
   {
      // Stops the progress loop so it does not keep posting to a detached view.
      removeCallbacks(_progressRunnable);
      super.onDetachedFromWindow();
   }

   private void setState(State state)
   {
      boolean wasPlaying = _state == State.PLAYING;
      _state = state;
      // Any pending tick is dropped first, so entering PLAYING again never leaves two loops
      // running.
      removeCallbacks(_progressRunnable);
      if (state == State.PLAYING)
      {
         post(_progressRunnable);
      }
      // Listeners hear only crossings of the PLAYING boundary: PLAYING to PAUSED or COMPLETED
      // reports NO, PREPARED to PLAYING reports YES, and PAUSED to COMPLETED reports nothing.
      if (wasPlaying != (state == State.PLAYING))
      {
         OnPlayStateChangeListener.Playing playing = state == State.PLAYING ? OnPlayStateChangeListener.Playing.YES : OnPlayStateChangeListener.Playing.NO;
         for (OnPlayStateChangeListener listener : new ArrayList<OnPlayStateChangeListener>(_playStateListeners))
         {
            listener.onPlayStateChange(playing);
         }
      }
   }

   private void notifyProgress(int progress)
   {
      for (OnProgressListener listener : new ArrayList<OnProgressListener>(_progressListeners))
      {
         listener.onProgress(progress);
      }
   }

   private final Runnable _progressRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         // The state check ends the loop by itself even if a tick was already queued when playback
         // stopped.
         if (_state == State.PLAYING)
         {
            notifyProgress(getCurrentPosition());
            postDelayed(this, PROGRESS_INTERVAL_MS);
         }
      }
   };
}
