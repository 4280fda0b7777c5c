/*
 * Holds and stores the per-view state of a FilteredCollection in one ORMLite table: visibility
 * hash and map, pin state, download flags, last access time and two directories named by a random
 * id. Mutable fields are read under a read lock and changed under a write lock. A setter that
 * changes a value marks the row unwritten, so persist writes only after a change. Rows loaded by
 * ORMLite start as written, and rows built with the public constructor start unwritten. Queries
 * and writes here hold DATABASE_LOCK.
 */
package pridanix.mirum.model;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.persistence.PersistenceManager;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * The stored state of one FilteredCollection: a collection as seen with one visibility map (keyed
 * by its hash), with its pin state and the directory its pinned files go to. The row id is the
 * filtered collection id, "FilteredCollection::::versionedHref::::hash".
 */
@DatabaseTable
public class FilteredCollectionData {

    public static final Object DATABASE_LOCK = new Object();

    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Created on the first getDao call and reused afterwards; the static _persistenceManager must
     * be injected before that call.
     */
    static Dao<FilteredCollectionData, String> _dao = null;

    public static Dao<FilteredCollectionData, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FilteredCollectionData.class);
        }
        return _dao;
    }

    /**
     * The id of the filtered collection of the collection for that visibility hash; a null hash
     * (no visibility map) is written as an empty string.
     */
    public static String generateId(Collection collection, String visibilityHash) {
        String prefix = collection.getType() + Entity.ID_DELIMITER;
        String collectionId = collection.getId();
        // Strips the collection's type-and-delimiter prefix to get its versioned href. A
        // collection id of "Collection", the delimiter and then h gives "FilteredCollection", the
        // delimiter, h, the delimiter and the hash. An id without the prefix is used whole.
        String versionedHref = collectionId.startsWith(prefix) ? collectionId.substring(prefix.length()) : collectionId;
        return "FilteredCollection" + Entity.ID_DELIMITER + versionedHref + Entity.ID_DELIMITER
                + (visibilityHash == null ? "" : visibilityHash);
    }

    /**
     * The stored data with that id, or null.
     */
    public static FilteredCollectionData queryForId(String id) {
        try {
            synchronized (DATABASE_LOCK) {
                return getDao().queryForId(id);
            }
        } catch (SQLException e) {
            // A database error is logged and returned as null, the same result as a missing row.
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load FilteredCollectionData %s", id);
            return null;
        }
    }

    @DatabaseField(columnName = "id", id = true)
    private String _id;
    /**
     * ORMLite stores a foreign field as the referenced collection's id column; the index supports
     * lookups of all views of one collection.
     */
    @DatabaseField(columnName = "collectionId", foreign = true, index = true)
    private Collection _collection;
    @DatabaseField(columnName = "visibilityHash")
    private String _visibilityHash;
    /**
     * Written as a Java-serialized object, so the stored map type must stay Serializable.
     */
    @DatabaseField(columnName = "visibilityMap", dataType = DataType.SERIALIZABLE)
    private HashMap<String, Boolean> _visibilityMap;
    @DatabaseField(columnName = "pinState")
    private FilteredCollection.PinState _pinState = FilteredCollection.PinState.NONE;
    @DatabaseField(columnName = "downloadFlags")
    private int _downloadFlags = FilteredCollection.DownloadPart.NOTHING.mask;
    @DatabaseField(columnName = "lastAccessedTime")
    private long _lastAccessedTime;
    @DatabaseField(columnName = "localStorageId")
    private String _localStorageId;
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    private File _root;
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    private File _tempRoot;

    /**
     * Setters take the write lock, and persist holds the read lock, so a change waits until a
     * running write has finished.
     */
    private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private final Lock _readLock = _lock.readLock();
    private final Lock _writeLock = _lock.writeLock();
    /**
     * True when the row in the database matches these fields.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);

    /**
     * Used by ORMLite; a loaded row matches the database.
     */
    FilteredCollectionData() {
        // ORMLite fills the fields after calling this constructor, so a row that is loaded and
        // persisted unchanged causes no write.
        _persisted.set(true);
    }

    public FilteredCollectionData(Collection collection, String visibilityHash, HashMap<String, Boolean> visibilityMap) {
        // The flag keeps its false default here, so the first persist inserts the row.
        _id = generateId(collection, visibilityHash);
        _collection = collection;
        // A null hash is stored as an empty string, matching the last part of the id from
        // generateId.
        _visibilityHash = visibilityHash == null ? "" : visibilityHash;
        _visibilityMap = visibilityMap;
        // Each new data object gets a fresh random id, so two objects built for the same filter id
        // get different directories.
        _localStorageId = UUID.randomUUID().toString();
        _root = new File(MainApplication.getAppContext().getExternalFilesDir(null), _localStorageId);
        File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
        // getExternalCacheDir gives null when external storage is not available, so the app's
        // internal cache directory is used instead.
        if (cacheDir == null) {
            DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
            cacheDir = MainApplication.getAppContext().getCacheDir();
        }
        _tempRoot = new File(cacheDir, _localStorageId);
    }

    public String getId() {
        return _id;
    }

    public String getVisibilityHash() {
        _readLock.lock();
        try {
            return _visibilityHash;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Entity id to visibility; null means every element is visible.
     */
    public HashMap<String, Boolean> getVisibilityMap() {
        _readLock.lock();
        try {
            return _visibilityMap;
        } finally {
            _readLock.unlock();
        }
    }

    FilteredCollection.PinState getPinState() {
        _readLock.lock();
        try {
            return _pinState;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns true when the state changed.
     */
    boolean setPinState(FilteredCollection.PinState pinState) {
        _writeLock.lock();
        try {
            // An unchanged state leaves the row marked written and returns false, so
            // FilteredCollection sends no signal.
            if (_pinState == pinState) {
                return false;
            }
            _pinState = pinState;
            _persisted.set(false);
            return true;
        } finally {
            _writeLock.unlock();
        }
    }

    int getDownloadFlags() {
        _readLock.lock();
        try {
            return _downloadFlags;
        } finally {
            _readLock.unlock();
        }
    }

    void setDownloadFlags(int downloadFlags) {
        _writeLock.lock();
        try {
            // An equal value is ignored, so it does not cause a write.
            if (_downloadFlags != downloadFlags) {
                _downloadFlags = downloadFlags;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    long getLastAccessedTime() {
        _readLock.lock();
        try {
            return _lastAccessedTime;
        } finally {
            _readLock.unlock();
        }
    }

    void setLastAccessedTime(long lastAccessedTime) {
        _writeLock.lock();
        try {
            if (_lastAccessedTime != lastAccessedTime) {
                _lastAccessedTime = lastAccessedTime;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    String getLocalStorageId() {
        return _localStorageId;
    }

    File getRoot() {
        return _root;
    }

    File getTempRoot() {
        return _tempRoot;
    }

    /**
     * Writes the row when it changed since the last write.
     */
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // getAndSet lets only one of several concurrent callers see an unwritten row and do
            // the write. A setter that runs after the read lock is released marks the row
            // unwritten again for the next persist.
            if (!_persisted.getAndSet(true)) {
                synchronized (DATABASE_LOCK) {
                    try {
                        getDao().createOrUpdate(this);
                    } catch (SQLException e) {
                        // Marking the row unwritten again lets the next persist retry the write.
                        _persisted.set(false);
                        throw e;
                    }
                }
            }
        } finally {
            _readLock.unlock();
        }
    }
}
