package pridanix.mirum.utils;

import java.io.File;

/**
 * One place where content can be stored: the app's internal storage (volume id null) or the app's
 * directory on an external volume. A location whose volume is gone has no directory and cannot
 * be written.
 */
public class StorageLocation {

    private final String _volumeId;
    private final File _directory;
    private final long _totalBytes;

    public StorageLocation(String volumeId, File directory, long totalBytes) {
        _volumeId = volumeId;
        _directory = directory;
        _totalBytes = totalBytes;
    }

    /**
     * @return null for internal storage, otherwise the root path of the external volume
     */
    public String getVolumeId() {
        return _volumeId;
    }

    public boolean isInternal() {
        return _volumeId == null;
    }

    /**
     * @return the app's directory on this location, or null if the volume is not present
     */
    public File getDirectory() {
        return _directory;
    }

    /**
     * True if the directory exists (or can be created) and is writable.
     */
    public boolean canWrite() {
        return _directory != null && (_directory.isDirectory() || _directory.mkdirs()) && _directory.canWrite();
    }

    public long getTotalBytes() {
        return _directory != null && _directory.exists() ? _directory.getTotalSpace() : _totalBytes;
    }

    public long getFreeBytes() {
        return _directory != null && _directory.exists() ? _directory.getUsableSpace() : 0L;
    }
}
