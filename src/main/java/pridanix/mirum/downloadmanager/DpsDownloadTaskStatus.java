/*
 * Lifecycle states of a download task; toString gives display text, e.g. CANCELLED prints
 * "Cancelled" in the task's pause and resume error logs.
 */
package pridanix.mirum.downloadmanager;

public enum DpsDownloadTaskStatus {
    UNKNOWN("Unknown"),
    DOWNLOADING("Downloading"),
    PAUSED("Paused"),
    SUCCEEDED("Succeeded"),
    FAILED("Failed"),
    CANCELLED("Cancelled");

    private final String _text;

    DpsDownloadTaskStatus(String text) {
        _text = text;
    }

    @Override
    public String toString() {
        return _text;
    }
}
