package pridanix.mirum.operation;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.signal.Signal;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * An Operation that runs all of its items at the same time, unlike the sequential
 * {@link OperationList}. Every item that needs to run is submitted with the bucket's
 * {@link FileListDownloadOperation.DownloadTaskProgressListener}, which sums the bytes of all
 * downloads below the bucket into the bucket's progress. The bucket waits for all children; it
 * fails with the first child failure, once every child has ended.
 */
public abstract class OperationBucket extends Operation<OperationProgress> {

    /**
     * One operation of the bucket.
     */
    public abstract class OperationBucketItem {
        /**
         * @return false to skip the item
         */
        public abstract boolean needsToPerformOperation();

        /**
         * Creates and starts the item's operation.
         *
         * @param listener the bucket's listener for download byte counts
         */
        public abstract Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception;
    }

    private final List<Operation> _children = new ArrayList<>();
    private FileListDownloadProgress _downloadProgress;

    /**
     * Wakes doWork whenever a child changes state.
     */
    private final Signal.Handler<Operation> _childStateHandler = new Signal.Handler<Operation>() {
        @Override
        public void onDispatch(Operation child) {
            synchronized (_children) {
                _children.notifyAll();
            }
        }
    };

    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener = new FileListDownloadOperation.DownloadTaskProgressListener() {
        @Override
        public void onExpectedBytesAdded(long bytes) {
            downloadProgress().addMaxProgress(bytes);
            updateProgress(_downloadProgress);
        }

        @Override
        public void onBytesDownloaded(long bytes) {
            downloadProgress().addCurrentProgress(bytes);
            updateProgress(_downloadProgress);
        }
    };

    public OperationBucket() {
        super(false);
        _isPausable = true;
        _isCancelable = true;
    }

    /**
     * @return the items of the bucket
     */
    protected abstract OperationBucketItem[] getItems();

    /**
     * @return the progress the byte counts start from, or null to start from nothing
     */
    protected abstract FileListDownloadProgress getInitialDownloadProgress();

    /**
     * Called when every child completed.
     */
    protected abstract void onOperationSuccess();

    /**
     * Called when a child failed, before the bucket fails.
     */
    protected abstract void onOperationFailure();

    private synchronized FileListDownloadProgress downloadProgress() {
        if (_downloadProgress == null) {
            FileListDownloadProgress initial = getInitialDownloadProgress();
            _downloadProgress = initial != null ? initial : new FileListDownloadProgress(0);
        }
        return _downloadProgress;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void doWork() throws Throwable {
        try {
        for (OperationBucketItem item : getItems()) {
            if (item != null && item.needsToPerformOperation()) {
                checkForInterruption();
                Operation child = item.submitOperation(_progressListener);
                if (child == null) {
                    continue;
                }
                child.getStateChangeSignal().add(_childStateHandler);
                synchronized (_children) {
                    _children.add(child);
                }
                // A cancel or pause that came in while the child was being submitted reaches it
                // here.
                if (getState() == OperationState.CANCELLED) {
                    child.cancel();
                } else if (getState() == OperationState.PAUSED) {
                    child.pause();
                }
            }
        }
        } catch (Throwable t) {
            for (Operation child : children()) {
                child.getStateChangeSignal().remove(_childStateHandler);
                child.cancel();
                child.waitForCompletion();
            }
            throw t;
        }

        Operation failed = null;
        boolean cancelled = false;
        synchronized (_children) {
            for (Operation child : _children) {
                while (!child.isDone()) {
                    _children.wait();
                }
                if (child.getState() == OperationState.FAILED && failed == null) {
                    failed = child;
                }
                cancelled |= child.getState() == OperationState.CANCELLED;
            }
        }
        for (Operation child : children()) {
            child.getStateChangeSignal().remove(_childStateHandler);
            child.waitForCompletion();
        }

        if (failed != null) {
            DpsLog.e(DpsLogCategory.OPERATIONS, "Operation failed %s", failed.getClass().getSimpleName());
            onOperationFailure();
            if (failed.getThrowable() != null) {
                throw failed.getThrowable();
            }
            setState(OperationState.FAILED);
            return;
        }
        checkForInterruption();
        if (cancelled) {
            throw new CancellationException("A child of the bucket was cancelled");
        }
        onOperationSuccess();
    }

    @Override
    public boolean cancel() {
        if (!super.cancel()) {
            return false;
        }
        for (Operation child : children()) {
            child.cancel();
        }
        synchronized (_children) {
            _children.notifyAll();
        }
        return true;
    }

    @Override
    public boolean pause() {
        if (!super.pause()) {
            return false;
        }
        for (Operation child : children()) {
            child.pause();
        }
        return true;
    }

    @Override
    public boolean resume() {
        if (!super.resume()) {
            return false;
        }
        for (Operation child : children()) {
            child.resume();
        }
        return true;
    }

    private List<Operation> children() {
        synchronized (_children) {
            return new ArrayList<>(_children);
        }
    }
}
