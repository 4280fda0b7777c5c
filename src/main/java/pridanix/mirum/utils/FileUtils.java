package pridanix.mirum.utils;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import android.util.Pair;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * File helpers shared by the download, parse and purge code.
 */
@Singleton
public class FileUtils {

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    private final StorageUtils _storageUtils;

    @Inject
    public FileUtils(StorageUtils storageUtils) {
        _storageUtils = storageUtils;
    }

    public File createFile(String path) {
        return new File(path);
    }

    /**
     * @return the file at path below the directory, e.g. (root, "HTMLResources")
     */
    public File appendPathToFile(File directory, String path) {
        return new File(directory, path);
    }

    /**
     * Copies the bytes of a file, replacing the destination.
     */
    public void copy(File from, File to) throws IOException {
        Files.copy(from, to);
    }

    /**
     * Deletes a file, or a directory with everything below it.
     *
     * @param file the file or directory to delete
     * @param keep files and directories it accepts are left in place (with their parents); null
     *             deletes everything
     * @return the number of bytes of the deleted files
     */
    public long recursiveDelete(File file, FileFilter keep) {
        if (keep != null && keep.accept(file)) {
            return 0L;
        }
        long bytes = 0L;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                bytes += recursiveDelete(child, keep);
            }
        }
        long length = file.isFile() ? file.length() : 0L;
        if (file.delete()) {
            bytes += length;
        } else if (file.exists() && keep == null) {
            DpsLog.w(DpsLogCategory.FILE_PURGE, "Could not delete %s", file);
        }
        return bytes;
    }

    /**
     * File names can be stored composed (NFC) or decomposed (NFD). Returns the form of the path
     * that exists on disk, or the path unchanged if neither does.
     */
    public String normalizeUnicodeInFilePath(String path) {
        if (path == null || new File(path).exists()) {
            return path;
        }
        String composed = Normalizer.normalize(path, Normalizer.Form.NFC);
        if (new File(composed).exists()) {
            return composed;
        }
        String decomposed = Normalizer.normalize(path, Normalizer.Form.NFD);
        return new File(decomposed).exists() ? decomposed : path;
    }

    /**
     * @return the size as a number and a unit, e.g. 1536 gives ("1.5", "KB")
     */
    public Pair<String, String> getReadableFileSize(long bytes) {
        if (bytes <= 0) {
            return new Pair<String, String>("0", SIZE_UNITS[0]);
        }
        int unit = Math.min((int) (Math.log10(bytes) / Math.log10(1024)), SIZE_UNITS.length - 1);
        String number = new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, unit));
        return new Pair<String, String>(number, SIZE_UNITS[unit]);
    }

    /**
     * @return the bytes free where content is stored
     */
    public long getAvailableSpaceOnSdCard() {
        return _storageUtils.getContentRoot().getUsableSpace();
    }
}
