package pridanix.mirum.operation;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.downloadmanager.DpsDownloadManager;
import pridanix.mirum.downloadmanager.DpsDownloadRunnable;
import pridanix.mirum.downloadmanager.DpsDownloadTask;
import pridanix.mirum.downloadmanager.DpsDownloadTaskStatus;
import pridanix.mirum.downloadmanager.IDpsDownloadTaskResponse;
import pridanix.mirum.model.Purgeable;
import pridanix.mirum.operation.purge.PurgeManager;
import pridanix.mirum.utils.ExceptionUtils;
import pridanix.mirum.utils.NameValuePair;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.CalledFromWrongThreadException;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * Downloads a list of files through the {@link DpsDownloadManager}. Subclasses queue the files in
 * {@link #startDownloads()}; doWork then waits until every download has ended. Each file goes to
 * the temp root first and is moved under the destination root when it is complete (and matches
 * its md5). The first failed download cancels the others and fails the operation. While the
 * downloads run, the purgeable is protected from purging, and its size is updated afterwards.
 *
 * Progress is counted in bytes: the subclass tells the expected total through
 * {@link #getOperationProgress(HashMap)}, and the bytes received are added as the downloads
 * report them, to this operation's progress and to the {@link DownloadTaskProgressListener}.
 */
public abstract class FileListDownloadOperation extends Operation<OperationProgress> {

    /**
     * Receives the byte counts of the downloads of one or more operations, for example to sum
     * them up for a parent operation.
     */
    public interface DownloadTaskProgressListener {
        /**
         * @param bytes bytes an operation now expects to download
         */
        void onExpectedBytesAdded(long bytes);

        /**
         * @param bytes bytes received since the last call
         */
        void onBytesDownloaded(long bytes);
    }

    @Inject
    PurgeManager _purgeManager;
    @Inject
    ExceptionUtils _exceptionUtils;

    protected final SettingsService _settingsService;
    protected final DpsDownloadManager _downloadManager;
    /**
     * The source of every download this operation started.
     */
    protected final Map<DpsDownloadTask, String> _taskToSourceMap = new ConcurrentHashMap<>();

    private final File _tempRoot;
    private final File _destRoot;
    private final DownloadTaskProgressListener _progressListener;
    private final ThreadUtils _threadUtils;
    private final BackgroundExecutor _backgroundExecutor;

    private final Object _downloadLock = new Object();
    /**
     * Every download started by this run, by destination file. It is passed to
     * getOperationProgress.
     */
    private final HashMap<File, DpsDownloadTask> _startedDownloads = new HashMap<>();
    private final List<DpsDownloadTask> _runningDownloads = new ArrayList<>();
    private final Map<DpsDownloadTask, Long> _bytesPerTask = new HashMap<>();
    private Throwable _downloadFailure = null;
    private FileListDownloadProgress _downloadProgress = null;
    /**
     * Bytes received before the progress object existed.
     */
    private long _unreportedBytes = 0;

    private final IDpsDownloadTaskResponse _taskResponse = new IDpsDownloadTaskResponse() {
        @Override
        public void onTaskStarted(DpsDownloadTask task) {
            DpsLog.v(DpsLogCategory.DOWNLOAD, "Download started: %s", task.getDownloadToFile());
        }

        @Override
        public void onTaskProgress(DpsDownloadTask task, long totalDownloaded, long totalExpected) {
            onDownloadProgress(task, totalDownloaded);
        }

        @Override
        public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus taskStatus, Throwable exception) {
            onDownloadDone(task, taskStatus, exception);
        }
    };

    /**
     * @param isStateChanging  see {@link Operation#Operation(boolean)}
     * @param tempRoot         the folder downloads are written to until complete
     * @param destRoot         the folder the sources are stored under
     * @param progressListener receives the byte counts, may be null
     * @param executor         the executor {@link #start()} runs this operation on; null uses the
     *                         default background executor
     * @throws IOException if the temp root cannot be created
     */
    protected FileListDownloadOperation(boolean isStateChanging,
                                        File tempRoot,
                                        File destRoot,
                                        DownloadTaskProgressListener progressListener,
                                        DpsDownloadManager downloadManager,
                                        ThreadUtils threadUtils,
                                        BackgroundExecutor executor,
                                        SettingsService settingsService) throws IOException {
        super(isStateChanging);
        _isPausable = true;
        _isCancelable = true;
        // Another operation may create the same folder meanwhile.
        if (tempRoot != null && !tempRoot.mkdirs() && !tempRoot.isDirectory()) {
            throw new IOException("Cannot create the download folder " + tempRoot);
        }
        _tempRoot = tempRoot;
        _destRoot = destRoot;
        _progressListener = progressListener;
        _downloadManager = downloadManager;
        _threadUtils = threadUtils;
        _backgroundExecutor = executor;
        _settingsService = settingsService;
    }

    /**
     * @return the purgeable the files belong to
     */
    protected abstract Purgeable getPurgeable();

    /**
     * Queues the downloads through the prepareAndStartDownload methods.
     */
    protected abstract void startDownloads() throws Exception;

    /**
     * @return false to skip the given source
     */
    protected abstract boolean shouldDownload(String source);

    /**
     * @param pendingDownloads the downloads started, by destination file
     * @return the progress with the expected total, or null to report no progress
     */
    protected abstract OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads);

    /**
     * Called at the end of doWork when every download succeeded.
     */
    protected abstract void onOperationSuccess() throws Throwable;

    /**
     * Called when a download failed, before the operation fails.
     */
    protected abstract void onOperationFailure();

    /**
     * Called on the download thread when one download succeeded; the file is in place.
     */
    protected void onDownloadTaskSuccess(DpsDownloadTask task) {
        DpsLog.v(DpsLogCategory.DOWNLOAD, "Downloaded %s", task.getDownloadToFile());
    }

    @Override
    public void start() throws DoubleStartException {
        if (_backgroundExecutor != null) {
            start(_backgroundExecutor);
        } else {
            super.start();
        }
    }

    /**
     * Downloads the source, resolved against baseUrl, under the operation's temp and destination
     * roots.
     */
    protected DpsDownloadTask prepareAndStartDownload(String baseUrl, String source, String md5, boolean performCacheLookup) throws IOException {
        String url = new URL(new URL(baseUrl), source).toString();
        return prepareAndStartDownload(url, _tempRoot, _destRoot, source, md5, null, performCacheLookup);
    }

    /**
     * Starts the download of url to destRoot/source, through tempRoot/source.
     *
     * @param md5                checked when not null
     * @param headers            extra request headers, may be null
     * @param performCacheLookup true to skip a file that is already stored (and matches the md5)
     * @return the started task, or null when nothing needs to be downloaded
     */
    protected DpsDownloadTask prepareAndStartDownload(String url, File tempRoot, File destRoot, String source, String md5, List<NameValuePair> headers, boolean performCacheLookup) throws IOException {
        if (!shouldDownload(source)) {
            return null;
        }
        File destination = new File(destRoot, source);
        if (performCacheLookup && destination.isFile() && (md5 == null || DpsDownloadRunnable.isMd5Valid(destination, md5))) {
            DpsLog.v(DpsLogCategory.DOWNLOAD, "Already stored, not downloading %s", destination);
            return null;
        }
        DpsDownloadTask task = _downloadManager.createDownload(new URL(url), new File(tempRoot, source), destination, md5, headers, _taskResponse);
        if (task == null) {
            throw new IOException("Could not create the download of " + url);
        }
        synchronized (_downloadLock) {
            _taskToSourceMap.put(task, source);
            _startedDownloads.put(destination, task);
            _runningDownloads.add(task);
        }
        task.start();
        if (getState() == OperationState.PAUSED) {
            task.pause();
        }
        return task;
    }

    @Override
    public void doWork() throws Throwable {
        if (_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("File downloads must not run on the main thread");
        }
        final Purgeable purgeable = getPurgeable();
        _purgeManager.registerPurgeBlocker(purgeable, this, false);
        try {
            // Under the operation's lock, so a download that ends while the others are still
            // being queued reaches onDownloadTaskSuccess only once every task is known.
            synchronized (this) {
                startDownloads();
            }
            startProgress();

            synchronized (_downloadLock) {
                while (!_runningDownloads.isEmpty() && _downloadFailure == null && !isDone()) {
                    _downloadLock.wait();
                }
            }
            checkForInterruption();
            if (_downloadFailure != null) {
                cancelDownloads();
                onOperationFailure();
                // A failed connection is reported by its cause (no network, no space), like the
                // other downloads do.
                throw _downloadFailure instanceof IOException
                        ? _exceptionUtils.convertIOException((IOException) _downloadFailure) : _downloadFailure;
            }
            onOperationSuccess();
        } finally {
            cancelDownloads();
            _purgeManager.updatePurgeableSize(purgeable);
            _purgeManager.unregisterPurgeBlocker(purgeable, this, false, false);
        }
    }

    @Override
    public boolean pause() {
        if (!super.pause()) {
            return false;
        }
        for (DpsDownloadTask task : runningDownloads()) {
            task.pause();
        }
        return true;
    }

    @Override
    public boolean resume() {
        if (!super.resume()) {
            return false;
        }
        for (DpsDownloadTask task : runningDownloads()) {
            task.resume();
        }
        return true;
    }

    @Override
    public boolean cancel() {
        if (!super.cancel()) {
            return false;
        }
        cancelDownloads();
        synchronized (_downloadLock) {
            _downloadLock.notifyAll();
        }
        return true;
    }

    private List<DpsDownloadTask> runningDownloads() {
        synchronized (_downloadLock) {
            return new ArrayList<>(_runningDownloads);
        }
    }

    private void cancelDownloads() {
        for (DpsDownloadTask task : runningDownloads()) {
            task.cancel();
            task.release();
        }
        synchronized (_downloadLock) {
            _runningDownloads.clear();
        }
    }

    /**
     * Creates the progress once the downloads are queued and hands it the bytes that arrived
     * meanwhile.
     */
    private void startProgress() {
        HashMap<File, DpsDownloadTask> started;
        synchronized (_downloadLock) {
            started = new HashMap<>(_startedDownloads);
        }
        OperationProgress progress = getOperationProgress(started);
        if (progress == null) {
            return;
        }
        long early;
        synchronized (_downloadLock) {
            if (progress instanceof FileListDownloadProgress) {
                _downloadProgress = (FileListDownloadProgress) progress;
                _downloadProgress.addCurrentProgress(_unreportedBytes);
            }
            early = _unreportedBytes;
            _unreportedBytes = 0;
        }
        if (_progressListener != null) {
            _progressListener.onExpectedBytesAdded(progress.getMaxProgress());
            _progressListener.onBytesDownloaded(early);
        }
        updateProgress(progress);
    }

    private void onDownloadProgress(DpsDownloadTask task, long totalDownloaded) {
        long delta;
        FileListDownloadProgress progress;
        synchronized (_downloadLock) {
            Long before = _bytesPerTask.put(task, totalDownloaded);
            // Negative when a download starts over from zero after a pause.
            delta = totalDownloaded - (before == null ? 0 : before);
            progress = _downloadProgress;
            if (progress == null) {
                _unreportedBytes += delta;
                return;
            }
            progress.addCurrentProgress(delta);
        }
        if (_progressListener != null) {
            _progressListener.onBytesDownloaded(delta);
        }
        updateProgress(progress);
    }

    private void onDownloadDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable exception) {
        synchronized (_downloadLock) {
            if (!_runningDownloads.contains(task)) {
                return;
            }
        }
        // Before the task leaves the running list, so doWork ends only after its success hook.
        if (status == DpsDownloadTaskStatus.SUCCEEDED) {
            onDownloadTaskSuccess(task);
        }
        synchronized (_downloadLock) {
            if (!_runningDownloads.remove(task)) {
                return;
            }
            if (status == DpsDownloadTaskStatus.FAILED && _downloadFailure == null) {
                _downloadFailure = exception != null ? exception : new IOException("Download failed: " + task.getDownloadToFile());
            }
            _downloadLock.notifyAll();
        }
        task.release();
    }
}
