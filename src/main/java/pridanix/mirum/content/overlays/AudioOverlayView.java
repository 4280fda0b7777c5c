/*
 * Shows an audio overlay as one image button over an AudioPlayable. Taps, bound overlay actions
 * and lifecycle transitions are turned into play, pause, toggle and stop. Overlays with
 * playInBackground hand playback to the media manager and the background audio service, and they
 * are left alone on unfocus, on near and when leaving the window; other overlays play in place and
 * are paused and released at those points. The play and pause images are decoded on the background
 * executor when the overlay comes near or into view, applied on the UI thread (which sets the
 * ready state), and released when it leaves the window. Play state reports from the player redraw
 * the button and raise END when playback runs out by itself.
 */
package pridanix.mirum.content.overlays;

import pridanix.mirum.articlemodel.Asset;
import pridanix.mirum.articlemodel.AudioOverlay;
import pridanix.mirum.articlemodel.MatchOverlayBinding;
import pridanix.mirum.articlemodel.OnEventOverlayBinding;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.articlemodel.OverlayAction;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.WindowLocation;
import pridanix.mirum.collectionview.gesture.HasOnGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;
import pridanix.mirum.content.IPlayableContent;
import pridanix.mirum.content.MediaPlaybackManager;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.content.delegates.IPlayable;
import pridanix.mirum.content.overlays.binding.IBindableOverlayView;
import pridanix.mirum.content.overlays.binding.IOverlayActionTarget;
import pridanix.mirum.content.overlays.binding.OverlayBindingActionService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.image.BitmapFactory;
import pridanix.mirum.image.RefCountedBitmap;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.BitmapUtils;
import pridanix.mirum.utils.MediaUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * An audio overlay: a play/pause button over the overlay's audio. A tap toggles playback; audio
 * marked for the background keeps playing after the article is left, through the background audio
 * service. The END event fires when the audio plays to its end.
 */
public class AudioOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayActionTarget, IPlayableContent, HasOnGestureListener {

    private final CollectionContext _context;
    private final Article _article;
    private final AudioOverlay _overlay;
    private final BackgroundExecutor _executor;
    private final ThreadUtils _threadUtils;
    private final MediaUtils _mediaUtils;
    private final MediaPlaybackManager _mediaManager;
    private final BitmapFactory _bitmapFactory;
    private final AudioPlayable _playable;
    private final ImageView _button;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<Event> _eventSignal;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    /**
     * The last state the player reported, which the listener compares with the next report to tell
     * a natural end from other stops.
     */
    private IPlayable.PlayState _lastPlayState = IPlayable.PlayState.STOPPED;
    /**
     * True only while stop() is calling reset(), so a STOPPED report during that call is not taken
     * for an END.
     */
    private boolean _stopRequested = false;
    /**
     * Both bitmaps are reference counted. This view releases its references in releaseImages, or
     * right away when decoding finishes after EXIT_FAR.
     */
    private RefCountedBitmap _playBitmap = null;
    private RefCountedBitmap _pauseBitmap = null;

    public AudioOverlayView(CollectionContext context, CollectionElement collectionElement, Article article, AudioOverlay overlay,
                            BackgroundExecutor executor, ThreadUtils threadUtils, MediaUtils mediaUtils, MediaPlaybackManager mediaManager,
                            BitmapFactory bitmapFactory, BitmapUtils bitmapUtils, SignalFactory signalFactory) {
        super(context.getActivity());
        _context = context;
        _article = article;
        _overlay = overlay;
        _executor = executor;
        _threadUtils = threadUtils;
        _mediaUtils = mediaUtils;
        _mediaManager = mediaManager;
        _bitmapFactory = bitmapFactory;
        _eventSignal = signalFactory.createSignal();
        _propertyChangeSignal = signalFactory.createSignal();
        // _playStateListener is set by a field initializer, so it is already assigned when the
        // constructor body passes it here.
        _playable = new AudioPlayable(context.getActivity(), article, overlay, _playStateListener);

        _button = new ImageView(context.getActivity());
        _button.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(_button, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentDescription(overlay.contentDescriptionForAutomation);

        // An anonymous subclass, so that the overlay's own transitions can load images and stop
        // playback. Every override except onAutoStart calls super first.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), overlay.autoStart,
                overlay.autoStartDelay, context, executor, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                loadImages();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                loadImages();
                // Arriving at near, whether from view or from farther out, pauses and releases
                // in-place audio.
                stopUnlessBackground();
            }

            @Override
            public void onAutoStart() {
                // Plays on the UI thread. play() chooses background or in-place playback just as a
                // tap does, but without calling manuallyStart.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        play();
                    }
                });
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                stopUnlessBackground();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                stopUnlessBackground();
                // Images are released after super has set EXIT_FAR, so a decode still running sees
                // that state and releases its own bitmaps.
                releaseImages();
            }
        };
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playable;
    }

    private void play() {
        // Background audio is registered with the media manager and started through the service.
        // In-place audio takes media focus for this fragment and plays directly.
        if (_overlay.playInBackground) {
            _mediaManager.setBackgroundAudioPlayable(_playable);
            _mediaUtils.startBackgroundAudioService(_playable, MediaUtils.PLAY_BACKGROUND_AUDIO);
        } else {
            _mediaManager.setFocusContent(_playable, _context.getFragment());
            _playable.play();
        }
    }

    private void pause() {
        // Goes through the service only while this player is still the registered background one.
        // Otherwise, for example once another player took the background slot, the player is
        // paused directly.
        if (_overlay.playInBackground && _mediaManager.getBackgroundAudioPlayable() == _playable) {
            _mediaUtils.startBackgroundAudioService(_playable, MediaUtils.PAUSE_BACKGROUND_AUDIO);
        } else {
            _playable.pause();
        }
    }

    private void toggle() {
        // Any state other than PLAYING, including PAUSED and STOPPED, leads to play.
        if (_playable.getPlayState() == IPlayable.PlayState.PLAYING) {
            pause();
        } else {
            play();
        }
    }

    private void stop() {
        if (_overlay.playInBackground && _mediaManager.getBackgroundAudioPlayable() == _playable) {
            // The background slot is cleared before the service is told to stop this player.
            _mediaManager.setBackgroundAudioPlayable(null);
            _mediaUtils.startBackgroundAudioService(_playable, MediaUtils.STOP_BACKGROUND_AUDIO);
        } else {
            // The flag brackets reset() so that the STOPPED report it triggers is not counted as
            // an END.
            _stopRequested = true;
            _playable.reset();
            _stopRequested = false;
        }
    }

    private void stopUnlessBackground() {
        // Background audio is left untouched so it keeps playing; in-place audio is paused and
        // then released.
        if (!_overlay.playInBackground) {
            _playable.pause();
            _playable.release();
        }
    }

    private final IPlayable.OnPlayStateChangedListener _playStateListener = new IPlayable.OnPlayStateChangedListener() {
        @Override
        public void onPlayStateChange(IPlayableContent playable, final IPlayable.PlayState state) {
            // Only playing on to the end is an END, not a stop.
            final boolean ended = _lastPlayState == IPlayable.PlayState.PLAYING && state == IPlayable.PlayState.STOPPED && !_stopRequested;
            // Updated on every report, so the next report is compared with this one. Example:
            // PLAYING then STOPPED with no stop() running raises END, while PAUSED then STOPPED
            // does not.
            _lastPlayState = state;
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Redraws from the player's current state, not from the reported one.
                    showButton();
                    if (ended) {
                        Event event = new Event();
                        event.view = AudioOverlayView.this;
                        event.type = OnEventOverlayBinding.Type.END;
                        _eventSignal.dispatch(event);
                    }
                }
            });
        }
    };

    private void showButton() {
        // While playing, the button shows the pause image; otherwise it shows the play image. A
        // missing image clears the button.
        RefCountedBitmap bitmap = _playable.getPlayState() == IPlayable.PlayState.PLAYING ? _pauseBitmap : _playBitmap;
        _button.setImageBitmap(bitmap != null ? bitmap.getBitmap() : null);
    }

    private void loadImages() {
        // Returns early only once a bitmap is set. While a decode is still running both are null,
        // so another transition starts a second decode, and its result replaces the first through
        // releaseImages.
        if (_playBitmap != null || _pauseBitmap != null) {
            return;
        }
        // Only the first asset of each list is used; an empty list leaves that image null.
        final Asset playAsset = _overlay.playAssets.isEmpty() ? null : _overlay.playAssets.get(0);
        final Asset pauseAsset = _overlay.pauseAssets.isEmpty() ? null : _overlay.pauseAssets.get(0);
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                final RefCountedBitmap play = playAsset != null ? _bitmapFactory.decodeFile(playAsset.uri.getPath()) : null;
                final RefCountedBitmap pause = pauseAsset != null ? _bitmapFactory.decodeFile(pauseAsset.uri.getPath()) : null;
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the UI thread after decoding. If the overlay left the window
                        // in the meantime, the new bitmaps are released here instead of being
                        // kept.
                        if (_lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.EXIT_FAR) {
                            if (play != null) play.release();
                            if (pause != null) pause.release();
                            return;
                        }
                        releaseImages();
                        _playBitmap = play;
                        _pauseBitmap = pause;
                        showButton();
                        // FULL is set even when an asset list was empty and its image is null.
                        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                    }
                });
            }
        });
    }

    private void releaseImages() {
        // The button drops the image before the bitmaps are released, so it no longer refers to
        // them.
        _button.setImageBitmap(null);
        if (_playBitmap != null) {
            _playBitmap.release();
            _playBitmap = null;
        }
        if (_pauseBitmap != null) {
            _pauseBitmap.release();
            _pauseBitmap = null;
        }
        // Sets NONE on every call; the ready signal fires only if the state was something else
        // before.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Each tap marks the overlay as started by hand, toggles playback, and then dispatches
            // a CLICK event to the bindings.
            _lifecycleDelegate.manuallyStart();
            toggle();
            Event event = new Event();
            event.view = AudioOverlayView.this;
            event.type = OnEventOverlayBinding.Type.CLICK;
            _eventSignal.dispatch(event);
            return true;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type activatingEvent) {
        // Runs on the UI thread and calls done() after every action type, including unknown ones
        // that are only logged, so the caller hears back in every case.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (action.type) {
                    case PLAY: play(); break;
                    case PAUSE: pause(); break;
                    case TOGGLE: toggle(); break;
                    case STOP: stop(); break;
                    case SHOW: setVisibility(View.VISIBLE); break;
                    case HIDE: setVisibility(View.INVISIBLE); break;
                    default:
                        DpsLog.w(DpsLogCategory.AUDIO, "Audio %s cannot %s", _overlay.id, action.type);
                        break;
                }
                executionDelegate.done();
            }
        });
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        // An audio overlay has no child overlays.
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        // An audio overlay has no child overlays.
    }

    @Override
    public void handleMatch(MatchOverlayBinding matchBinding, final boolean stillInProgress) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The overlay stays visible while the match is still in progress and is hidden
                // once it is not.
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

    @Override
    public boolean setLayerType(int layerType) {
        // -1 maps to LAYER_TYPE_NONE and other values pass through unchanged; true is returned in
        // every case.
        super.setLayerType(layerType == -1 ? View.LAYER_TYPE_NONE : layerType, null);
        return true;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Counts 4 bytes per pixel for the first play asset and the first pause asset, and only
        // for IN_VIEW and NEAR, the states in which images are loaded. Example: two 100x50 images
        // give 2 × 100 × 50 × 4 = 40000, and FAR gives 0.
        int estimate = 0;
        if (state == IContentLifecycle.LifecycleState.IN_VIEW || state == IContentLifecycle.LifecycleState.NEAR) {
            for (java.util.List<Asset> assets : java.util.Arrays.asList(_overlay.playAssets, _overlay.pauseAssets)) {
                if (!assets.isEmpty()) {
                    estimate += assets.get(0).size.width * assets.get(0).size.height * 4;
                }
            }
        }
        return estimate;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
