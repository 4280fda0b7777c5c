/*
 * A FrameLayout overlay with play/pause, fullscreen and seek controls that sits over a
 * CustomVideoView. The constructor injects the two factories, creates two signals, inflates the
 * layout and wires the click and seek listeners. setCustomVideoView then registers this overlay
 * for the view's ready, progress and play-state callbacks, which keep the seek bar and icons in
 * step. The play/pause button does not drive playback itself: it dispatches the requested state on
 * a signal for a listener to act on. Each user interaction restarts a four-second timer that hides
 * the overlay.
 */
package pridanix.mirum.content.overlays;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.content.delegates.IPlayable;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.factories.ViewFactory;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import javax.inject.Inject;

public class CustomVideoControls extends FrameLayout implements SeekBar.OnSeekBarChangeListener, CustomVideoView.OnPlayStateChangeListener,
                                                                CustomVideoView.OnProgressListener, CustomVideoView.OnReadyListener
{
   public enum FullscreenState
   {
      YES, NO
   }

   @Inject SignalFactory _signalFactory;
   @Inject ViewFactory _viewFactory;

   private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
   private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;

   protected CustomVideoView _videoView;
   private boolean _wasPlaying;
   private int _seekToWhenReady = 0;
   private final ImageView _togglePlayButton;
   private final ImageView _fullscreenButton;
   private final SeekBar _seekBar;

   public CustomVideoControls(Context context, AttributeSet attr)
   {
      super(context, attr);
      // Must run first: _signalFactory and _viewFactory are null until injection, and the next
      // lines use them.
      MainApplication.getApplication().getApplicationGraph().inject(this);

      this._togglePlayClickedSignal = _signalFactory.createSignal();
      this._fullscreenClickedSignal = _signalFactory.createSignal();

      // Inflate the controls layout into this view
      _viewFactory.inflateVideoControls(getContext(), this);

      // Configure toggle play button
      this._togglePlayButton = (ImageView) dpsFindViewById(R.id.buttonTogglePlay);
      this._togglePlayButton.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Dispatches the opposite of the current state, the state the user is asking for. A
            // click with no attached video view does nothing.
            if (_videoView != null)
            {
               if (_videoView.isPlaying())
               {
                  _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PAUSED);
               }
               else
               {
                  _togglePlayClickedSignal.dispatch(IPlayable.PlayState.PLAYING);
               }
               setHideTimerEnabled(true);
            }
         }
      });

      // Configure fullscreen button
      this._fullscreenButton = (ImageView) dpsFindViewById(R.id.buttonFullscreen);
      this._fullscreenButton.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            _fullscreenClickedSignal.dispatch(null);
            setHideTimerEnabled(true);
         }
      });

      // Configure seek bar
      this._seekBar = (SeekBar) dpsFindViewById(R.id.seekBar);
      this._seekBar.setOnSeekBarChangeListener(this);
   }

   public void setCustomVideoView(CustomVideoView videoView)
   {
      // Unregistering from the previous view stops it from updating this overlay. The new view
      // must be non-null, since listeners are added to it directly.
      if (this._videoView != null)
      {
         this._videoView.removeOnReadyListener(this);
         this._videoView.removeOnProgressListener(this);
         this._videoView.removeOnPlayStateChangeListener(this);
      }

      this._videoView = videoView;
      this._videoView.addOnReadyListener(this);
      this._videoView.addOnProgressListener(this);
      this._videoView.addOnPlayStateChangeListener(this);
   }

   public int getSeekBarProgress()
   {
      return this._seekBar.getProgress();
   }

   public void setSeekBarProgress(int progress)
   {
      // Kept so onReady can reapply it: before the duration is known, SeekBar clamps progress to
      // its old max. For example, with max 100, a request for 5000 shows 100 until onReady raises
      // max.
      this._seekToWhenReady = progress;
      this._seekBar.setProgress(progress);
   }

   public void setHideTimerEnabled(boolean enable)
   {
      // Does nothing while hidden, so an already pending hide is left alone. Removing the
      // callbacks first makes repeated calls restart the 4000 ms countdown instead of stacking
      // several hides.
      if (this.getVisibility() == View.VISIBLE)
      {
         if (enable)
         {
            removeCallbacks(_hideControlsRunnable);
            postDelayed(_hideControlsRunnable, 4000);
         }
         else
         {
            removeCallbacks(_hideControlsRunnable);
         }
      }
   }

   void setFullscreenState(FullscreenState state)
   {
      if (state == null)
      {
         throw new IllegalArgumentException("State must be non-null!");
      }

      // Shows the collapse icon when already fullscreen and the expand icon otherwise.
      if (state == FullscreenState.YES)
      {
         this._fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_collapse));
      }
      else
      {
         this._fullscreenButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_video_expand));
      }
   }

   //----------------------------------
   // Signals
   //----------------------------------

   Signal<IPlayable.PlayState> getTogglePlayClickedSignal()
   {
      return _togglePlayClickedSignal;
   }

   Signal<Void> getFullscreenClickedSignal()
   {
      return _fullscreenClickedSignal;
   }

   public View dpsFindViewById(int id)
   {
      return findViewById(id);
   }

   @Override
   public void onReady()
   {
      if (_videoView != null)
      {
         // Setting max to the duration makes seek-bar units match the units passed to seekTo and
         // reported by onProgress.
         this._seekBar.setMax(this._videoView.getDuration());
         this._seekBar.setProgress(this._seekToWhenReady);
      }
   }

   @Override
   public void onProgress(int progress)
   {
      // A programmatic setProgress reaches onProgressChanged with fromUser false, so playback
      // updates never trigger a seek.
      this._seekBar.setProgress(progress);
   }

   @Override
   public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playing)
   {
      // Update play/pause button
      Resources resources = getResources();
      if (playing == CustomVideoView.OnPlayStateChangeListener.Playing.YES)
      {
         this._togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.ic_media_pause));
      }
      else
      {
         this._togglePlayButton.setImageDrawable(resources.getDrawable(R.drawable.ic_media_play));
      }
   }

   @Override
   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
   {
      // The fromUser check prevents a feedback loop in which video progress updates would seek the
      // video to where it already is.
      if (this._videoView != null && fromUser)
      {
         this._videoView.seekTo(this._seekBar.getProgress(), true);
         this.setHideTimerEnabled(true);
      }
   }

   @Override
   public void onStartTrackingTouch(SeekBar seekBar)
   {
      if (this._videoView != null)
      {
         // Remembers whether the video was playing, because it is paused for the whole drag.
         if (this._videoView.getState() == CustomVideoView.State.PLAYING)
         {
            this._wasPlaying = true;
         }

         this._videoView.pause();
      }
   }

   @Override
   public void onStopTrackingTouch(SeekBar seekBar)
   {
      if (_videoView != null)
      {
         if (this._wasPlaying)
         {
            this._videoView.play();
         }

         // Cleared so that the next drag starts without a stale value.
         this._wasPlaying = false;
      }
   }

   /**
    * Java runs field initializers before the constructor body, so this is non-null by the time any
    * click listener uses it. It sets INVISIBLE, after which setHideTimerEnabled has no effect
    * until the overlay is shown again.
    */
   private Runnable _hideControlsRunnable = new Runnable()
   {
      @Override
      public void run()
      {
         CustomVideoControls.this.setVisibility(View.INVISIBLE);
      }
   };
}
