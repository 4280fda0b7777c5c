/*
 * Queues article downloads for one collection and runs them through a TaskScheduler, nearest to
 * the reader's focus index first. requestArticleDownload() builds an operation, records it as
 * pending for its collection element and schedules it. This object is the scheduler's TaskQueue:
 * add() and poll() keep queued tasks in a TreeMap keyed by viewable index and hand out the entry
 * nearest the focus. Focus changes and new requests post _reprioritizeRunnable, which cancels
 * marked tasks and pauses running ones that a nearer task outranks. Each operation's state handler
 * then drops finished work or reschedules paused work, and download blockers hold the scheduler
 * paused while any are present.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.MainApplication;
import pridanix.mirum.collectionview.controller.CollectionScrollPositionManager;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.CollectionScrollPosition;
import pridanix.mirum.model.Entity;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.TaskQueue;
import pridanix.mirum.utils.concurrent.TaskScheduler;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * Manages the download operations we do in priority order. We maintain a TreeMap of download operations based on the
 * index of where the controller is in the collection and services the requests first by the distance from the current
 * dwell position and then in order of the ArticleDownloadFutureTask.DownloadTaskType.
 */
public class CollectionDownloadManager extends AbstractEntityDownloadManager implements
        TaskQueue<ArticleDownloadFutureTask> {

    @Inject
    OperationFactory _operationFactory;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    BackgroundExecutor _executor;

    /**
     * The collection element whose content entity getEntity() reports.
     */
    private final CollectionElement _collectionElement;
    private final CollectionScrollPositionManager _scrollPositionManager;
    /**
     * Holders that keep downloads paused: non-empty means the scheduler is paused and the scroll
     * handler is unsubscribed. The set is also the lock for every change to that state, and since
     * it is a HashSet, adding the same blocker twice counts once.
     */
    private final Set<Object> _downloadBlockers;
    /**
     * Holds one task per collection element, from the request until its operation completes, fails
     * or is cancelled. getPendingOperation() reads it to avoid duplicate downloads, and its
     * emptiness drives setHasPendingDownloads().
     */
    private final Map<CollectionElement, ArticleDownloadFutureTask> _pendingArticleTasks;
    /**
     * Tasks marked by cancelDownloadRequest(); they are only cancelled when _reprioritizeRunnable
     * next runs with immediate reprioritization allowed.
     */
    private final Map<CollectionElement, ArticleDownloadFutureTask> _operationTasksToCancel;
    private final TaskScheduler<ArticleDownloadFutureTask> _downloadScheduler;
    /**
     * When false, _reprioritizeRunnable does nothing, so marked cancellations and preemption of
     * running tasks never happen.
     */
    private final boolean _allowImmediateReprioritization;
    /**
     * Queued tasks that poll() has not yet handed out, keyed by viewable index, so a second task
     * with the same index replaces the first. Guarded by this object's lock.
     */
    private final TreeMap<Integer, ArticleDownloadFutureTask> _operationTree;
    /**
     * Volatile because the scroll handler writes it while the distance calculations read it; its
     * focus index is the centre of every priority decision.
     */
    private volatile CollectionScrollPosition _scrollPosition = null;
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(final PropertyChange<CollectionScrollPositionManager> data) {
            // Other property changes are ignored. A change of focus index posts
            // _reprioritizeRunnable through postOnUiThread, while a scroll within the same focus
            // only updates the stored position.
            if ("scrollPosition".equals(data.getPropertyName())) {
                final CollectionScrollPosition oldPosition = (CollectionScrollPosition) data.getOldValue();
                _scrollPosition = (CollectionScrollPosition) data.getNewValue();
                final int oldFocusIndex = oldPosition.getFocusIndex();
                final int newFocusIndex = _scrollPosition.getFocusIndex();
                if (oldFocusIndex != newFocusIndex) {
                    _threadUtils.postOnUiThread(_reprioritizeRunnable, 400L, true);
                }
            }
        }
    };

    public CollectionDownloadManager(final CollectionElement collectionElement, final boolean allowImmediateReprioritization,
            final CollectionScrollPositionManager positionManager, final SignalFactory signalFactory) {
        super(signalFactory);
        // Injection has to come first: _executor is read a few lines below to build the scheduler
        // and would still be null otherwise.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _collectionElement = collectionElement;
        _allowImmediateReprioritization = allowImmediateReprioritization;
        _downloadBlockers = new HashSet<Object>();
        _pendingArticleTasks = new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();
        _operationTasksToCancel = new ConcurrentHashMap<CollectionElement, ArticleDownloadFutureTask>();
        _operationTree = new TreeMap<Integer, ArticleDownloadFutureTask>();
        _scrollPosition = positionManager.getScrollPosition();
        // Passes this object as the scheduler's TaskQueue, so the order in which queued tasks come
        // out is the one add() and poll() define.
        _downloadScheduler = new TaskScheduler<ArticleDownloadFutureTask>(_executor, this, 1);
        _scrollPositionManager = positionManager;
        // Subscribed last, once every field the handler reads has been set.
        _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
    }

    /**
     * Only the first blocker pauses the scheduler and unsubscribes from scroll changes, so nested
     * blockers need matching removals. With cancelCurrentOperations, running tasks are detached
     * from the scheduler before their operations are cancelled; each cancellation reaches that
     * operation's state handler, which drops it from the pending map and the tree.
     */
    @Override
    public void addDownloadBlocker(final Object blocker, final boolean cancelCurrentOperations) {
        synchronized (_downloadBlockers) {
            if (_downloadBlockers.isEmpty()) {
                _scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
                _downloadScheduler.pause();
            }
            _downloadBlockers.add(blocker);
        }
        if (cancelCurrentOperations) {
            final Set<ArticleDownloadFutureTask> tasks = _downloadScheduler.getRunningTasks();
            _downloadScheduler.clearRunningTasks();
            for (final ArticleDownloadFutureTask task : tasks) {
                task.request.operation.cancel();
            }
        }
    }

    /**
     * Once the set becomes empty, re-subscribes to scroll changes and resumes the scheduler.
     */
    @Override
    public void removeDownloadBlocker(final Object blocker) {
        synchronized (_downloadBlockers) {
            _downloadBlockers.remove(blocker);
            if (_downloadBlockers.isEmpty()) {
                _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
                _downloadScheduler.resume();
            }
        }
    }

    @Override
    Entity getEntity() {
        return _collectionElement.getContentElement();
    }

    /**
     * Synchronized so the flag passed to setHasPendingDownloads() follows the pending map in the
     * same order as the changes made under this lock.
     */
    private synchronized void updateHasPendingDownloads() {
        setHasPendingDownloads(!_pendingArticleTasks.isEmpty());
    }

    /**
     * Files the task under its current viewable index and always reports success.
     */
    @Override
    public synchronized boolean add(final ArticleDownloadFutureTask task) {
        final ArticleDownloadRequest request = task.request;
        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Adding download for article:%s", request.article.getId());
        _operationTree.put(request.viewableIndex, task);
        return true;
    }

    /**
     * Recomputes each queued task's viewable index from the current scroll position, looked up by
     * article name, and rebuilds the tree under the new keys. The scheduler is paused meanwhile,
     * so poll() never sees a half-built tree, and it resumes only if no blocker is active. For
     * example, a task stored at 4 whose article is now at position 9 moves to key 9; if two tasks
     * map to the same position, the one handled later stays.
     */
    public synchronized void updateDownloadPriority() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Re-indexing download priorities");
        _downloadScheduler.pause();
        // The copy is iterated while the original is cleared and refilled, because the keys change
        // during the loop.
        final TreeMap<Integer, ArticleDownloadFutureTask> operationTreeToUpdate = (TreeMap<Integer, ArticleDownloadFutureTask>) _operationTree.clone();
        _operationTree.clear();
        final CollectionScrollPosition scrollPosition = _scrollPositionManager.getScrollPosition();
        for (final Entry<Integer, ArticleDownloadFutureTask> entry : operationTreeToUpdate.entrySet()) {
            final ArticleDownloadFutureTask value = entry.getValue();
            final String articleName = value.request.article.getName();
            final int viewableIndex = scrollPosition.getViewablePosition(articleName);
            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
                    "Updating download viewable index from %d to %d for article %s", value.request.viewableIndex,
                    viewableIndex, articleName
            );
            // The request is updated too, because the state handler and the distance checks read
            // request.viewableIndex, not the tree key.
            value.request.viewableIndex = viewableIndex;
            _operationTree.put(viewableIndex, value);
        }
        synchronized (_downloadBlockers) {
            if (_downloadBlockers.isEmpty()) {
                _downloadScheduler.resume();
            }
        }
    }

    /**
     * Leaves the manager blocked for good: it registers itself as a blocker and never removes it,
     * cancels running operations, drops queued and marked tasks, then cancels every pending
     * operation.
     */
    public void purgeAndDestroy() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Purging article download queue.");
        addDownloadBlocker(this, true);
        synchronized (this) {
            _operationTree.clear();
            _operationTasksToCancel.clear();
            // The state handlers of these operations remove entries from this ConcurrentHashMap,
            // whose iterator tolerates removal during the loop.
            for (final ArticleDownloadFutureTask task : _pendingArticleTasks.values()) {
                // allow pending operations to cancel their requests.
                task.request.operation.cancel();
            }
        }
    }

    /**
     * Hands out the task nearest the focus index and removes it from the tree, or returns null
     * when the tree is empty.
     */
    @Override
    public synchronized ArticleDownloadFutureTask poll() {
        final Entry<Integer, ArticleDownloadFutureTask> entry = getHighestPriorityEntry();
        final ArticleDownloadFutureTask task;
        if (entry == null) {
            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Start entry was null. No items remaining to download.");
            task = null;
        } else {
            task = entry.getValue();
            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Next task article:%s, type:%s, index:%d", task.request.article.getId(),
                    task.request.type, entry.getKey()
                    );
            _operationTree.remove(entry.getKey());
        }
        return task;
    }

    /**
     * True when the task beats at least one of the given tasks, either by a smaller distance from
     * the focus or by the same distance and a lower DownloadTaskType ordinal. With focus 5, a task
     * at index 6 (distance 1) beats a running task at 9 (distance 4). An empty set gives false.
     */
    private boolean isTaskHigherPriority(final ArticleDownloadFutureTask task, final Set<ArticleDownloadFutureTask> tasks) {
        final int taskDistance = getTaskDistance(task);
        for (final ArticleDownloadFutureTask other : tasks) {
            final int otherDistance = getTaskDistance(other);
            if (taskDistance < otherDistance || (taskDistance == otherDistance && task.request.type.ordinal() < other.request.type.ordinal())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Absolute distance from the stored focus index: focus 5 and index 2 give 3.
     */
    private int getTaskDistance(final ArticleDownloadFutureTask task) {
        final int articleDistance;
        articleDistance = Math.abs(_scrollPosition.getFocusIndex() - task.request.viewableIndex);
        return articleDistance;
    }

    /**
     * Priorities are assigned relative to the distance from the dwell position. This method starts from the entry
     * nearest to the current dwell position index, checks the nearest entry on each side and returns the closer one;
     * on equal distance the lower task type ordinal wins.
     */
    private synchronized Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry() {
        // Read once so that every distance in this pass uses the same focus, even if the scroll
        // handler replaces _scrollPosition meanwhile.
        final int articleFocusIndex = _scrollPosition.getFocusIndex();
        final Entry<Integer, ArticleDownloadFutureTask> startEntry = getHighestPriorityEntry(_operationTree, articleFocusIndex);
        if (startEntry != null) {
            final int startIndex = startEntry.getKey();
            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "getHighestPriorityEntry focusIndex:%d:, startIndex:%d", articleFocusIndex,
                    startIndex
                    );
            // The right side starts at the chosen start entry itself and the left side at the next
            // lower key, so the two sides cover the nearest keys around the focus.
            Entry<Integer, ArticleDownloadFutureTask> right = startEntry;
            Entry<Integer, ArticleDownloadFutureTask> left = _operationTree.lowerEntry(startIndex);
            // Starting at Integer.MAX_VALUE makes the first entry examined on each side pass the
            // <= test.
            int distanceRight = Integer.MAX_VALUE;
            int distanceLeft = Integer.MAX_VALUE;
            Entry<Integer, ArticleDownloadFutureTask> nearestRight = null;
            Entry<Integer, ArticleDownloadFutureTask> nearestLeft = null;
            boolean doneSearchingRight = right == null ? true : false;
            boolean doneSearchingLeft = left == null ? true : false;
            // Each side is marked done after its first entry, so the loop body runs once. Only
            // ARTICLE tasks are handled; any other task type throws IllegalStateException.
            while (!doneSearchingRight || !doneSearchingLeft) {
                DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "doneSearchingRight:%b, nearestRight:%s, right:%s, doneSearchingLeft:%b, nearestLeft:%s, left:%s",
                        doneSearchingRight, nearestRight, right, doneSearchingLeft, nearestLeft, left
                        );
                if (!doneSearchingRight) {
                    switch (right.getValue().request.type) {
                        case ARTICLE:
                            final int articleDistance = Math.abs(right.getKey() - articleFocusIndex);
                            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD,
                                    "Right type was an article download. articleDistance:%d", articleDistance
                                    );
                            if (articleDistance <= distanceRight) {
                                distanceRight = articleDistance;
                                nearestRight = right;
                            }
                            doneSearchingRight = true;
                            break;
                        default:
                            throw new IllegalStateException("Unhandled task type: " + right.getValue().request.type);
                    }
                }
                if (!doneSearchingLeft) {
                    switch (left.getValue().request.type) {
                        case ARTICLE:
                            final int articleDistance = Math.abs(left.getKey() - articleFocusIndex);
                            DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD,
                                    "Left type was an article download. articleDistance:%d", articleDistance
                                    );
                            if (articleDistance <= distanceLeft) {
                                distanceLeft = articleDistance;
                                nearestLeft = left;
                            }
                            doneSearchingLeft = true;
                            break;
                        default:
                            throw new IllegalStateException("Unhandled task type: " + left.getValue().request.type);
                    }
                }
            }

            // Example: focus 5 with keys 3 and 6 gives start entry 6, right distance 1 and left
            // distance 2, so 6 wins. With keys 4 and 6, both distances are 1 and both types are
            // ARTICLE, so the ordinals match and the right entry, 6, is returned.
            if ((nearestRight != null && nearestLeft != null)) {
                if (distanceRight == distanceLeft) {
                    return nearestRight.getValue().request.type.ordinal() > nearestLeft.getValue().request.type.ordinal() ? nearestLeft
                           : nearestRight;
                } else {
                    return distanceRight < distanceLeft ? nearestRight : nearestLeft;
                }
            } else if (nearestRight == null) {
                if (nearestLeft == null) {
                    throw new IllegalStateException(
                            "If we have a starting entry, we should always have a task to return. Otherwise, the download operation tree should be empty."
                    );
                } else {
                    return nearestLeft;
                }
            } else {
                return nearestRight;
            }
        } else {
            return null;
        }
    }

    /**
     * Picks the tree entry closest to index from its ceiling and floor. It prefers the ceiling on
     * a tie, and when index is itself a key both are the same entry. For index 5 and keys 2 and 7,
     * diff is 2 - 3 = -1, so 7 is chosen; with keys 3 and 7, diff is 0, so 7 again. Returns null
     * only for an empty tree.
     */
    private Entry<Integer, ArticleDownloadFutureTask> getHighestPriorityEntry(final TreeMap<Integer, ArticleDownloadFutureTask> tree,
            final int index) {
        final Entry<Integer, ArticleDownloadFutureTask> ceiling = tree.ceilingEntry(index);
        final Entry<Integer, ArticleDownloadFutureTask> floor = tree.floorEntry(index);
        final Entry<Integer, ArticleDownloadFutureTask> selected;
        if (ceiling == null || floor == null) {
            if (ceiling != null) {
                selected = ceiling;
            } else if (floor != null) {
                selected = floor;
            } else {
                selected = null;
            }
        } else {
            final int diff = Math.abs(ceiling.getKey() - index) - Math.abs(floor.getKey() - index);
            selected = diff <= 0 ? ceiling : floor;
        }
        return selected;
    }

    /**
     * Returns the pending operation for the element if there is one; otherwise it builds a new
     * operation, registers it, schedules it and posts reprioritization. A negative viewable index
     * is rejected with IllegalArgumentException before anything is created.
     */
    public Operation requestArticleDownload(
            final Collection collection,
            final CollectionElement collectionElement,
            final Article article,
            final int viewableIndex,
            final boolean checkForUpdate) {
        if (viewableIndex < 0) {
            throw new IllegalArgumentException("Viewable index was " + viewableIndex + " for article " + article.getName());
        }

        // A repeat request for an element that is still pending returns here without creating an
        // operation.
        Operation operation = getPendingOperation(collectionElement);
        if (operation == null) {
            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Requested download and parse for index: %d, article: %s",
                    viewableIndex, article.getId());
            final Operation<OperationProgress> downloadOperation;
            // checkForUpdate selects the update-and-download operation list over the plain
            // download-and-parse bucket.
            if (checkForUpdate) {
                downloadOperation = _operationFactory.createArticleUpdateAndDownloadOperationList(collection, collectionElement, article,
                        false);
            } else {
                downloadOperation = _operationFactory.createArticleDownloadAndParseOperationBucket(article, collectionElement, false);
            }
            final ArticleDownloadRequest request = new ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType.ARTICLE,
                                               collectionElement, article, viewableIndex, downloadOperation);
            final ArticleDownloadFutureTask task = ArticleDownloadFutureTask.create(request);
            final Signal.Handler<Operation<OperationProgress>> stateChangedHandler = new Signal.Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(final Operation<OperationProgress> data) {
                    // Terminal states clear the element from the pending map and its task from the
                    // tree. The tree removal uses request.viewableIndex, which
                    // updateDownloadPriority() may have changed since the request.
                    switch (data.getState()) {
                        case COMPLETED:
                        case FAILED:
                        case CANCELLED:
                            synchronized (CollectionDownloadManager.this) {
                                _pendingArticleTasks.remove(collectionElement);
                                _operationTree.remove(request.viewableIndex);
                                updateHasPendingDownloads();
                            }
                            break;
                        // _reprioritizeRunnable pauses running operations when a nearer task
                        // outranks them. Here the future task is cancelled and the result of
                        // clone() is scheduled again, so it goes back into the tree and is handed
                        // out by distance like any queued task.
                        case PAUSED:
                            DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Download operation was paused for article:%s", article.getId());
                            task.cancel(true);
                            _downloadScheduler.schedule(task.clone());
                            break;
                        default:
                            break;
                    }
                }
            };
            request.setStateChangedHandler(stateChangedHandler);
            // Registered before the task appears in the pending map or the scheduler, so no state
            // change is missed once it can run.
            downloadOperation.getStateChangeSignal().add(stateChangedHandler);
            synchronized (CollectionDownloadManager.this) {
                // check pending operations again inside the lock in case of a duplicate request.
                final Operation existingOperation = getPendingOperation(collectionElement);
                // The handler is removed before cancelling because its CANCELLED cleanup would
                // otherwise remove the pending entry for this same element, which belongs to the
                // existing operation.
                if (existingOperation != null) {
                    // respect the existing pending operation and cancel the one we created.
                    downloadOperation.getStateChangeSignal().remove(stateChangedHandler);
                    downloadOperation.cancel();
                    return existingOperation;
                }
                _pendingArticleTasks.put(collectionElement, task);
                updateHasPendingDownloads();
            }
            _downloadScheduler.schedule(task);
            // Posting reprioritization lets a newly requested, nearer article preempt a download
            // that is already running.
            _threadUtils.postOnUiThread(_reprioritizeRunnable, 400L,
                    true );
            // request.operation is the downloadOperation built above.
            operation = request.operation;
        }
        return operation;
    }

    /**
     * Read under this object's lock so it agrees with the duplicate check and the cleanup in the
     * state handler; null means the element has no pending download.
     */
    private Operation<OperationProgress> getPendingOperation(final CollectionElement collectionElement) {
        synchronized (this) {
            return _pendingArticleTasks.containsKey(collectionElement) ? _pendingArticleTasks.get(collectionElement).request.operation
                   : null;
        }
    }

    /**
     * Only marks the element's pending ARTICLE task for cancellation. Nothing is cancelled until
     * _reprioritizeRunnable runs with immediate reprioritization allowed, and an element with no
     * pending task is ignored.
     */
    public synchronized void cancelDownloadRequest(final CollectionElement collectionElement) {
        final ArticleDownloadFutureTask task = _pendingArticleTasks.get(collectionElement);
        if (task != null && task.request.type == ArticleDownloadFutureTask.DownloadTaskType.ARTICLE) {
            _operationTasksToCancel.put(collectionElement, _pendingArticleTasks.get(collectionElement));
        }
    }

    /**
     * Posted after focus changes and new requests. It pauses the scheduler and cancels the marked
     * tasks. If the nearest queued task outranks any running one, it detaches all running tasks
     * and pauses their operations, and the PAUSED branch of each state handler then reschedules
     * them. The scheduler resumes only when no blocker is active.
     */
    private final Runnable _reprioritizeRunnable = new Runnable() {
        @Override
        public void run() {
            if (_allowImmediateReprioritization) {
                _downloadScheduler.pause();

                synchronized (CollectionDownloadManager.this) {
                    for (final ArticleDownloadFutureTask task : _operationTasksToCancel.values()) {
                        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article operation list task after dwell %s", task.request.article);
                        task.request.operation.cancel();
                        // remove it from the tree since its operation was just cancelled.
                        _operationTree.remove(task.request.viewableIndex);
                    }
                    _operationTasksToCancel.clear();
                }

                final Set<ArticleDownloadFutureTask> runningTasks = _downloadScheduler.getRunningTasks();
                final Entry<Integer, ArticleDownloadFutureTask> highestPriorityEntry = getHighestPriorityEntry();
                final ArticleDownloadFutureTask highestPriorityTask = highestPriorityEntry == null ? null : highestPriorityEntry.getValue();

                // Nothing is preempted when the tree is empty or no task is running.
                if (highestPriorityTask != null && !runningTasks.isEmpty()) {
                    if (isTaskHigherPriority(highestPriorityTask, runningTasks)) {
                        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
                                "Clearing download task queue so we can reprioritize. We will pause the currently running operation.");
                        // Running tasks are cleared from the scheduler before their operations are
                        // paused.
                        _downloadScheduler.clearRunningTasks();
                        for (final ArticleDownloadFutureTask task : runningTasks) {
                            task.request.operation.pause();
                        }
                    } else {
                        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD,
                                "Not reprioritizing download operations. Highest priority task did not change."
                                );
                    }
                } else {
                    DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD,
                            "Not reprioritizing download operations. Nothing to reprioritize.");
                }

                synchronized (_downloadBlockers) {
                    if (_downloadBlockers.isEmpty()) {
                        _downloadScheduler.resume();
                    }
                }
            }
        }
    };
}
