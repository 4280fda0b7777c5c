package pridanix.mirum.operation.purge;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.Purgeable;
import pridanix.mirum.model.SharedResource;
import pridanix.mirum.model.joins.ArticleSharedResource;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.OperationState;
import pridanix.mirum.utils.FileUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps the downloaded content of articles, shared resources and pinned collections within a
 * storage budget. It knows the purgeables whose files were written or looked at in this session,
 * with their size on disk. When they take more than their share of the storage, the least
 * recently accessed ones that nobody blocks are purged, one purge operation at a time, until the
 * content fits again.
 *
 * Purge blockers keep a purgeable's files: viewers and parses register temporary blockers, pins
 * register pinned ones. An article's blockers also protect the shared resources it links to.
 * While a purge operation blocker is registered, no new purge operation starts.
 */
@Singleton
public class PurgeManager {

    /**
     * The content may use at most this share of the space it can have: its own size plus the free
     * space left on the storage.
     */
    private static final double MAX_CONTENT_SHARE = 0.5;

    private static class Entry {
        /**
         * The instance seen last for this id.
         */
        Purgeable purgeable;
        final Set<Object> blockers = new HashSet<>();
        final Set<Object> pinBlockers = new HashSet<>();
        /**
         * Bytes on disk, or -1 while not measured.
         */
        long size = -1;

        Entry(Purgeable purgeable) {
            this.purgeable = purgeable;
        }

        boolean isBlocked() {
            return !blockers.isEmpty() || !pinBlockers.isEmpty();
        }
    }

    @Inject
    OperationFactory _operationFactory;
    @Inject
    FileUtils _fileUtils;
    @Inject
    BackgroundExecutor _executor;

    private final Map<String, Entry> _entries = new HashMap<>();
    private final Set<Object> _purgeOperationBlockers = new HashSet<>();
    private boolean _isPurging = false;
    private boolean _purgeRequested = false;

    private final Runnable _purgeRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                purge();
            } finally {
                boolean again;
                synchronized (PurgeManager.this) {
                    _isPurging = false;
                    again = _purgeRequested;
                    _purgeRequested = false;
                }
                if (again) {
                    purgeIfNeeded();
                }
            }
        }
    };

    @Inject
    public PurgeManager() {
    }

    /**
     * Keeps the purgeable's files until the blocker is unregistered.
     *
     * @param isPinned true for a pin's blocker, false for a temporary one (viewer, parse, download)
     */
    public void registerPurgeBlocker(Purgeable purgeable, Object blocker, boolean isPinned) {
        synchronized (this) {
            Entry entry = getEntry(purgeable);
            (isPinned ? entry.pinBlockers : entry.blockers).add(blocker);
        }
        if (purgeable instanceof Article) {
            updateSharedResourcePurgeBlockers((Article) purgeable, isPinned);
        }
    }

    /**
     * Removes a blocker registered with {@link #registerPurgeBlocker}.
     *
     * @param updateAccessedTime true to record now as the purgeable's last access, for example when
     *                           a viewer lets go of it
     */
    public void unregisterPurgeBlocker(Purgeable purgeable, Object blocker, boolean isPinned, boolean updateAccessedTime) {
        synchronized (this) {
            Entry entry = getEntry(purgeable);
            (isPinned ? entry.pinBlockers : entry.blockers).remove(blocker);
        }
        if (purgeable instanceof Article) {
            updateSharedResourcePurgeBlockers((Article) purgeable, isPinned);
        }
        if (updateAccessedTime) {
            startOperation(_operationFactory.createUpdateAccessedTimeOperation(purgeable, System.currentTimeMillis()));
        }
        purgeIfNeeded();
    }

    /**
     * Lets the article's shared resources carry its blockers of the given kind: each shared
     * resource linked to the article is blocked by the article while the article is blocked, and
     * released otherwise. Called again when the article's links change.
     */
    public void updateSharedResourcePurgeBlockers(Article article, boolean isPinned) {
        List<ArticleSharedResource> links = article.getArticleSharedResources();
        if (links == null) {
            return;
        }
        // Loading the shared resources may read the database, so it happens outside the lock.
        List<SharedResource> sharedResources = new ArrayList<>();
        for (ArticleSharedResource link : links) {
            SharedResource sharedResource = link.getSharedResource();
            if (sharedResource != null) {
                sharedResources.add(sharedResource);
            }
        }
        synchronized (this) {
            Entry articleEntry = getEntry(article);
            boolean blocked = !(isPinned ? articleEntry.pinBlockers : articleEntry.blockers).isEmpty();
            for (SharedResource sharedResource : sharedResources) {
                Entry entry = getEntry(sharedResource);
                Set<Object> blockers = isPinned ? entry.pinBlockers : entry.blockers;
                if (blocked) {
                    blockers.add(article);
                } else {
                    blockers.remove(article);
                }
            }
        }
    }

    /**
     * Measures the purgeable's files again, for example after files were added, and purges if the
     * content no longer fits.
     */
    public void updatePurgeableSize(Purgeable purgeable) {
        long size = measure(purgeable);
        synchronized (this) {
            getEntry(purgeable).size = size;
        }
        purgeIfNeeded();
    }

    /**
     * No purge operation starts while at least one such blocker is registered.
     */
    public synchronized void addPurgeOperationBlocker(Object blocker) {
        _purgeOperationBlockers.add(blocker);
    }

    public void removePurgeOperationBlocker(Object blocker) {
        synchronized (this) {
            _purgeOperationBlockers.remove(blocker);
        }
        purgeIfNeeded();
    }

    private Entry getEntry(Purgeable purgeable) {
        Entry entry = _entries.get(purgeable.getId());
        if (entry == null) {
            entry = new Entry(purgeable);
            _entries.put(purgeable.getId(), entry);
        }
        entry.purgeable = purgeable;
        return entry;
    }

    private void purgeIfNeeded() {
        synchronized (this) {
            if (_isPurging) {
                _purgeRequested = true;
                return;
            }
            if (!_purgeOperationBlockers.isEmpty()) {
                return;
            }
            _isPurging = true;
        }
        _executor.execute(_purgeRunnable);
    }

    /**
     * Runs on the executor: purges the least recently accessed unblocked purgeables until the
     * content fits the budget.
     */
    private void purge() {
        List<Entry> candidates;
        synchronized (this) {
            candidates = new ArrayList<>(_entries.values());
        }
        long used = 0;
        for (Entry entry : candidates) {
            if (entry.size < 0) {
                long size = measure(entry.purgeable);
                synchronized (this) {
                    entry.size = size;
                }
            }
            used += entry.size;
        }
        final long budget = (long) ((used + _fileUtils.getAvailableSpaceOnSdCard()) * MAX_CONTENT_SHARE);
        if (used <= budget) {
            return;
        }
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Content uses %d bytes, budget is %d bytes", used, budget);

        for (Purgeable purgeable : getPurgeOrder()) {
            if (used <= budget) {
                break;
            }
            final Entry entry;
            synchronized (this) {
                if (!_purgeOperationBlockers.isEmpty()) {
                    return;
                }
                entry = _entries.get(purgeable.getId());
                if (entry.isBlocked() || entry.size <= 0) {
                    continue;
                }
            }
            AbstractPurgeOperation operation = _operationFactory.createPurgeOperation(entry.purgeable);
            if (!startOperation(operation)) {
                continue;
            }
            try {
                operation.waitForCompletion();
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.FILE_PURGE, e, "Interrupted while purging %s", entry.purgeable.getId());
                return;
            }
            if (operation.getState() == OperationState.COMPLETED) {
                used -= operation.getBytesPurged();
                synchronized (this) {
                    entry.size = Math.max(0, entry.size - operation.getBytesPurged());
                }
            }
        }
    }

    /**
     * The purgeables that may be purged now, least recently accessed first: those that no viewer,
     * parse or pin blocks.
     */
    synchronized List<Purgeable> getPurgeOrder() {
        List<Entry> entries = new ArrayList<>();
        for (Entry entry : _entries.values()) {
            if (!entry.isBlocked()) {
                entries.add(entry);
            }
        }
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return Long.compare(a.purgeable.getLastAccessedTime(), b.purgeable.getLastAccessedTime());
            }
        });
        List<Purgeable> order = new ArrayList<>();
        for (Entry entry : entries) {
            order.add(entry.purgeable);
        }
        return order;
    }

    private boolean startOperation(Operation<?> operation) {
        try {
            operation.start();
            return true;
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.FILE_PURGE, e, "Unexpected DoubleStartException");
            return false;
        }
    }

    /**
     * @return the bytes under the purgeable's root folder
     */
    private static long measure(Purgeable purgeable) {
        File root = null;
        if (purgeable instanceof Article) {
            root = ((Article) purgeable).getRoot();
        } else if (purgeable instanceof SharedResource) {
            root = ((SharedResource) purgeable).getRoot();
        } else if (purgeable instanceof FilteredCollection) {
            root = ((FilteredCollection) purgeable).getRoot();
        }
        return root == null ? 0 : sizeOf(root);
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
