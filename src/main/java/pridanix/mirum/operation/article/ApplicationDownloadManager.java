package pridanix.mirum.operation.article;

import pridanix.mirum.collectionview.pinning.PinManager;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.operation.prefetch.PrefetchManager;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.concurrent.CalledFromWrongThreadException;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.view.View;

import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manages downloads within a DPS application. The downloads are ordered so that
 * everything considered within the "caching window" is downloaded first. The remaining
 * pins and prefetched files are saved for when there are no "caching window" files to be downloaded.
 */
@Singleton
public class ApplicationDownloadManager {
    private final ThreadUtils _threadUtils;
    private final PinManager _pinManager;
    private final PrefetchManager _prefetchManager;

    // a stack of fragment level download managers (one per active fragment) that control pinned and prefetched downloads.
    // A stack is used instead of a set because managers are paused and resumed based on the state of the fragment
    // that spawns them.
    private final Stack<AbstractEntityDownloadManager> _fragmentDownloadManagers = new Stack<AbstractEntityDownloadManager>();

    // whether there are any remaining downloads will change as files are downloaded, so we must listen.
    private boolean _cachingWindowHasPendingDownloads = false;

    // while glide views are pending, prefetches are held off so that they load up quickly.
    private final Set<View> _pendingGlideViews = new HashSet<View>();

    /**
     * Construction only stores the collaborators. No blocker or pause is applied until the first
     * manager is added or a glide view is registered.
     */
    @Inject
    public ApplicationDownloadManager(final ThreadUtils threadUtils,
                                      final PinManager pinManager,
                                      final PrefetchManager prefetchManager) {
        _threadUtils = threadUtils;
        _pinManager = pinManager;
        _prefetchManager = prefetchManager;
    }

    /**
     * Adds a fragment level download manager to the stack.
     *
     * @param manager A download manager for the fragment.
     */
    public void addFragmentDownloadManager(final AbstractEntityDownloadManager manager) {
        // ensure no threads are corrupting the stack structure
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must add fragment download managers on the main thread. Not thread safe.");
        }

        // Only the top manager is left unblocked and listened to. The one it covers is blocked
        // with this manager as the key, and its signal is detached so it cannot change the
        // caching-window state.
        if (!_fragmentDownloadManagers.empty()) {
            // give priority of all downloads to the fragment on top of the stack
            final AbstractEntityDownloadManager downloadManager = _fragmentDownloadManagers.peek();
            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Pausing fragment level download manager for entity %s", downloadManager.getEntity().getId());
            downloadManager.addDownloadBlocker(this, true);
            downloadManager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
        }

        DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Adding fragment level download manager for entity %s", manager.getEntity().getId());
        // The handler is attached after the push. It is then fed the new top's current state, so
        // pins and prefetches are paused or resumed at once rather than on the next dispatch.
        _fragmentDownloadManagers.push(manager);
        manager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
        _cachingWindowHasDownloadsHandler.onDispatch(manager.hasPendingDownloads());
    }

    /**
     * Removes a fragment level download manager from the stack.
     *
     * @param manager A fragment download manager.
     */
    public void removeFragmentDownloadManager(final AbstractEntityDownloadManager manager) {
        // ensure no threads are corrupting the stack structure
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must remove fragment download managers on the main thread. Not thread safe.");
        }

        // A removal with an empty stack is logged as an error and changes nothing.
        if (_fragmentDownloadManagers.empty()) {
            DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager when there are none to remove.");
        } else if (_fragmentDownloadManagers.peek() == manager) {
            // remove from the top of the stack and resume downloads of the next fragment down.
            _fragmentDownloadManagers.pop();
            manager.getHasDownloadsSignal().remove(_cachingWindowHasDownloadsHandler);
            DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Removing fragment level download manager for entity %s", manager.getEntity().getId());

            // The uncovered manager is listened to and its state applied before its blocker is
            // lifted. Dispatches caused by its resumed downloads are therefore seen.
            if (!_fragmentDownloadManagers.empty()) {
                final AbstractEntityDownloadManager nextDownloadManager = _fragmentDownloadManagers.peek();
                nextDownloadManager.getHasDownloadsSignal().add(_cachingWindowHasDownloadsHandler);
                _cachingWindowHasDownloadsHandler.onDispatch(nextDownloadManager.hasPendingDownloads());
                DpsLog.d(DpsLogCategory.ENTITY_DOWNLOAD, "Resuming fragment level download manager for entity %s", nextDownloadManager.getEntity().getId());
                nextDownloadManager.removeDownloadBlocker(this);
            } else {
                _cachingWindowHasDownloadsHandler.onDispatch(false);
            }
        } else {
            // remove the manager if it exists, but log a warning if we try to remove a manager for a fragment that has been covered.
            if (_fragmentDownloadManagers.remove(manager)) {
                DpsLog.w(DpsLogCategory.ENTITY_DOWNLOAD, "Removed a download manager that was not at the top of the download manager stack.");
            } else {
                DpsLog.e(DpsLogCategory.ENTITY_DOWNLOAD, new IllegalStateException(), "Attempted to remove a download manager that was not in the download manager stack.");
            }
        }
    }

    /**
     * Prioritize loading up and rendering a newly encountered glide view.
     *
     * @param view The glide view we want to prioritize.
     */
    public void registerPendingGlideView(final View view) {
        synchronized (_pendingGlideViews) {
            // A duplicate view makes add return false, so the blocker is registered only when the
            // set goes from empty to one view.
            if (_pendingGlideViews.add(view)) {
                if (_pendingGlideViews.size() == 1) {
                    // the moment we have a single view lets stop the prefetch.
                    _prefetchManager.registerPrefetchBlocker(this);
                }
            }
        }
    }

    /**
     * Unregister a glide view. Once the visual representation is loaded then we stop
     * prioritizing the view again.
     *
     * @param view The glide view to unset from priority.
     */
    public void unregisterPendingGlideView(final View view) {
        synchronized (_pendingGlideViews) {
            // Removing a view that was never registered does nothing. The blocker is lifted only
            // when the last view leaves.
            if (_pendingGlideViews.remove(view)) {
                if (_pendingGlideViews.isEmpty()) {
                    // the last glide view has finished loading, lets give some bandwidth to prefetches again.
                    _prefetchManager.unregisterPrefetchBlocker(this);
                }
            }
        }
    }

    /**
     * Handler to listen to state change of the caching window.
     */
    private final Signal.Handler<Boolean> _cachingWindowHasDownloadsHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean hasPendingDownloads) {
            synchronized (this) {
                // Only a change of state acts, which keeps each register paired with one
                // unregister and each pause with one resume. A null value throws
                // NullPointerException on unboxing.
                if (_cachingWindowHasPendingDownloads != hasPendingDownloads) {
                    _cachingWindowHasPendingDownloads = hasPendingDownloads;
                    DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Caching window has pending article downloads: %b", _cachingWindowHasPendingDownloads);

                    if (_cachingWindowHasPendingDownloads) {
                        // The handler is its own blocker key, distinct from the manager key used
                        // for glide views. Each source of blocking is lifted without clearing the
                        // other.
                        _prefetchManager.registerPrefetchBlocker(_cachingWindowHasDownloadsHandler);
                        _pinManager.pauseDownloads();
                    } else {
                        _prefetchManager.unregisterPrefetchBlocker(_cachingWindowHasDownloadsHandler);
                        _pinManager.resumeDownloads();
                    }
                }
            }
        }
    };

}
