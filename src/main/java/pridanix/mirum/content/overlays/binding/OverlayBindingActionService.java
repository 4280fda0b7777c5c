/*
 * Keeps a map from overlay id to registered view for each article, and connects each bindable
 * view's event and property-change signals to its own handlers. The event handler builds tasks for
 * the bindings that match the event type and hands them to a scheduler keyed by overlay id. The
 * property-change handler scans a snapshot of the article's views for match bindings that watch
 * the source overlay and property. It calls handleMatch only when a match's held state flips, as
 * tracked in _activeMatches. postConstruct has to run before any event arrives, because tasks are
 * built in _context.
 */
package pridanix.mirum.content.overlays.binding;

import pridanix.mirum.MainApplication;
import pridanix.mirum.articlemodel.BindableOverlay;
import pridanix.mirum.articlemodel.MatchOverlayBinding;
import pridanix.mirum.articlemodel.OnEventOverlayBinding;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.CollectionFragment;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.signal.Signal;

import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * Runs the bindings of the overlays of one collection fragment. Overlay views register while they
 * are near; an event of a bindable view runs the actions its overlay binds to that event, and a
 * property change shows or hides the overlays whose match bindings watch it. Actions find their
 * targets here by overlay id.
 */
public class OverlayBindingActionService {

    /**
     * Actions of different overlays that may run at once.
     */
    private static final int MAX_SIMULTANEOUS_TASKS = 4;

    /**
     * Used in the constructor, which is why injection happens first there.
     */
    @Inject BindingsFactory _bindingsFactory;

    private final CollectionFragment _fragment;
    /**
     * Stays null until postConstruct; tasks built from events are given this context.
     */
    private CollectionContext _context = null;
    private final OverlayActionTaskScheduler _scheduler;
    /**
     * Article keys are weakly held, so an article's entry can disappear once nothing else refers
     * to it. Each inner map holds one view per overlay id.
     */
    private final Map<Article, Map<String, View>> _overlays = new WeakHashMap<Article, Map<String, View>>();
    /**
     * Matches that currently hold, across all articles; unregistering an overlay removes its own
     * matches.
     */
    private final Set<MatchOverlayBinding> _activeMatches = new HashSet<MatchOverlayBinding>();

    public OverlayBindingActionService(Executor executor, CollectionFragment fragment) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _fragment = fragment;
        _scheduler = _bindingsFactory.getOverlayActionTaskScheduler(executor, MAX_SIMULTANEOUS_TASKS);
        _fragment.getPausedSignal().add(_fragmentPausedHandler);
    }

    /**
     * Called by the CollectionContext that owns this service, once it is built; actions run in it.
     */
    public void postConstruct(CollectionContext context) {
        _context = context;
    }

    /**
     * Registers the view of an overlay. Registering it again does nothing.
     */
    public synchronized void registerOverlay(Article article, Overlay overlay, View view) {
        Map<String, View> views = _overlays.get(article);
        if (views == null) {
            views = new HashMap<String, View>();
            _overlays.put(article, views);
        }
        // The same view under the same id returns early, so its handlers are not added twice. A
        // different view replaces the mapping and gets wired.
        if (views.get(overlay.id) == view) {
            return;
        }
        views.put(overlay.id, view);
        if (view instanceof IBindableOverlayView) {
            IBindableOverlayView bindable = (IBindableOverlayView) view;
            bindable.getEventSignal().add(_eventHandler);
            bindable.getPropertyChangeSignal().add(_propertyChangeHandler);
            // Lets a container view register its own child overlays with this service in turn.
            bindable.registerChildrenForBinding(this);
        }
    }

    /**
     * Removes the view of an overlay and cancels its running actions.
     */
    public synchronized void unregisterOverlay(Article article, Overlay overlay) {
        Map<String, View> views = _overlays.get(article);
        // An unknown article or id gives no view, but the match cleanup and task cancelling below
        // still run.
        View view = views != null ? views.remove(overlay.id) : null;
        if (view instanceof IBindableOverlayView) {
            IBindableOverlayView bindable = (IBindableOverlayView) view;
            bindable.getEventSignal().remove(_eventHandler);
            bindable.getPropertyChangeSignal().remove(_propertyChangeHandler);
            bindable.unregisterChildrenForBinding(this);
        }
        if (overlay instanceof BindableOverlay) {
            // Forgetting these matches makes a re-registered view get handleMatch on the next
            // change that matches.
            _activeMatches.removeAll(((BindableOverlay) overlay).matchBindings);
        }
        // Cancels the scheduled or running tasks that were keyed by this overlay's id.
        _scheduler.cancelTasksById(overlay.id);
    }

    /**
     * @return the registered view of the overlay, or null
     */
    public synchronized View getOverlayById(Article article, String overlayId) {
        Map<String, View> views = _overlays.get(article);
        return views != null ? views.get(overlayId) : null;
    }

    private final Signal.Handler<IBindableOverlayView.Event> _eventHandler = new Signal.Handler<IBindableOverlayView.Event>() {
        @Override
        public void onDispatch(IBindableOverlayView.Event event) {
            Overlay overlay = event.view.getData();
            // Events from overlays without bindings are ignored.
            if (!(overlay instanceof BindableOverlay)) {
                return;
            }
            for (OnEventOverlayBinding binding : ((BindableOverlay) overlay).bindings) {
                // Every binding for this event type that has an action is scheduled, in list
                // order; a null task is skipped.
                if (binding.type == event.type && binding.action != null) {
                    Runnable task = OverlayActionTasks.createTaskForAction(_context, binding.action,
                            event.view, overlay.id, event.type);
                    if (task != null) {
                        DpsLog.d(DpsLogCategory.OVERLAYS, "Bindings - %s on %s runs %s", event.type, overlay.id, binding.action);
                        // Keyed by overlay id and event type, so unregisterOverlay can cancel them
                        // by id.
                        _scheduler.schedule(task, overlay.id, event.type);
                    }
                }
            }
        }
    };

    private final Signal.Handler<IBindableOverlayView.PropertyChange> _propertyChangeHandler = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
        @Override
        public void onDispatch(IBindableOverlayView.PropertyChange change) {
            String sourceId = change.view.getData().id;
            Map<String, View> views;
            // The article's views are copied under the lock and looped over outside it, so
            // handleMatch runs without holding the lock and registrations during the loop do not
            // affect it.
            synchronized (OverlayBindingActionService.this) {
                Map<String, View> registered = _overlays.get(change.view.getArticle());
                views = registered != null ? new HashMap<String, View>(registered) : new HashMap<String, View>();
            }
            for (View view : views.values()) {
                if (!(view instanceof IBindableOverlayView) || !(((IBindableOverlayView) view).getData() instanceof BindableOverlay)) {
                    continue;
                }
                IBindableOverlayView target = (IBindableOverlayView) view;
                for (MatchOverlayBinding match : ((BindableOverlay) target.getData()).matchBindings) {
                    // Only match bindings that watch this source overlay and this property name
                    // are checked.
                    if (!match.overlayId.equals(sourceId) || !match.property.equals(change.name)) {
                        continue;
                    }
                    // A match is told when it starts to hold and when it stops holding.
                    boolean matches = match.matches(sourceId, change.name, change.value);
                    boolean wasActive;
                    synchronized (OverlayBindingActionService.this) {
                        // Trace: on the first matching value add returns true, so wasActive is
                        // false and handleMatch(true) runs. On the next matching value add returns
                        // false, so nothing runs. On a non-matching value remove returns true, so
                        // handleMatch(false) runs.
                        wasActive = matches ? !_activeMatches.add(match) : _activeMatches.remove(match);
                    }
                    if (matches != wasActive) {
                        target.handleMatch(match, matches);
                    }
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // All actions are cancelled when the fragment pauses, except while its activity is
            // changing configuration or when it has no activity.
            if (_fragment.getActivity() != null && !_fragment.getActivity().isChangingConfigurations()) {
                _scheduler.cancelAll();
            }
        }
    };
}
