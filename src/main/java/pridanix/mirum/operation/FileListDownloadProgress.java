package pridanix.mirum.operation;

/**
 * Download progress in bytes: the bytes received so far against the bytes expected. Both grow as
 * downloads report in; the values are updated from several download threads.
 */
public class FileListDownloadProgress implements OperationProgress {

    private volatile long _currentProgress = 0;
    private volatile long _maxProgress;

    public FileListDownloadProgress(long maxProgress) {
        _maxProgress = maxProgress;
    }

    @Override
    public long getCurrentProgress() {
        return _currentProgress;
    }

    @Override
    public long getMaxProgress() {
        return _maxProgress;
    }

    /**
     * Like the other progress types this is a fraction: 250 of 1000 bytes gives 0.25. Nothing
     * expected yet gives 0.
     */
    @Override
    public double getProgressPercent() {
        long max = _maxProgress;
        return max <= 0 ? 0 : Math.min(1.0, (double) _currentProgress / max);
    }

    /**
     * @param bytes bytes received since the last call
     */
    public synchronized void addCurrentProgress(long bytes) {
        _currentProgress += bytes;
    }

    /**
     * @param bytes bytes newly expected, for example for a download that was added
     */
    public synchronized void addMaxProgress(long bytes) {
        _maxProgress += bytes;
    }
}
