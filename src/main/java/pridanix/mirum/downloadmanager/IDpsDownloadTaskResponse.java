/*
 * Implemented by download callers; DpsDownloadTask reports start and progress only while
 * downloading, and done for every final status.
 */
package pridanix.mirum.downloadmanager;

/**
 * Callback interface for a download request.
 */
public interface IDpsDownloadTaskResponse {
    void onTaskStarted(DpsDownloadTask task);

    void onTaskProgress(DpsDownloadTask task, long totalDownloaded, long totalExpected);

    void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus taskStatus, Throwable exception);
}
