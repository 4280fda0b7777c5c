/*
 * One caller's handle on a download whose work is done by a DpsDownloadRunnable that other tasks
 * may share. start, pause, resume and cancel change the status under _statusLock and pass the
 * request, with this task, to the runnable. The runnable reports back through the package-private
 * onTaskRunnable methods, which forward to the caller's IDpsDownloadTaskResponse. release detaches
 * the task from the runnable.
 */
package pridanix.mirum.downloadmanager;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import java.io.File;

public class DpsDownloadTask
{
    /**
     * Written under _statusLock by the control methods, but read and written without it by
     * getStatus and the callbacks.
     */
    private DpsDownloadTaskStatus _status = DpsDownloadTaskStatus.UNKNOWN;
    private final Object _statusLock = new Object();
    private final DpsDownloadRunnable _taskRunnable;
    private final IDpsDownloadTaskResponse _response;

    public DpsDownloadTask(
            DpsDownloadRunnable taskRunnable,
            IDpsDownloadTaskResponse response)
    {
        _taskRunnable = taskRunnable;
        _taskRunnable.attachTask(this);

        _response = response;
    }

    public File getDownloadToFile()
    {
        return _taskRunnable.getDownloadToFile();
    }

    public DpsDownloadTaskStatus getStatus()
    {
        return _status;
    }

    /**
     * Unlike pause and resume, start does not check for CANCELLED, so it sets DOWNLOADING from any
     * status.
     */
    public void start()
    {
        synchronized(_statusLock)
        {
            _status = DpsDownloadTaskStatus.DOWNLOADING;
            _taskRunnable.start(this);
        }
    }

    public void pause()
    {
        synchronized(_statusLock)
        {
            if (DpsDownloadTaskStatus.CANCELLED == _status)
            {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.pause failed(_status=%s)", _status.toString());
            }
            else
            {
                _status = DpsDownloadTaskStatus.PAUSED;
                _taskRunnable.pause(this);
            }
        }
    }

    public void resume()
    {
        synchronized(_statusLock)
        {
            if (DpsDownloadTaskStatus.CANCELLED == _status)
            {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.resume failed(_status=%s)", _status.toString());
            }
            else
            {
                _status = DpsDownloadTaskStatus.DOWNLOADING;
                _taskRunnable.resume(this);
            }
        }
    }

    /**
     * A second cancel finds CANCELLED and does not reach the runnable again.
     */
    public void cancel()
    {
        synchronized(_statusLock)
        {
            if (_status != DpsDownloadTaskStatus.CANCELLED)
            {
                _status = DpsDownloadTaskStatus.CANCELLED;
                _taskRunnable.cancel(this);
            }
        }
    }

    public void release()
    {
        _taskRunnable.detachTask(this);
    }

    void onTaskRunnableStarted()
    {
        // Start and progress reports are dropped unless the task is DOWNLOADING; e.g. after
        // pause() the task stays silent until resume().
        if (_status == DpsDownloadTaskStatus.DOWNLOADING)
        {
            _response.onTaskStarted(this);
        }
    }

    void onTaskRunnableProgress(long totalDownloaded, long totalExpected)
    {
        if (_status == DpsDownloadTaskStatus.DOWNLOADING)
        {
            _response.onTaskProgress(this, totalDownloaded, totalExpected);
        }
    }

    void onTaskRunnableDone(DpsDownloadTaskStatus taskStatus, Throwable exception)
    {
        // The final status from the runnable overwrites any current one, CANCELLED included, and
        // is always forwarded.
        _status = taskStatus;
        _response.onTaskDone(this, _status, exception);
    }
}
