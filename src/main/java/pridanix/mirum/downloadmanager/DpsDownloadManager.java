/*
 * Hands out download tasks and runs their downloads on a fixed pool of worker threads.
 * createDownload checks its arguments, then reuses or builds one DpsDownloadRunnable per
 * destination path, so several DpsDownloadTask objects can share one download; the runnable
 * receives this manager through the factory. The package-private resumeTaskRunnable,
 * stopTaskRunnable and cancelTaskRunnable submit, stop and forget runnables under the manager's
 * own monitor. That monitor also guards the lookup-then-insert in createDownload. Two maps hold
 * the shared state: runnables by destination path, and the Future of each submitted runnable.
 */
package pridanix.mirum.downloadmanager;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.logging.LoggingService;
import pridanix.mirum.utils.NameValuePair;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsDownloadManager
{
    /**
     * Unit for the keep-alive of 0 given to the pool below; with core and maximum sizes equal and
     * core threads not set to time out, idle workers are kept.
     */
    private final static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;

    @Inject
    DpsDownloadRunnableFactory _downloadRunnableFactory;
    @Inject
    LoggingService _loggingService;

    /**
     * Unbounded queue: once all 34 threads are busy, further submissions wait here instead of
     * being rejected.
     */
    private final BlockingQueue<Runnable> _downloadWorkQueue;
    private final ThreadPoolExecutor _downloadThreadPool;

    /**
     * Runnables keyed by the destination file's toString(); an entry stays until
     * cancelTaskRunnable removes it, so later requests for the same path reuse it.
     */
    private final Map<String, DpsDownloadRunnable> _currentRunnableMap;
    /**
     * Future of each runnable submitted to the pool; stopTaskRunnable uses it to cancel the work
     * and then drops it.
     */
    private final ConcurrentMap<DpsDownloadRunnable, Future<?>> _submittedRunnableMap;

    @Inject
    public DpsDownloadManager()
    {
        // Fills the @Inject fields from the application graph before any method can use
        // _downloadRunnableFactory or _loggingService.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _downloadWorkQueue = new LinkedBlockingDeque<Runnable>();
        // 34 core and 34 maximum threads, so at most 34 downloads run at once.
        _downloadThreadPool = new ThreadPoolExecutor(
                34,
                34,
                0,
                KEEP_ALIVE_TIME_UNIT,
                _downloadWorkQueue);

        _currentRunnableMap = new ConcurrentHashMap<String, DpsDownloadRunnable>();
        _submittedRunnableMap = new ConcurrentHashMap<DpsDownloadRunnable, Future<?>>();
    }

    /**
     * Returns null when from, temp, to or response is null, after logging the first missing one
     * both locally and as a DownloadError event; md5 and headers pass through unchecked. Otherwise
     * returns a new task bound to the runnable for the destination path.
     */
    public DpsDownloadTask createDownload(
            URL from,
            File temp,
            File to,
            String md5,
            List<NameValuePair> headers,
            IDpsDownloadTaskResponse response)
    {
        String errorMsg = null;

        if (from == null)
        {
            errorMsg = "url parameter passed to DpsDownloadManager.createDownload is null";
        }
        else if (temp == null)
        {
            errorMsg = "temp parameter passed to DpsDownloadManager.createDownload is null";
        }
        else if (to == null)
        {
            errorMsg = "destination parameter passed to DpsDownloadManager.createDownload is null";
        }
        // If IDpsDownloadTaskResponse is null, we won't know when there is an error
        else if (response == null)
        {
            errorMsg = "response parameter passed to DpsDownloadManager.createDownload is null";
        }

        DpsDownloadTask task = null;

        if (errorMsg != null)
        {
            DpsLog.e(DpsLogCategory.DOWNLOAD, errorMsg);
            _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.DownloadError)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.missingData)
                    .setMessage(errorMsg)
                    .send();
        }
        else
        {
            DpsDownloadRunnable runnable;
            // Holding the lock across get and put keeps two concurrent calls for the same
            // destination from building two runnables.
            synchronized (this)
            {
                final String key = to.toString();
                // If an entry exists, this call's from, temp, md5 and headers are not used; e.g.
                // two calls with the same destination and different URLs both share the runnable
                // built by the first call.
                runnable = _currentRunnableMap.get(key);
                if (runnable == null)
                {
                    runnable = _downloadRunnableFactory.createRunnable(this, from, temp, to, md5, headers);
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadManager.createRunnable(%d)", runnable.hashCode());
                    _currentRunnableMap.put(key, runnable);
                }
            }

            // Each call gets its own task even when the runnable is shared; the task constructor
            // attaches itself to the runnable.
            task = new DpsDownloadTask(runnable, response);
            DpsLog.v(DpsLogCategory.DOWNLOAD,
                    "DpsDownloadManager.createDownload(task=%d, runnable=%d)",
                    task.hashCode(),
                    runnable.hashCode());
        }

        return task;
    }

    void resumeTaskRunnable(DpsDownloadRunnable taskRunnable)
    {
        synchronized (this)
        {
            // Each call submits again, and the map keeps only the newest Future for the runnable.
            Future<?> taskFuture = _downloadThreadPool.submit(taskRunnable);
            _submittedRunnableMap.put(taskRunnable, taskFuture);
        }
    }

    void stopTaskRunnable(DpsDownloadRunnable taskRunnable)
    {
        synchronized (this)
        {
            Future<?> taskFuture = _submittedRunnableMap.get(taskRunnable);
            // Nothing was submitted, or it was already stopped, so there is nothing to cancel.
            if (taskFuture == null)
            {
                return;
            }

            _submittedRunnableMap.remove(taskRunnable);

            // A finished or already cancelled future only needs its map entry removed.
            if (!taskFuture.isDone() && !taskFuture.isCancelled())
            {
                DpsLog.v(
                        DpsLogCategory.DOWNLOAD,
                        "DpsDownloadManager.stopTaskRunnable(%d)",
                        taskRunnable.hashCode());

                taskFuture.cancel(true);      // May be already running
                _downloadThreadPool.remove(taskRunnable);   // Maybe still waiting in the work queue
            }
        }
    }

    void cancelTaskRunnable(DpsDownloadRunnable taskRunnable)
    {
        synchronized (this)
        {
            // Removing the path entry first makes the next createDownload for this destination
            // build a fresh runnable; stopTaskRunnable re-enters the same monitor, which Java
            // allows.
            final String key = taskRunnable.getDownloadToFile().toString();
            _currentRunnableMap.remove(key);
            stopTaskRunnable(taskRunnable);
        }
    }
}
