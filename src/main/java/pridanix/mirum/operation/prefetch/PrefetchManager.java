/*
 * Queues prefetch work for cards and runs it through a TaskScheduler that uses this class as its
 * task queue. requestPrefetch builds one operation list per card and keeps it in
 * _pendingOperations, so repeat requests for the same card are ignored, then hands it to the
 * scheduler. When the operation signals removal, its handler takes the card out of the map again.
 * Prefetch blockers pause the scheduler while any are registered and resume it when the last one
 * leaves. The pending map and the queue share the instance monitor, while blockers are guarded by
 * the blocker set's own lock.
 */
package pridanix.mirum.operation.prefetch;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Card;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.PreferencesService;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.TaskQueue;
import pridanix.mirum.utils.concurrent.TaskScheduler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PrefetchManager implements TaskQueue<Operation> {

    private final TaskScheduler<Operation> _scheduler;
    /**
     * Keyed by Card; an entry exists from the moment a prefetch is requested until its operation
     * is removed or the request is cancelled.
     */
    private final Map<Object, OperationData> _pendingOperations = new HashMap<>();
    /**
     * Backing store for add and poll: add appends and poll takes from the front, so operations
     * come out in the order they were added.
     */
    private final LinkedList<Operation> _inactiveOperationQueue = new LinkedList<>();
    private final Set<Object> _prefetchBlockers = new HashSet<>();
    private final OperationFactory _operationFactory;
    private final PreferencesService _preferencesService;

    @Inject
    public PrefetchManager(final OperationFactory operationFactory,
            final BackgroundExecutor executor,
            final PreferencesService preferencesService) {
        _operationFactory = operationFactory;
        _preferencesService = preferencesService;
        _scheduler = new TaskScheduler<>(executor, this, 1);
    }

    public void requestPrefetch(final Card card) {

        Operation op = null;
        synchronized (this) {
            // A card that already has a pending entry is ignored, so repeated requests while one
            // is queued or running do not create a second operation.
            if (_pendingOperations.containsKey(card)) {
                return;
            }

            // Prefetching can be turned off with a preference.
            if (_preferencesService.getBoolean("DisableCardPrefetch", false)) {
                return;
            }

            final ContentElement<?> contentElement = card.getContentElement();

            // Only Article and Collection cards get an operation; for any other element op stays
            // null and the method returns without scheduling.
            if (contentElement instanceof Article || contentElement instanceof Collection) {
                DpsLog.d(DpsLogCategory.PREFETCH, "Requested prefetch for card \"%s\"", contentElement.getName());

                op = _operationFactory.createPrefetchCardOperationsList(card);
                // The handler removes the card under the same monitor when the operation signals
                // removal, so a later request can prefetch it again.
                final OperationData data = new OperationData(op, new Signal.Handler() {

                    @Override
                    public void onDispatch(final Object data) {
                        synchronized (PrefetchManager.this) {
                            _pendingOperations.remove(card);
                            DpsLog.v(DpsLogCategory.PREFETCH, "Completed prefetch operation for \"%s\"", card.getContentElement().getName());
                        }
                    }
                });
                op.getRemovedSignal().add(data.removedHandler);
                _pendingOperations.put(card, data);
            } else {
                DpsLog.v(DpsLogCategory.PREFETCH, "Not prefetching content for %s card \"%s\"", contentElement.getClass().getSimpleName(), contentElement.getName());
            }
            // The op is kept in a local so scheduling can happen after the synchronized block
            // ends, without holding the monitor that add and poll also take.
            if (op == null) {
                return;
            }
        }
        // this launches a limited number of simultaneous operations.
        _scheduler.schedule(op);
    }

    /**
     * Only drops the map entry, so the card can be requested again; the operation already handed
     * to the scheduler is left as it is.
     */
    public synchronized void cancelPrefetch(final Card card) {
        if (_pendingOperations.containsKey(card)) {
            DpsLog.d(DpsLogCategory.PREFETCH, "Unregistering prefetch request for card \"%s\"", card.getContentElement().getName());
            _pendingOperations.remove(card);
        }
    }

    /**
     * Registers an object as a prefetch blocker. For as long as there is at least one blocker,
     * the PrefetchManager will not start any new prefetch operations.
     *
     * @param blocker the object blocking prefetch
     */
    public void registerPrefetchBlocker(final Object blocker) {
        synchronized (_prefetchBlockers) {
            // add returns false for a blocker already present, so re-registering does not pause
            // again; pause happens only when the set goes from empty to one. For example,
            // registering A pauses, registering B does nothing, removing A does nothing, and
            // removing B resumes.
            if (_prefetchBlockers.add(blocker) && _prefetchBlockers.size() == 1) {
                DpsLog.d(DpsLogCategory.PREFETCH, "We have a prefetch blocker. Preventing new prefetch operations from being started.");
                // Pause will prevent the TaskScheduler from polling out elements.
                _scheduler.pause();
            }
        }
    }

    /**
     * Unregisters an object as a prefetch blocker.
     *
     * @param blocker the object blocking prefetch
     * @see PrefetchManager#registerPrefetchBlocker(Object)
     */
    public void unregisterPrefetchBlocker(final Object blocker) {
        synchronized (_prefetchBlockers) {
            if (_prefetchBlockers.remove(blocker) && _prefetchBlockers.isEmpty()) {
                DpsLog.d(DpsLogCategory.PREFETCH, "All prefetch blockers have been removed. No longer preventing prefetch operations.");
                // Resume the TaskScheduler to allow it to poll elements again.
                _scheduler.resume();
            }
        }
    }

    @Override
    public synchronized boolean add(final Operation runnable) {
        return _inactiveOperationQueue.add(runnable);
    }

    @Override
    public synchronized Operation poll() {
        // Returns null instead of throwing when the queue is empty.
        return _inactiveOperationQueue.isEmpty() ? null : _inactiveOperationQueue.removeFirst();
    }

    /**
     * Holds a pending prefetch operation together with the handler registered on its removed signal.
     */
    private class OperationData {

        public final Operation operation;
        public final Signal.Handler removedHandler;

        public OperationData(final Operation operation, final Signal.Handler removedHandler) {
            this.operation = operation;
            this.removedHandler = removedHandler;
        }
    }
}
