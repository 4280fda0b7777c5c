/*
 * Plays a video overlay inline with its controls, and keeps play state and seek position in the
 * shared view model. The lifecycle delegate drives it. Coming into view sets the URI once and
 * resumes play if the model says it is playing. Near, far and unfocus pause it. Leaving far stops
 * playback and clears the URI flag, so the next in-view prepares again. When the overlay asks for
 * full screen, play opens a dialog with a second video view that starts from the model's seek
 * time; on dismiss it writes the position back, and the seek handler applies that position inline.
 * Bound actions, match results and the IPlayable delegate all go through the same play, pause and
 * stop methods. When the video completes, the view dispatches an END event.
 */
package pridanix.mirum.content.overlays;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.articlemodel.MatchOverlayBinding;
import pridanix.mirum.articlemodel.OnEventOverlayBinding;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.articlemodel.OverlayAction;
import pridanix.mirum.articlemodel.VideoOverlay;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.WindowLocation;
import pridanix.mirum.collectionview.gesture.HasOnGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;
import pridanix.mirum.collectionview.model.AbstractContentViewModel.DispatchChange;
import pridanix.mirum.collectionview.model.VideoOverlayViewModel;
import pridanix.mirum.content.IPlayableContent;
import pridanix.mirum.content.MediaPlaybackManager;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.content.delegates.IPlayable;
import pridanix.mirum.content.overlays.binding.IBindableOverlayView;
import pridanix.mirum.content.overlays.binding.IOverlayActionTarget;
import pridanix.mirum.content.overlays.binding.OverlayBindingActionService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.utils.factories.ViewFactory;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import javax.inject.Inject;

/**
 * A video overlay: the video with its controls. Play state and position live in the view model, so
 * they survive the view and carry over to and from the full-screen player. The END event fires
 * when the video plays to its end.
 */
public class VideoOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayActionTarget, IPlayableContent, HasOnGestureListener {

    /**
     * These are filled by the inject call in the constructor, which must run before _viewFactory
     * and _executor are used there.
     */
    @Inject ViewFactory _viewFactory;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;

    private final CollectionContext _context;
    private final VideoOverlayViewModel _model;
    private final VideoOverlay _overlay;
    private final CustomVideoView _videoView;
    private final CustomVideoControls _controls;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<Event> _eventSignal;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    /**
     * Set through the play delegate and told of every play state change of the inline video; null
     * means nobody is told.
     */
    private IPlayable.OnPlayStateChangedListener _playStateListener = null;
    /**
     * Non-null only while the full-screen dialog is open; play checks it to decide whether to open
     * the dialog.
     */
    private Dialog _fullscreenDialog = null;
    /**
     * True once the inline video has its URI; leaving far and release reset it, so the next
     * prepare sets the URI and seeks again.
     */
    private boolean _uriSet = false;

    public VideoOverlayView(CollectionContext context, CollectionElement collectionElement, Article article,
                            VideoOverlayViewModel model, SignalFactory signalFactory) {
        super(context.getActivity());
        // Injection must come first because the inflate call below and the lifecycle delegate use
        // injected fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _context = context;
        _model = model;
        _overlay = model.model;
        _eventSignal = signalFactory.createSignal();
        _propertyChangeSignal = signalFactory.createSignal();

        _viewFactory.inflateVideoOverlayView(context.getActivity(), this);
        _videoView = (CustomVideoView) findViewById(R.id.videoView);
        _controls = (CustomVideoControls) findViewById(R.id.videoControls);
        _controls.setCustomVideoView(_videoView);
        _controls.setFullscreenState(CustomVideoControls.FullscreenState.NO);
        // INVISIBLE rather than GONE keeps the controls' space in the layout when the overlay
        // hides them.
        _controls.setVisibility(_overlay.showControls ? View.VISIBLE : View.INVISIBLE);
        // Field initializers run before this constructor body, so the handler fields declared
        // further down are already set here.
        _controls.getTogglePlayClickedSignal().add(_togglePlayHandler);
        _controls.getFullscreenClickedSignal().add(_fullscreenHandler);
        _videoView.addOnPlayStateChangeListener(_videoPlayStateListener);
        _videoView.addOnProgressListener(_progressListener);
        _model.getSeekTimeChangedSignal().add(_seekTimeChangedHandler);
        setContentDescription(_overlay.contentDescriptionForAutomation);

        _lifecycleDelegate = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), _overlay.autoStart,
                _overlay.autoStartDelay, context, _executor, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                // Each time the view comes into view it prepares, which sets the URI only the
                // first time and resumes play if the model is playing.
                prepare();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                pause();
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                pause();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                pause();
            }

            // Does not call the base method; it posts play to the UI thread, and the true flag
            // tells the tracker the start was automatic.
            @Override
            public void onAutoStart() {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        play(true);
                    }
                });
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                // Pausing before the release lets pause still see PLAYING, so the model and
                // tracker record the stop.
                pause();
                _videoView.stopPlayback();
                _uriSet = false;
                // Together with clearing _uriSet, this makes the next in-view set the URI and
                // report FULL again.
                setReadyState(IContentLifecycle.ReadyState.NONE);
            }
        };
    }

    private void prepare() {
        // The URI and the seek to the model's position happen once per preparation, so a recreated
        // view resumes where the model left off.
        if (!_uriSet) {
            _uriSet = true;
            _videoView.setVideoURI(_overlay.uri);
            _videoView.seekTo(_model.getSeekTime(), true);
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        }
        // The URI flag is already true at this point, so the play call here does not come back
        // into this branch.
        if (_model.isPlaying()) {
            play(false);
        }
    }

    private void play(boolean isAutoplay) {
        // When the overlay wants full-screen play and no dialog is open, play goes to the dialog
        // and returns, without touching the inline video or the model's play state.
        if (_overlay.playFullscreen && _fullscreenDialog == null) {
            showFullscreen(true);
            return;
        }
        if (!_uriSet) {
            prepare();
        }
        _mediaManager.setFocusContent(this, _context.getFragment());
        _videoView.play();
        // Passes this view as the sender and dispatches, so others watching the model see the
        // change.
        _model.setPlaying(true, this, DispatchChange.YES);
        _model.getTracker().trackStart(isAutoplay);
    }

    private void pause() {
        // Acts only while the inline video is PLAYING, so early or repeated calls leave the model
        // and tracker alone.
        if (_videoView.getState() == CustomVideoView.State.PLAYING) {
            _videoView.pause();
            _model.setPlaying(false, this, DispatchChange.YES);
            _model.getTracker().trackStop();
        }
    }

    private void stop() {
        pause();
        // Stopping means pausing and then returning the inline video to position 0.
        _videoView.seekTo(0, true);
    }

    /**
     * Plays the video in a full-screen dialog, from where the inline video is, and hands the
     * position back when the dialog closes.
     */
    private void showFullscreen(boolean play) {
        // Pausing inline first means only one video plays; it also marks the model as not playing.
        pause();
        final ViewGroup fullscreenView = _viewFactory.createFullscreenVideoView(_context.getActivity());
        _viewFactory.inflateVideoOverlayView(_context.getActivity(), fullscreenView);
        final CustomVideoView videoView = (CustomVideoView) fullscreenView.findViewById(R.id.videoView);
        final CustomVideoControls controls = (CustomVideoControls) fullscreenView.findViewById(R.id.videoControls);
        controls.setCustomVideoView(videoView);
        controls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
        videoView.setVideoURI(_overlay.uri);
        // The full-screen player is a second view tree from the same layout and starts at the
        // model's seek time.
        videoView.seekTo(_model.getSeekTime(), true);

        final Dialog dialog = new Dialog(_context.getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(fullscreenView);
        // Inside the dialog, toggling drives only the full-screen video; the model's play state
        // and the tracker are not updated.
        final Signal.Handler<IPlayable.PlayState> toggle = new Signal.Handler<IPlayable.PlayState>() {
            @Override
            public void onDispatch(IPlayable.PlayState state) {
                if (state == IPlayable.PlayState.PLAYING) {
                    videoView.play();
                } else {
                    videoView.pause();
                }
            }
        };
        final Signal.Handler<Void> collapse = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                dialog.dismiss();
            }
        };
        controls.getTogglePlayClickedSignal().add(toggle);
        controls.getFullscreenClickedSignal().add(collapse);
        // On dismiss, the handlers are removed and the position is read before stopPlayback. The
        // position is then written with the full-screen view as sender, so the inline seek handler
        // sees a sender other than _videoView and seeks to it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                controls.getTogglePlayClickedSignal().remove(toggle);
                controls.getFullscreenClickedSignal().remove(collapse);
                int position = videoView.getCurrentPosition();
                videoView.stopPlayback();
                _fullscreenDialog = null;
                _mediaManager.setFullscreenVideoOverlay(null);
                _model.setSeekTime(position, videoView, DispatchChange.YES);
            }
        });
        // Recorded before show, so a play call while the dialog is up does not open another one.
        _fullscreenDialog = dialog;
        _mediaManager.setFullscreenVideoOverlay(_model);
        dialog.show();
        if (play) {
            videoView.play();
        }
    }

    private final Signal.Handler<IPlayable.PlayState> _togglePlayHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState state) {
            // Any tap on the toggle counts as a manual start for the lifecycle delegate, before it
            // plays or pauses according to the requested state.
            _lifecycleDelegate.manuallyStart();
            if (state == IPlayable.PlayState.PLAYING) {
                play(false);
            } else {
                pause();
            }
        }
    };

    private final Signal.Handler<Void> _fullscreenHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // The argument is evaluated before showFullscreen pauses the inline video, so full
            // screen keeps playing only if inline was playing.
            showFullscreen(_videoView.getState() == CustomVideoView.State.PLAYING);
        }
    };

    /**
     * Seeks when the position was changed elsewhere, e.g. by the full-screen player.
     */
    private final Signal.Handler<CustomVideoView> _seekTimeChangedHandler = new Signal.Handler<CustomVideoView>() {
        @Override
        public void onDispatch(CustomVideoView sender) {
            // Updates sent by this view's own video view are ignored; any other sender makes the
            // inline video seek to the model's time.
            if (sender != _videoView) {
                _videoView.seekTo(_model.getSeekTime(), true);
            }
        }
    };

    private final CustomVideoView.OnProgressListener _progressListener = new CustomVideoView.OnProgressListener() {
        @Override
        public void onProgress(int progress) {
            // Each progress report is stored without dispatch and with this view's video as
            // sender, so it does not cause a seek back.
            _model.setSeekTime(progress, _videoView, DispatchChange.NO);
        }
    };

    private final CustomVideoView.OnPlayStateChangeListener _videoPlayStateListener = new CustomVideoView.OnPlayStateChangeListener() {
        @Override
        public void onPlayStateChange(Playing playing) {
            // The listener is read once, so the null check and the call use the same object.
            IPlayable.OnPlayStateChangedListener listener = _playStateListener;
            if (listener != null) {
                listener.onPlayStateChange(VideoOverlayView.this, _playDelegate.getPlayState());
            }
            // On completion, the full duration is recorded as the finished time, playing is set to
            // false, and the seek time goes back to 0 without dispatch so the next prepare starts
            // from the beginning. Then END is dispatched, which the binding service turns into the
            // overlay's END actions.
            if (_videoView.getState() == CustomVideoView.State.COMPLETED) {
                _model.setFinishedSeekTime(_videoView.getDuration());
                _model.setPlaying(false, VideoOverlayView.this, DispatchChange.YES);
                _model.setSeekTime(0, _videoView, DispatchChange.NO);
                Event event = new Event();
                event.view = VideoOverlayView.this;
                event.type = OnEventOverlayBinding.Type.END;
                _eventSignal.dispatch(event);
            }
        }
    };

    private final IPlayable _playDelegate = new IPlayable() {
        @Override
        public void play() {
            VideoOverlayView.this.play(false);
        }

        @Override
        public void pause() {
            VideoOverlayView.this.pause();
        }

        @Override
        public void reset() {
            stop();
        }

        @Override
        public void release() {
            // Release stops the video and clears the URI flag so a later prepare sets it again; it
            // does not change the ready state.
            _videoView.stopPlayback();
            _uriSet = false;
        }

        @Override
        public PlayState getPlayState() {
            // Every state other than PLAYING and PAUSED, COMPLETED among them, is reported as
            // STOPPED.
            switch (_videoView.getState()) {
                case PLAYING: return PlayState.PLAYING;
                case PAUSED: return PlayState.PAUSED;
                default: return PlayState.STOPPED;
            }
        }

        @Override
        public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
            _playStateListener = listener;
        }
    };

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // With controls turned off for the overlay, the down event is not claimed.
            return _overlay.showControls;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap brings the controls back; they hide again after a while.
            _controls.setVisibility(View.VISIBLE);
            // Turns the hide timer on, so controls shown by a tap go away again.
            _controls.setHideTimerEnabled(true);
            return true;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type activatingEvent) {
        // Actions run on the UI thread, and done is called after every type, including the
        // unhandled ones that are only logged, so the caller always learns the action ended.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (action.type) {
                    case PLAY: play(false); break;
                    case PAUSE: pause(); break;
                    case TOGGLE:
                        // The toggle decides from the inline video's state, not the model's.
                        if (_videoView.getState() == CustomVideoView.State.PLAYING) pause(); else play(false);
                        break;
                    case STOP: stop(); break;
                    case SHOW: setVisibility(View.VISIBLE); break;
                    case HIDE: setVisibility(View.INVISIBLE); break;
                    default:
                        DpsLog.w(DpsLogCategory.VIDEO, "Video %s cannot %s", _overlay.id, action.type);
                        break;
                }
                executionDelegate.done();
            }
        });
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        // A video overlay has no child overlays.
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        // A video overlay has no child overlays.
    }

    @Override
    public void handleMatch(MatchOverlayBinding matchBinding, final boolean stillInProgress) {
        // The view is visible while the match holds and invisible once it stops holding.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibility(stillInProgress ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * Reports true only for -1 and LAYER_TYPE_NONE; no layer type is applied to this view here.
     */
    @Override
    public boolean setLayerType(int layerType) {
        // Video draws to its own surface; other layer types do not apply.
        return layerType == -1 || layerType == View.LAYER_TYPE_NONE;
    }

    /**
     * The video is decoded outside the heap, so it counts for nothing here.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        return 0;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        // The article comes from the view model.
        return _model.article;
    }
}
