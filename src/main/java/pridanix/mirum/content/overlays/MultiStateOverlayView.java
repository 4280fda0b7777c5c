/*
 * Shows one named state view at a time inside a frame and switches between them on taps,
 * horizontal flings, bound actions and a timed slideshow. Every switch goes through showState,
 * which does four things in turn: it saves the name in the overlay data store, builds the state
 * view on first use, brings that view in from the previous one with a cut or a cross-fade, and
 * dispatches a STATE_CHANGE event and a "state" property change. The overlay's lifecycle delegate
 * passes lifecycle calls on to the current state view, or to every built one. It also stops the
 * slideshow on near and on unfocus, and drops all state views on exit-far. Slideshow ticks and the
 * delayed auto start are posted on this view, so stopSlideshow can cancel both with
 * removeCallbacks.
 */
package pridanix.mirum.content.overlays;

import pridanix.mirum.articlemodel.MatchOverlayBinding;
import pridanix.mirum.articlemodel.MultiStateOverlay;
import pridanix.mirum.articlemodel.OnEventOverlayBinding;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.articlemodel.OverlayAction;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.WindowLocation;
import pridanix.mirum.collectionview.gesture.HasOnGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;
import pridanix.mirum.content.IScalableContent;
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
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A multi-state overlay (e.g. a slideshow): shows one state at a time. Taps, swipes, actions and
 * the slideshow change the state; each change fires STATE_CHANGE and the "state" property. The
 * current state is kept in the data store. State views are built when first shown.
 */
public class MultiStateOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayActionTarget, HasOnGestureListener, IScalableContent {

    /**
     * Builds the task that plays the states one after another.
     */
    public static class PlaySlideshowTaskFactory {
        /**
         * Returns an inner-class instance bound to the given view, so the task reads and changes
         * that view's current state and timers.
         */
        public Runnable createPlaySlideshowTask(MultiStateOverlayView view) {
            return view.new PlaySlideshowTask();
        }
    }

    /**
     * Shows the next state every autoTransitionDuration; a full round counts as one loop. It stops
     * after loopCount loops (never with a negative count), or on the last state with
     * autoPlayStopAtLast.
     */
    class PlaySlideshowTask implements Runnable {
        /**
         * Counts arrivals at the last state. Each startSlideshow creates a new task, so the count
         * starts again at zero.
         */
        private int _loopsDone = 0;

        @Override
        public void run() {
            List<String> names = stateNames();
            // indexOf gives -1 when the current state is not in the list; atLast is then false,
            // and index + 1 shows the first state.
            int index = names.indexOf(_currentState);
            boolean atLast = index == names.size() - 1;
            // Reaching the last state ends one loop. With three states, loopCount 2 and a start at
            // the first state, the task shows 1, 2, 0, 1, 2 and stops on the next tick. A
            // loopCount of 0 stops at the first arrival at the last state, the same as
            // autoPlayStopAtLast.
            if (atLast) {
                _loopsDone++;
                if (_overlay.autoPlayStopAtLast || (_overlay.loopCount >= 0 && _loopsDone >= _overlay.loopCount)) {
                    stopSlideshow();
                    return;
                }
            }
            // Passing fromSlideshow as true keeps showState from stopping this same task, which
            // then reposts itself for the next tick.
            showState(names.get(atLast ? 0 : index + 1), true);
            postDelayed(this, _overlay.autoTransitionDuration);
        }
    }

    private final CollectionContext _context;
    private final CollectionElement _collectionElement;
    private final Article _article;
    private final MultiStateOverlay _overlay;
    private final IOverlayDataStore _dataStore;
    private final OverlayFactory _overlayFactory;
    private final PlaySlideshowTaskFactory _taskFactory;
    private final ThreadUtils _threadUtils;
    /**
     * Built state views keyed by state name, filled lazily by currentStateView and emptied on
     * exit-far and on a rescale rebuild. Views of earlier states stay here, hidden, until then.
     */
    private final Map<String, StateView> _stateViews = new HashMap<String, StateView>();
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<Event> _eventSignal;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    /**
     * Kept so that state views built later are registered with the same service; null after
     * unregistering.
     */
    private OverlayBindingActionService _bindingService = null;
    /**
     * The running slideshow task, or null when none runs; startSlideshow and TOGGLE test this
     * field.
     */
    private Runnable _slideshowTask = null;
    /**
     * Null only when the overlay has no states.
     */
    private String _currentState;
    /**
     * Scale handed to state views as they are built; onSizeChanged derives it from the laid-out
     * width.
     */
    private float _renditionScale = 1.0f;

    public MultiStateOverlayView(CollectionContext context, CollectionElement collectionElement, Article article, MultiStateOverlay overlay,
                                 IOverlayDataStore dataStore, OverlayFactory overlayFactory, PlaySlideshowTaskFactory taskFactory,
                                 SignalFactory signalFactory, ThreadUtils threadUtils) {
        super(context.getActivity());
        _context = context;
        _collectionElement = collectionElement;
        _article = article;
        _overlay = overlay;
        _dataStore = dataStore;
        _overlayFactory = overlayFactory;
        _taskFactory = taskFactory;
        _threadUtils = threadUtils;
        _eventSignal = signalFactory.createSignal();
        _propertyChangeSignal = signalFactory.createSignal();

        // The stored value wins only if it is a String naming an existing state. Otherwise an
        // existing defaultState is used, then the first key the states map yields, or null when
        // there are no states.
        Object stored = dataStore != null ? dataStore.getOverlayData(overlay.id) : null;
        _currentState = stored instanceof String && overlay.states.containsKey(stored) ? (String) stored
                : (overlay.defaultState != null && overlay.states.containsKey(overlay.defaultState)) ? overlay.defaultState
                : (overlay.states.isEmpty() ? null : overlay.states.keySet().iterator().next());
        setContentDescription(overlay.contentDescriptionForAutomation);
        // A hidden overlay becomes visible through showState, PLAY, SHOW or a match in progress.
        if (overlay.hiddenUntilTriggered) {
            setVisibility(View.INVISIBLE);
        }

        // The auto start runs at once; its delay is waited out on this view, so stopping can drop it.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), overlay.autoStart,
                0, context, null, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                // currentStateView builds the view if it does not exist yet, so entering view also
                // creates it.
                StateView view = currentStateView();
                if (view != null) view.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                // Any near transition halts the slideshow and cancels a pending delayed start.
                stopSlideshow();
                StateView view = currentStateView();
                if (view != null) view.getLifecycleDelegate().onNear(subPriority, location);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                StateView view = currentStateView();
                if (view != null) view.getLifecycleDelegate().onFar(subPriority, location);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                // Sent to every built view, including hidden views of earlier states.
                for (StateView view : _stateViews.values()) view.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                // All state views are ended and unregistered, then dropped. The next lifecycle
                // call or state change rebuilds only the current one.
                stopSlideshow();
                for (StateView view : _stateViews.values()) {
                    view.getLifecycleDelegate().onExitFar();
                    if (_bindingService != null) view.unregisterChildrenForBinding(_bindingService);
                }
                _stateViews.clear();
                removeAllViews();
            }

            @Override
            public void onFocus() {
                super.onFocus();
                StateView view = currentStateView();
                if (view != null) view.getLifecycleDelegate().onFocus();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Losing focus halts the slideshow, as near does.
                stopSlideshow();
                StateView view = currentStateView();
                if (view != null) view.getLifecycleDelegate().onUnfocus();
            }

            @Override
            public void onAutoStart() {
                // The delay is posted from the UI thread. When it fires, startSlideshow still does
                // nothing with one state or with a slideshow already running.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        postDelayed(_delayedStart, _overlay.autoStartDelay);
                    }
                });
            }
        };
    }

    private List<String> stateNames() {
        // A new copy of the names in the map's iteration order. That order defines next, previous
        // and the slideshow sequence.
        return new ArrayList<String>(_overlay.states.keySet());
    }

    /**
     * The view of the current state, built and added when first needed.
     */
    private StateView currentStateView() {
        // Only possible when the overlay has no states.
        if (_currentState == null) {
            return null;
        }
        StateView view = _stateViews.get(_currentState);
        // First use: the view is built at the current rendition scale and added full-size as the
        // last child. It is registered for bindings if a service is set.
        if (view == null) {
            view = _overlayFactory.createStateView(_context, _collectionElement, _article, _overlay.states.get(_currentState),
                    _renditionScale, _dataStore);
            _stateViews.put(_currentState, view);
            addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (_bindingService != null) {
                view.registerChildrenForBinding(_bindingService);
            }
        }
        return view;
    }

    private void showState(String name, boolean fromSlideshow) {
        // Null or unknown names are logged and ignored, with no visibility change and no events.
        if (name == null || !_overlay.states.containsKey(name)) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "MultiState %s has no state %s", _overlay.id, name);
            return;
        }
        // Any change not made by the slideshow task stops the slideshow, so taps and actions take
        // over from it.
        if (!fromSlideshow) {
            stopSlideshow();
        }
        // Showing any state also reveals an overlay hidden until triggered.
        setVisibility(View.VISIBLE);
        // Re-showing the current state does nothing only when its view exists. After exit-far it
        // falls through, rebuilds the view and fires the events again.
        if (name.equals(_currentState) && _stateViews.containsKey(name)) {
            return;
        }
        // Read before _currentState changes; null when the old state was never built.
        StateView previous = _stateViews.get(_currentState);
        _currentState = name;
        if (_dataStore != null) {
            _dataStore.setOverlayData(_overlay.id, name);
        }

        StateView next = currentStateView();
        // The new view gets in-view, and focus if the overlay is focused, only while the overlay
        // is IN_VIEW. In other lifecycle states it gets no call here.
        IContentLifecycle.LifecycleState state = _lifecycleDelegate.getLifecycleState();
        if (state == IContentLifecycle.LifecycleState.IN_VIEW) {
            next.getLifecycleDelegate().onInView();
            if (_lifecycleDelegate.isFocused()) next.getLifecycleDelegate().onFocus();
        }
        // Moved to the top so it draws over the previous view during the fade.
        next.bringToFront();
        // Fades only when there is a previous view to fade from, so the first state built appears
        // at once.
        if (_overlay.crossFade && previous != null) {
            next.setAlpha(0.0f);
            next.animate().alpha(1.0f).setDuration(_overlay.stateTransitionDuration).start();
        } else {
            next.setAlpha(1.0f);
        }
        next.setVisibility(View.VISIBLE);
        // The old view leaves focus and view at once but stays visible until the fade ends, or at
        // the next frame without cross-fade. The check keeps it visible if it has become current
        // again meanwhile, for example after a quick swipe back.
        if (previous != null) {
            final StateView hidden = previous;
            hidden.getLifecycleDelegate().onUnfocus();
            hidden.getLifecycleDelegate().onOutside();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (_stateViews.get(_currentState) != hidden) hidden.setVisibility(View.INVISIBLE);
                }
            }, _overlay.crossFade ? _overlay.stateTransitionDuration : 0);
        }

        // Listeners get the STATE_CHANGE event first, then the "state" property carrying the new
        // name.
        Event event = new Event();
        event.view = this;
        event.type = OnEventOverlayBinding.Type.STATE_CHANGE;
        _eventSignal.dispatch(event);
        PropertyChange change = new PropertyChange();
        change.view = this;
        change.name = MatchOverlayBinding.PROPERTY_STATE;
        change.value = name;
        _propertyChangeSignal.dispatch(change);
    }

    /**
     * @param step 1 for the next state, -1 for the previous one; wraps around only when circular
     */
    private void stepState(int step, boolean fromSlideshow) {
        List<String> names = stateNames();
        if (names.isEmpty()) {
            return;
        }
        // Example with four states, the current one at index 0 and step -1: index is -1. Without
        // circularViewEnabled nothing happens. With it, (-1 + 4) % 4 = 3, the last state; adding
        // the size first keeps the result non-negative.
        int index = names.indexOf(_currentState) + step;
        if (index < 0 || index >= names.size()) {
            if (!_overlay.circularViewEnabled) {
                return;
            }
            index = (index + names.size()) % names.size();
        }
        showState(names.get(index), fromSlideshow);
    }

    private void startSlideshow() {
        // Needs more than one state and no running task. The first step comes after
        // autoTransitionDuration, not at once.
        if (_slideshowTask == null && _overlay.states.size() > 1) {
            _slideshowTask = _taskFactory.createPlaySlideshowTask(this);
            postDelayed(_slideshowTask, _overlay.autoTransitionDuration);
        }
    }

    /**
     * A single shared runnable, so removeCallbacks can find and cancel a pending delayed start.
     */
    private final Runnable _delayedStart = new Runnable() {
        @Override
        public void run() {
            startSlideshow();
        }
    };

    private void stopSlideshow() {
        // Also cancels a pending auto start, so stopping before autoStartDelay has passed prevents
        // a later start.
        removeCallbacks(_delayedStart);
        if (_slideshowTask != null) {
            removeCallbacks(_slideshowTask);
            _slideshowTask = null;
        }
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Reports interest in the gesture only when tapping or swiping is enabled.
            return _overlay.tapEnabled || _overlay.swipeEnabled;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!_overlay.tapEnabled) {
                return false;
            }
            // A tap moves one state forward and, through showState, stops any running slideshow.
            // At the last state it wraps only when circular view is on.
            _lifecycleDelegate.manuallyStart();
            stepState(1, false);
            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            // A horizontal swipe is taken whole; it changes the state when the finger lifts (fling).
            if (!_overlay.swipeEnabled || Math.abs(delta.x) <= Math.abs(delta.y)) {
                return null;
            }
            // Example: delta (30, 10) is mostly horizontal, so the descriptor consumes (30, 0).
            // Delta (10, 30) returns null and nothing is taken.
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta = new Vector2D(delta);
            descriptor.consumed = new Vector2D(delta.x, 0);
            return descriptor;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D offset, ScrollDescriptor descriptor) {
            // Zeroes the vertical part of the offset, matching the horizontal-only consumption
            // above.
            return new Vector2D(offset.x, 0);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings that are mostly vertical are not handled here.
            if (!_overlay.swipeEnabled || Math.abs(velocityX) <= Math.abs(velocityY)) {
                return false;
            }
            _lifecycleDelegate.manuallyStart();
            // With swipeStop the slideshow is stopped here as well, because stepState returns
            // without calling showState at a non-circular end.
            if (_overlay.swipeStop) {
                stopSlideshow();
            }
            // A leftward fling (negative velocityX) goes to the next state and a rightward one to
            // the previous. Without swipeStop, fromSlideshow is true, so the slideshow keeps
            // running.
            stepState(velocityX < 0 ? 1 : -1, !_overlay.swipeStop);
            return true;
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type activatingEvent) {
        // Each action runs on the UI thread. done() is reported after every action, including
        // unsupported ones that are only logged.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (action.type) {
                    case GO_TO_STATE: showState(action.value, false); break;
                    case NEXT_STATE: stepState(1, false); break;
                    case PREVIOUS_STATE: stepState(-1, false); break;
                    case PLAY: setVisibility(View.VISIBLE); startSlideshow(); break;
                    case PAUSE:
                    case STOP: stopSlideshow(); break;
                    case TOGGLE:
                        // Tests only the running task. While a delayed auto start is pending this
                        // starts the slideshow at once, and the later start finds the task set and
                        // does nothing.
                        if (_slideshowTask != null) stopSlideshow(); else startSlideshow();
                        break;
                    case SHOW: setVisibility(View.VISIBLE); break;
                    case HIDE: setVisibility(View.INVISIBLE); break;
                    default:
                        DpsLog.w(DpsLogCategory.OVERLAYS, "MultiState %s cannot %s", _overlay.id, action.type);
                        break;
                }
                executionDelegate.done();
            }
        });
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        // Stored so that state views built later by currentStateView register with the same
        // service.
        _bindingService = bindingService;
        for (StateView view : _stateViews.values()) {
            view.registerChildrenForBinding(bindingService);
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        for (StateView view : _stateViews.values()) {
            view.unregisterChildrenForBinding(bindingService);
        }
        _bindingService = null;
    }

    /**
     * The overlay shows while the match holds.
     */
    @Override
    public void handleMatch(MatchOverlayBinding matchBinding, final boolean stillInProgress) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only visibility follows the match; the state and the slideshow are untouched.
                setVisibility(stillInProgress ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    public void setScalingFactor(float scalingFactor, float maximumAllowableScalingFactor, Rect scaledViewportArea, boolean isContentScalingDown) {
        // Only built state views are updated; a view built later does not get this call.
        for (StateView view : _stateViews.values()) {
            view.setScalingFactor(scalingFactor, maximumAllowableScalingFactor, scaledViewportArea, isContentScalingDown);
        }
    }

    /**
     * The overlay is laid out at its bounds times the rendition scale, so the scale is read off its
     * size. State views built at another scale are built again.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (_overlay.bounds == null || _overlay.bounds.width() <= 0 || w <= 0) {
            return;
        }
        // Example: bounds 400 wide laid out at 600 px gives a scale of 1.5. Any change, compared
        // exactly, leads to a rebuild. With no views built, the scale is only stored for the first
        // build.
        float scale = w / (float) _overlay.bounds.width();
        if (scale == _renditionScale) {
            return;
        }
        _renditionScale = scale;
        if (!_stateViews.isEmpty()) {
            // Posted, so the rebuild runs after this size-change pass rather than inside it.
            post(_rebuildStates);
        }
    }

    private final Runnable _rebuildStates = new Runnable() {
        @Override
        public void run() {
            // Tears views down as exit-far does but leaves the slideshow running, then rebuilds
            // only the current view at the new scale.
            for (StateView view : _stateViews.values()) {
                view.getLifecycleDelegate().onExitFar();
                if (_bindingService != null) view.unregisterChildrenForBinding(_bindingService);
            }
            _stateViews.clear();
            removeAllViews();
            StateView view = currentStateView();
            if (view == null) {
                return;
            }
            // The overlay's lifecycle state is replayed onto the new view. Near and far use
            // sub-priority 0 and no window location; other states get no call.
            switch (_lifecycleDelegate.getLifecycleState()) {
                case IN_VIEW:
                    view.getLifecycleDelegate().onInView();
                    if (_lifecycleDelegate.isFocused()) view.getLifecycleDelegate().onFocus();
                    break;
                case NEAR:
                    view.getLifecycleDelegate().onNear(0, null);
                    break;
                case FAR:
                    view.getLifecycleDelegate().onFar(0, null);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean isInitialPassWhileScaling) {
        for (StateView view : _stateViews.values()) {
            view.setViewportWhenScaled(viewport, isInitialPassWhileScaling);
        }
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
        boolean supported = true;
        // True only if every built view accepts the layer type; true when none are built.
        for (StateView view : _stateViews.values()) {
            supported &= view.setLayerType(layerType);
        }
        return supported;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Only the current state's view counts; the estimate is 0 when that view is not built.
        StateView view = _stateViews.get(_currentState);
        return view != null ? view.getMemoryEstimate(state) : 0;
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
