/*
 * Base for managers that handle the download of content related to one entity. It tracks whether
 * downloads are pending and announces changes through a Boolean signal created at construction.
 * Subclasses supply the entity and manage download blockers keyed by an owner object.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.model.Entity;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;

/**
 * Abstracts the entity download manager that will handle downloading of related Entity content
 */
public abstract class AbstractEntityDownloadManager {
    private boolean _hasPendingDownloads = false;
    private final SignalFactory.SignalImpl<Boolean> _hasDownloadsSignal;

    abstract Entity getEntity();
    abstract void addDownloadBlocker(Object owner, boolean blocksDownload);
    abstract void removeDownloadBlocker(Object owner);

    protected AbstractEntityDownloadManager(final SignalFactory signalFactory) {
        _hasDownloadsSignal = signalFactory.createSignal();
    }

    public Signal<Boolean> getHasDownloadsSignal() {
        return _hasDownloadsSignal;
    }

    protected synchronized void setHasPendingDownloads(final boolean value) {
        // The signal fires only when the value actually changes, starting from false. The check,
        // the assignment and the dispatch all run under the instance lock, so two concurrent calls
        // cannot both dispatch the same transition.
        if(_hasPendingDownloads != value) {
            _hasPendingDownloads = value;
            _hasDownloadsSignal.dispatch(_hasPendingDownloads);
        }
    }

    /**
     * Synchronized on the same lock as the setter, so readers see the latest value that was set.
     */
    synchronized boolean hasPendingDownloads() {
        return _hasPendingDownloads;
    }
}
