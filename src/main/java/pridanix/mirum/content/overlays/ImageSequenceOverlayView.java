/*
 * Plays an image sequence overlay in an ImageView by decoding one frame file at a time into a
 * single reused bitmap. Playback is a chain of _nextFrame callbacks posted on the view every 1000
 * / framesPerSecond ms; play starts it, stop cancels it together with any pending delayed auto
 * start, and the end of the last allowed loop dispatches END. The lifecycle delegate shows the
 * current frame when near or in view, stops playback on unfocus or when moving away, and frees the
 * bitmap when outside. A horizontal drag, when swiping is enabled, stops playback and steps frames
 * in proportion to the distance.
 */
package pridanix.mirum.content.overlays;

import pridanix.mirum.MainApplication;
import pridanix.mirum.articlemodel.ImageSequenceOverlay;
import pridanix.mirum.articlemodel.MatchOverlayBinding;
import pridanix.mirum.articlemodel.OnEventOverlayBinding;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.articlemodel.OverlayAction;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.WindowLocation;
import pridanix.mirum.collectionview.gesture.HasOnGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.content.overlays.binding.IBindableOverlayView;
import pridanix.mirum.content.overlays.binding.IOverlayActionTarget;
import pridanix.mirum.content.overlays.binding.OverlayBindingActionService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.BitmapUtils;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import javax.inject.Inject;

/**
 * An image sequence: plays its frames at framesPerSecond, loopCount times (a negative count loops
 * forever), and lets a horizontal swipe scrub through them. The frames are decoded one at a time
 * into one reused bitmap. The END event fires when playback finishes.
 */
public class ImageSequenceOverlayView extends ImageView implements IBindableOverlayView, IOverlayActionTarget, HasOnGestureListener {

    /**
     * Injected in the constructor before the signals are created from it.
     */
    @Inject SignalFactory _signalFactory;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    private final BitmapUtils _bitmapUtils;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<Event> _eventSignal;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private Bitmap _bitmap = null;
    /**
     * Index of the frame on screen; it survives releaseFrames, so the same frame is decoded again
     * when the view comes near.
     */
    private int _frame = 0;
    private int _loopsDone = 0;
    private boolean _playing = false;
    /**
     * Fraction of a frame left over from earlier drags, carried so that slow drags still add up to
     * whole frames.
     */
    private float _scrubRemainder = 0;

    public ImageSequenceOverlayView(CollectionContext context, CollectionElement collectionElement, Article article,
                                    ImageSequenceOverlay overlay, BitmapUtils bitmapUtils) {
        super(context.getActivity());
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _overlay = overlay;
        _bitmapUtils = bitmapUtils;
        _eventSignal = _signalFactory.createSignal();
        _propertyChangeSignal = _signalFactory.createSignal();
        setScaleType(ScaleType.FIT_XY);
        setContentDescription(overlay.contentDescriptionForAutomation);

        // The auto start runs at once; its delay is waited out on this view, so stopping can drop it.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), overlay.autoStart, 0,
                context, null, _signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                // Decodes the current frame again, since it may have been released while outside.
                showFrame(_frame);
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                // Near but not in view: playback stops, but the current frame is decoded ahead of
                // time.
                stop(false);
                showFrame(_frame);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                stop(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                stop(false);
                // Frees the bitmap and reports ready state NONE; _frame is kept for the next
                // showFrame.
                releaseFrames();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                stop(false);
                releaseFrames();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                stop(false);
            }

            @Override
            public void onAutoStart() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Posting the _delayedStart field itself, not an anonymous runnable, is
                        // what lets stop remove it.
                        postDelayed(_delayedStart, _overlay.autoStartDelay);
                    }
                });
            }
        };
    }

    private void showFrame(int frame) {
        // An overlay without frames shows nothing; callers must pass an index inside the frame
        // list.
        if (_overlay.assets.isEmpty()) {
            return;
        }
        _frame = frame;
        String path = _overlay.assets.get(frame).uri.getPath();
        Bitmap decoded;
        try {
            // Asks BitmapUtils for decode options built around the current bitmap so the decode
            // can reuse it.
            decoded = BitmapFactoryInstrumentation.decodeFile(path, _bitmapUtils.createOptionsToRecycle(_bitmap, 1));
        } catch (IllegalArgumentException e) {
            // A frame of another size cannot reuse the bitmap.
            decoded = BitmapFactoryInstrumentation.decodeFile(path, _bitmapUtils.createOptionsToRecycle(null, 1));
        }
        // On a failed decode the previous frame stays on screen and the ready state is unchanged,
        // though _frame already names the new index.
        if (decoded == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "ImageSequence %s cannot decode %s", _overlay.id, path);
            return;
        }
        // The old bitmap is detached from the view before it is recycled, so the view never draws
        // a recycled bitmap; when the decode reused it in place, it is kept.
        if (_bitmap != null && _bitmap != decoded) {
            setImageBitmap(null);
            _bitmap.recycle();
        }
        _bitmap = decoded;
        setImageBitmap(decoded);
        invalidate();
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    private void releaseFrames() {
        setImageBitmap(null);
        if (_bitmap != null) {
            _bitmap.recycle();
            _bitmap = null;
        }
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    private void play() {
        // A single frame or a non-positive frame rate never plays, and the rate check keeps the
        // later divisions from dividing by zero. Calling play while playing does nothing.
        if (!_playing && _overlay.assets.size() > 1 && _overlay.framesPerSecond > 0) {
            _playing = true;
            _loopsDone = 0;
            // Starting from the last frame rewinds to frame 0 first; from any other frame playback
            // resumes where it stands.
            if (_frame >= _overlay.assets.size() - 1) {
                showFrame(0);
            }
            // Integer division: 4 fps waits 250 ms per frame, 3 fps waits 333 ms.
            postDelayed(_nextFrame, 1000 / _overlay.framesPerSecond);
        }
    }

    /**
     * @param rewind true to go back to the first frame
     */
    private void stop(boolean rewind) {
        removeCallbacks(_delayedStart);
        removeCallbacks(_nextFrame);
        _playing = false;
        // Rewinding decodes only when a frame is loaded and not already frame 0, so stopping a
        // released view loads no image.
        if (rewind && _frame != 0 && _bitmap != null) {
            showFrame(0);
        }
    }

    private final Runnable _delayedStart = new Runnable() {
        @Override
        public void run() {
            play();
        }
    };

    private final Runnable _nextFrame = new Runnable() {
        @Override
        public void run() {
            int next = _frame + 1;
            // Wrapping past the last frame completes one loop. Example with 3 frames and loopCount
            // 2: frames 0,1,2,0,1,2 play, then the second wrap ends with END. A loopCount of 0 or
            // 1 ends after one pass, and a negative count never ends.
            if (next >= _overlay.assets.size()) {
                _loopsDone++;
                if (_overlay.loopCount >= 0 && _loopsDone >= _overlay.loopCount) {
                    // The last frame stays on screen when the sequence ends, and no further
                    // callback is posted.
                    _playing = false;
                    Event event = new Event();
                    event.view = ImageSequenceOverlayView.this;
                    event.type = OnEventOverlayBinding.Type.END;
                    _eventSignal.dispatch(event);
                    return;
                }
                next = 0;
            }
            showFrame(next);
            postDelayed(this, 1000 / _overlay.framesPerSecond);
        }
    };

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // The touch is claimed only when swiping is enabled.
            return _overlay.swipeEnabled;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            // Takes the scroll only when swiping is on, there are at least two frames and the
            // movement is mostly horizontal; then only the horizontal part is consumed, e.g. a
            // delta of (10, 3) consumes (10, 0).
            if (!_overlay.swipeEnabled || _overlay.assets.size() < 2 || Math.abs(delta.x) <= Math.abs(delta.y)) {
                return null;
            }
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta = new Vector2D(delta);
            descriptor.consumed = new Vector2D(delta.x, 0);
            return descriptor;
        }

        /**
         * Dragging across the whole width scrubs through all frames once.
         */
        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D offset, ScrollDescriptor descriptor) {
            // Scrubbing counts as a manual start, and it stops any playback or pending auto start.
            _lifecycleDelegate.manuallyStart();
            stop(false);
            // Example: 400 px wide with 8 frames gives 50 px per frame; a 120 px drag adds 2.4,
            // steps 2 frames and keeps 0.4. A -60 px drag from frame 0 adds -1.2, the cast
            // truncates to -1 leaving -0.2, and the double modulo wraps to frame 7. A width below
            // the frame count is floored to 1 px per frame.
            float pixelsPerFrame = Math.max(1.0f, getWidth() / (float) _overlay.assets.size());
            _scrubRemainder += offset.x / pixelsPerFrame;
            int frames = (int) _scrubRemainder;
            _scrubRemainder -= frames;
            if (frames != 0) {
                int count = _overlay.assets.size();
                showFrame(((_frame + frames) % count + count) % count);
            }
            // Reports only the horizontal movement as used.
            return new Vector2D(offset.x, 0);
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type activatingEvent) {
        // Posted to the view so frame changes run on its thread; done is called after every
        // action, including unsupported ones, which are only logged. PAUSE keeps the current
        // frame, STOP rewinds to frame 0 and TOGGLE chooses by _playing.
        post(new Runnable() {
            @Override
            public void run() {
                switch (action.type) {
                    case PLAY: play(); break;
                    case PAUSE: stop(false); break;
                    case STOP: stop(true); break;
                    case TOGGLE:
                        if (_playing) stop(false); else play();
                        break;
                    case SHOW: setVisibility(View.VISIBLE); break;
                    case HIDE: setVisibility(View.INVISIBLE); break;
                    default:
                        DpsLog.w(DpsLogCategory.OVERLAYS, "ImageSequence %s cannot %s", _overlay.id, action.type);
                        break;
                }
                executionDelegate.done();
            }
        });
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        // An image sequence has no child overlays.
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        // An image sequence has no child overlays.
    }

    @Override
    public void handleMatch(MatchOverlayBinding matchBinding, final boolean stillInProgress) {
        post(new Runnable() {
            @Override
            public void run() {
                // Shown while the match holds, hidden once it ends.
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
        // -1 maps to LAYER_TYPE_NONE; success is always reported.
        super.setLayerType(layerType == -1 ? View.LAYER_TYPE_NONE : layerType, null);
        return true;
    }

    /**
     * One decoded frame while near or in view.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Counts one decoded frame, as the first asset's width times height times 4, only in the
        // IN_VIEW and NEAR states; e.g. a 100 by 50 frame gives 20000. Other states and empty
        // sequences give 0.
        if (_overlay.assets.isEmpty() || (state != IContentLifecycle.LifecycleState.IN_VIEW && state != IContentLifecycle.LifecycleState.NEAR)) {
            return 0;
        }
        return _overlay.assets.get(0).size.width * _overlay.assets.get(0).size.height * 4;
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
