package pridanix.mirum.glide;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.cache.DiskCache;

import java.io.File;
import java.io.IOException;

/**
 * Glide's disk cache, kept as the one application-wide instance so that pinning can copy cached
 * images out of it. Entries are named by DpsSafeKeyGenerator.
 */
public class DpsDiskLruCacheWrapper implements DiskCache {
    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;
    private static DpsDiskLruCacheWrapper _wrapper = null;

    private final DpsSafeKeyGenerator _safeKeyGenerator = new DpsSafeKeyGenerator();
    private final File _directory;
    private final int _maxSize;
    private DiskLruCache _diskLruCache;

    /**
     * Returns the cache, creating it for this directory and size on the first call.
     */
    public static synchronized DiskCache get(File directory, int maxSize) {
        if (_wrapper == null) {
            _wrapper = new DpsDiskLruCacheWrapper(directory, maxSize);
        }
        return _wrapper;
    }

    /**
     * @return the cache, or null before Glide has created it
     */
    public static synchronized DpsDiskLruCacheWrapper get() {
        return _wrapper;
    }

    protected DpsDiskLruCacheWrapper(File directory, int maxSize) {
        _directory = directory;
        _maxSize = maxSize;
    }

    private synchronized DiskLruCache getDiskCache() throws IOException {
        if (_diskLruCache == null) {
            _diskLruCache = DiskLruCache.open(_directory, APP_VERSION, VALUE_COUNT, _maxSize);
        }
        return _diskLruCache;
    }

    @Override
    public File get(Key key) {
        String safeKey = _safeKeyGenerator.getSafeKey(key);
        File result = null;
        try {
            DiskLruCache.Value value = getDiskCache().get(safeKey);
            if (value != null) {
                result = value.getFile(0);
            }
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PINNING, "DpsDiskLruCacheWrapper: cannot read %s: %s", safeKey, e);
        }
        return result;
    }

    /**
     * Writes are serialized, so one key is never written twice at once.
     */
    @Override
    public synchronized void put(Key key, Writer writer) {
        String safeKey = _safeKeyGenerator.getSafeKey(key);
        try {
            DiskLruCache diskCache = getDiskCache();
            if (diskCache.get(safeKey) != null) {
                return;
            }
            DiskLruCache.Editor editor = diskCache.edit(safeKey);
            if (editor == null) {
                throw new IllegalStateException("Had two simultaneous puts for: " + safeKey);
            }
            try {
                if (writer.write(editor.getFile(0))) {
                    editor.commit();
                }
            } finally {
                editor.abortUnlessCommitted();
            }
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PINNING, "DpsDiskLruCacheWrapper: cannot write %s: %s", safeKey, e);
        }
    }

    @Override
    public void delete(Key key) {
        String safeKey = _safeKeyGenerator.getSafeKey(key);
        try {
            getDiskCache().remove(safeKey);
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PINNING, "DpsDiskLruCacheWrapper: cannot delete %s: %s", safeKey, e);
        }
    }

    @Override
    public synchronized void clear() {
        try {
            getDiskCache().delete();
        } catch (IOException e) {
            DpsLog.w(DpsLogCategory.PINNING, "DpsDiskLruCacheWrapper: cannot clear the cache: %s", e);
        } finally {
            // delete() closes the cache; the next use opens a new one.
            _diskLruCache = null;
        }
    }
}
