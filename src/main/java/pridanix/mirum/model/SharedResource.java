/*
 * Persists one shared-resource record through ORMLite and tracks its download: a random storage id
 * naming a final and a temporary directory, the manifest href, a DownloadPart bitmask and a
 * last-accessed time. Instance fields are read under _readLock and written under _writeLock, and
 * each setter first checks a ModificationKey. setManifestJson reports changes through
 * _changedSignal, while setDownloaded and setLastAccessedTime clear _persisted instead. The
 * getOrCreate methods return the current state-changing operation when its type matches, otherwise
 * a new one from the operation factory. Static injection must happen before any instance is built
 * or getDao is called.
 */
package pridanix.mirum.model;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.model.vo.ManifestJsonDescriptor;
import pridanix.mirum.model.vo.SharedResourceDescriptor;
import pridanix.mirum.operation.FileListDownloadOperation;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.article.SharedResourceDownloadOperation;
import pridanix.mirum.operation.article.SharedResourceJsonDownloadOperation;
import pridanix.mirum.operation.article.SharedResourceJsonParseOperation;
import pridanix.mirum.persistence.ModelObjectCache;
import pridanix.mirum.persistence.PersistenceManager;
import pridanix.mirum.persistence.Persistent;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.EntityDeliveryServiceParserException;
import pridanix.mirum.utils.ModificationKey;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable()
public class SharedResource extends Entity<SharedResource> implements Purgeable, Persistent {

    /**
     * One monitor for all instances, returned by getDatabaseLock, so database work on any
     * SharedResource can be serialized on a single object.
     */
    public final static Object DATABASE_LOCK = new Object();
    /**
     * Null until the first getDao call creates it; after that every instance shares this one DAO.
     */
    static Dao<SharedResource, String> _dao = null;

    @Inject
    static PersistenceManager _persistenceManager;

    @Inject
    static SignalFactory _signalFactory;

    /**
     * The first call builds the DAO through the injected PersistenceManager, so
     * _persistenceManager must already be set; later calls return the cached _dao. Failures reach
     * the caller as SQLException.
     */
    public static Dao<SharedResource, String> getDao() throws SQLException {
        if(_dao == null) {
            _dao = _persistenceManager.createDao(SharedResource.class, "SharedResource");
        }
        return _dao;
    }

    //////////////////////////////////////////////////
    // Private state, protected by _lock
    //////////////////////////////////////////////////
    // Names the directories into which the JSON and resources are downloaded
    @DatabaseField(columnName = "localStorageId")
    protected String _localStorageId;

    // The directory in which the shared resources JSON file and shared
    // resource files live contiguously
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    protected File _tempRoot = null;

    // the directory in which the above directory will be moved upon successful
    // download
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;

    @DatabaseField(columnName = "manifestJsonHref")
    protected String _manifestJsonHref;

    /**
     * Bitwise OR of DownloadPart masks, where 0 means NOTHING; for example 0x06 means JSON and
     * JSON_RESOURCES are both present.
     */
    @DatabaseField(columnName = "downloadFlags")
    protected int _downloadFlags = DownloadPart.NOTHING.mask;

    @DatabaseField(columnName = "lastAccessedTime")
    protected long _lastAccessedTime;

    /**
     * Guards the instance fields: getters take the read lock so several readers can proceed
     * together, and setters take the write lock.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    /**
     * Separate monitor for the getOrCreate methods, so that checking the current operation and
     * creating a new one happen as one step and two callers of these methods cannot both create an
     * operation at the same time.
     */
    private final Object _stateChangingOperationLock = new Object();

    //////////////////////////////////////////////////
    // In-memory object state
    //////////////////////////////////////////////////
    private ManifestJsonDescriptor _manifestJson = null;

    //////////////////////////////////////////////////
    // In-memory changed event dispatcher
    //////////////////////////////////////////////////
    private final SignalFactory.SignalImpl<List<PropertyChange<SharedResource>>> _changedSignal = _signalFactory.createSignal();

    ///////////////////////////////////////////////////////////////////////
    // Download flags
    // Used to track what parts of this shared resource have
    // been downloaded already
    ///////////////////////////////////////////////////////////////////////
    public enum DownloadPart {
        /**
         * Each mask is a distinct bit, so parts combine in _downloadFlags; NOTHING is 0 and cannot
         * be detected with a bitwise AND, so it is tested by comparing the whole value.
         */
        NOTHING(0x00), DOWNLOAD_INITIATED(0x01), JSON(0x02), JSON_RESOURCES(0x04), PURGE_IN_PROGRESS(0x08);
        public final int mask;

        private DownloadPart(int mask) {
            this.mask = mask;
        }
    }

    ////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////
    // Package visibility only so that ORMLITE can instantiate these objects.
    SharedResource() {

    }

    /**
     * Builds a new record with a fresh random UUID that names both directories: for id abc, _root
     * is the external files dir plus abc and _tempRoot is the cache dir plus abc.
     */
    public SharedResource(SharedResourceDescriptor desc) {
        super(desc);
        _localStorageId = UUID.randomUUID().toString();
        File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
        _root = new File(externalFilesDir, this._localStorageId);
        // getExternalCacheDir may return null; fall back to the internal cache dir
        File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
        if (cacheDir == null) {
            DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
            cacheDir = MainApplication.getAppContext().getCacheDir();
        }
        _tempRoot = new File(cacheDir, this._localStorageId);

        _manifestJsonHref = desc.selfHref;
    }


    ////////////////////////////////////////////////////////////
    // Dependency Injection Callback
    // Adds this entity to the in-memory object cache when it is created.
    ////////////////////////////////////////////////////////////
    @Override
    public void postConstruct() {
        // Runs the Entity callback first, then registers this instance in the DAO's
        // ModelObjectCache under its id through silentPut. A SQLException from getting the DAO is
        // only logged, so construction still completes but the object is left out of the cache.
        super.postConstruct();

        try {
            ModelObjectCache cache = (ModelObjectCache) getInternalDao().getObjectCache();
            cache.silentPut(SharedResource.class, this.getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an SharedResource to the ModelObjectCache");
        }
    }

    ////////////////////////////////////////////////////////////
    // Abstract getters
    ////////////////////////////////////////////////////////////
    @Override
    protected Dao<SharedResource, String> getInternalDao() throws SQLException {
        return SharedResource.getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    @Override
    public String getType() {
        return "SharedResource";
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream jsonStream) throws EntityDeliveryServiceParserException {
        return null;
    }


    ////////////////////////////////////////////////////////////
    // Getters
    ////////////////////////////////////////////////////////////

    public String getManifestJsonHref() {
        _readLock.lock();
        try {
            return _manifestJsonHref;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns the in-memory descriptor only; it has no column, so it stays null on an instance
     * until setManifestJson is called.
     */
    public ManifestJsonDescriptor getManifestJson() {
        _readLock.lock();
        try {
            return _manifestJson;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Rejects callers without a valid key before taking any lock. The change is recorded under the
     * write lock but dispatched after the lock is released, so listeners run without this object's
     * lock held, and nothing is dispatched when the value is unchanged. Unlike the flag and time
     * setters it leaves _persisted alone, since the descriptor is not stored.
     */
    public void setManifestJson(ModificationKey key, Object caller, ManifestJsonDescriptor manifestJson) {

        if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        List<PropertyChange<SharedResource>> changes = new ArrayList<PropertyChange<SharedResource>>();

        _writeLock.lock();
        try {
            // Reference comparison: a different but equal descriptor still counts as a change and
            // fires the signal, while passing the same object fires nothing.
            if(manifestJson != _manifestJson) {
                changes.add(new PropertyChange<SharedResource>(this, "manifestJson", this._manifestJson, manifestJson, caller));
                this._manifestJson = manifestJson;
            }
        } finally {
            _writeLock.unlock();
        }
        if(!changes.isEmpty()) _changedSignal.dispatch(changes);
    }

    public File getRoot() {
        _readLock.lock();
        try {
            return _root;
        } finally {
            _readLock.unlock();
        }
    }

    public File getTempRoot() {
        _readLock.lock();
        try {
            return _tempRoot;
        } finally {
            _readLock.unlock();
        }
    }

    ///////////////////////////////////////////
    // Content availability checking methods
    ///////////////////////////////////////////

    public boolean isInstalled() {
        _readLock.lock();
        try {
            // Installed means the JSON_RESOURCES bit alone: flags 0x02 (JSON only) give false,
            // flags 0x06 give true.
            return (_downloadFlags & DownloadPart.JSON_RESOURCES.mask) > 0;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * True only when every listed part is present. With flags 0x06, isDownloaded(JSON,
     * JSON_RESOURCES) is true and isDownloaded(JSON, DOWNLOAD_INITIATED) is false; NOTHING matches
     * only when the flags are exactly 0.
     */
    public boolean isDownloaded(DownloadPart... parts) {
        _readLock.lock();
        try {
            // An empty call throws; because the check sits inside the try, the finally block still
            // releases the read lock.
            if (parts.length <= 0) throw new IllegalArgumentException("Must specify at least one part");
            for (DownloadPart part : parts) {
                switch (part) {
                    // If we're asking if nothing is installed, were we?
                    case NOTHING: {
                        if (this._downloadFlags != 0x00) return false;
                        break;
                    }

                    // If we're asking if one of the installed flags is set,
                    // go ahead and take a look!
                    case PURGE_IN_PROGRESS:
                    case DOWNLOAD_INITIATED:
                    case JSON:
                    case JSON_RESOURCES: {
                        if ((this._downloadFlags & part.mask) == 0x00) return false;
                        break;
                    }

                    default: {
                        throw new IllegalArgumentException("Unhandled download part: " + part);
                    }
                }
            }

            // If we've made it this far, then our flags contain the specified
            // downloadparts!
            return true;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Applies parts in the given order under the write lock. From 0x08 (purge in progress),
     * setDownloaded(JSON) first clears to 0 and then sets 0x02; from 0x06,
     * setDownloaded(DOWNLOAD_INITIATED, JSON) gives 0x01 and then 0x03. _persisted is cleared only
     * if the final value differs from the starting one, so an empty call or a no-op leaves it
     * untouched.
     */
    public void setDownloaded(ModificationKey key, DownloadPart... parts) {

        if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        _writeLock.lock();
        try {
            int preUpdate = _downloadFlags;
            for (DownloadPart part : parts) {
                switch (part) {

                    // When NOTHING, DOWNLOAD_INITIATED or PURGE_IN_PROGRESS are set, they obliterate any existing flags!
                    case PURGE_IN_PROGRESS:
                    case NOTHING:
                    case DOWNLOAD_INITIATED: {
                        _downloadFlags = part.mask;
                        break;
                    }

                    case JSON:
                    case JSON_RESOURCES: {
                        // If a purge is in progress, first clear all existing flags
                        if ((this._downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0) {
                            _downloadFlags = DownloadPart.NOTHING.mask;
                        }

                        // Set the new flag
                        _downloadFlags |= part.mask;
                        break;
                    }

                    default: {
                        throw new IllegalArgumentException("Unhandled install part: " + part);
                    }

                }
            }
            //If our flags changed, we're not persisted
            if (preUpdate != _downloadFlags) this._persisted.set(false);

        } finally {
            _writeLock.unlock();
        }
    }

    ///////////////////////////////////////////
    // Operation getters
    ///////////////////////////////////////////
    public SharedResourceJsonDownloadOperation getOrCreateSharedResourceJsonDownloadOperation(Collection collection, Article article) throws IOException {
        // Under _stateChangingOperationLock, returns the current state-changing operation if it is
        // already a SharedResourceJsonDownloadOperation, in which case collection and article are
        // not used; otherwise the factory builds a new one from them.
        synchronized(_stateChangingOperationLock) {
            Operation op = this.getCurrentStateChangingOperation();
            SharedResourceJsonDownloadOperation operation;
            if(op instanceof SharedResourceJsonDownloadOperation) {
                operation = (SharedResourceJsonDownloadOperation)op;
            } else {
                op = this._operationFactory.createSharedResourceJsonDownloadOperation(collection, article, this);
                operation = (SharedResourceJsonDownloadOperation)op;
            }
            return operation;
        }
    }

    public SharedResourceJsonParseOperation getOrCreateSharedResourceJsonParseOperation() {
        // Same check-then-create pattern for the parse step: an existing
        // SharedResourceJsonParseOperation is reused, otherwise the factory creates one for this
        // resource.
        synchronized(_stateChangingOperationLock) {
            Operation op = this.getCurrentStateChangingOperation();
            SharedResourceJsonParseOperation operation;
            if(op instanceof SharedResourceJsonParseOperation) {
                operation = (SharedResourceJsonParseOperation)op;
            } else {
                op = this._operationFactory.createSharedResourceJsonParseOperation(this);
                operation = (SharedResourceJsonParseOperation)op;
            }
            return operation;
        }
    }

    /**
     * The listener is passed on only when a new download operation is created; an existing one is
     * returned without receiving it.
     */
    public SharedResourceDownloadOperation getOrCreateSharedResourceDownloadOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws IOException {
        synchronized(_stateChangingOperationLock) {
            Operation op = this.getCurrentStateChangingOperation();
            SharedResourceDownloadOperation operation;
            if(op instanceof SharedResourceDownloadOperation) {
                operation = (SharedResourceDownloadOperation)op;
            } else {
                op = this._operationFactory.createSharedResourceDownloadOperation(this, listener);
                operation = (SharedResourceDownloadOperation)op;
            }
            return operation;
        }
    }

    
    ///////////////////////////////////////////
    // toString
    /////////////////////////////////////////// 
    @Override
    public String toString() {
        return "[SharedResource " + this.getId() + " -- " + this.hashCode() + "]";
    }
    
    ///////////////////////////////////////////
    // Last Accessed Time methods
    ///////////////////////////////////////////
    @Override
    public void setLastAccessedTime(ModificationKey key, long lastAccessedTime) {
        // Checks the key before locking; _persisted is cleared only when the time actually
        // changes, so repeated calls with the same value leave the record marked as saved.
        if (!validateKey(key)) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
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
    
    @Override
    public long getLastAccessedTime() {
        _readLock.lock();
        try {
            return _lastAccessedTime;
        } finally {
            _readLock.unlock();
        }
    }

    ///////////////////////////////////////////
    // Localstorageid getter
    ///////////////////////////////////////////
    @Override
    public String getLocalStorageId(){
        // Set once by the public constructor or loaded from its column, and never changed by the
        // code here; it names both storage directories.
        _readLock.lock();
        try {
            return _localStorageId;
        }finally {
            _readLock.unlock();
        }
    }
}
