package pridanix.mirum.model;

import pridanix.mirum.MainApplication;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.joins.UnversionedReference;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.model.vo.LinkDescriptor;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.OperationOwner;
import pridanix.mirum.operation.OperationOwnerDelegate;
import pridanix.mirum.operation.refresh.EntityRefreshOperation;
import pridanix.mirum.persistence.Persistent;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.EntityDeliveryServiceParserException;
import pridanix.mirum.utils.ModificationKey;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Base of every persisted model object. Ids have the form "Type::::versionedHref", so a row loaded
 * as a foreign stub (id only) still knows its type. Getters read under _readLock; changes need the
 * ModificationKey of the owning operation and are announced on the changed signal.
 */
public class Entity<T extends Entity> implements OperationOwner, Persistent {

    /**
     * Separates the type from the rest of an id, and the parts of a filtered collection id.
     */
    public static final String ID_DELIMITER = "::::";

    @Inject
    protected OperationFactory _operationFactory;

    @Inject
    protected BackgroundExecutor _executor;

    @Inject
    protected SignalFactory _signalFactory;

    //region DB Fields
    @DatabaseField(columnName = "id", id = true)
    private String _id;
    @DatabaseField(columnName = "entityId", index = true)
    private String _entityId;
    @DatabaseField(columnName = "name")
    private String _name;
    @DatabaseField(columnName = "version")
    private String _version;
    @DatabaseField(columnName = "publicationId")
    private String _publicationId;
    @DatabaseField(columnName = "selfHref")
    private String _selfHref;
    @DatabaseField(columnName = "latestVersionHref")
    private String _latestVersionHref;
    @DatabaseField(columnName = "published")
    private Date _published;
    @DatabaseField(columnName = "created")
    private Date _created;
    @DatabaseField(columnName = "modified")
    private Date _modified;
    @DatabaseField(columnName = "isShell")
    private boolean _isShell;
    @DatabaseField(columnName = "isSideloaded")
    private boolean _isSideloaded;
    //endregion

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * True while the object matches its row; false after any change until persist() runs.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * Once true, persist() never writes this entity again.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Held by refresh() so that only one refresh operation is started at a time.
     */
    protected final Object _refreshLock = new Object();

    /**
     * Created in postConstruct, once _signalFactory has been injected.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    private boolean _hasPostConstructed = false;

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /**
     * Used by ORMLite for loaded rows and foreign stubs; a loaded row matches the database.
     */
    Entity() {
        _persisted.set(true);
    }

    protected Entity(EntityDescriptor desc) {
        _entityId = desc.entityId;
        _name = desc.name;
        _version = desc.version;
        _publicationId = desc.publicationId;
        _selfHref = getSelfHrefFromDesc(desc);
        _latestVersionHref = getLatestVersionHrefFromDesc(desc);
        _published = desc.published;
        _created = desc.created;
        _modified = desc.modified;
        _isShell = desc.isShell != null && desc.isShell;
        _isSideloaded = desc.isSideloaded;
        _id = generateId(getType(), desc);
    }

    //region Statics

    /**
     * The id of the entity of the given type that the descriptor describes: the type, then its
     * self href, which names one version of it (or the versioned href built from its entity id).
     */
    public static String generateId(String type, EntityDescriptor desc) {
        String selfHref = getSelfHrefFromDesc(desc);
        return type + ID_DELIMITER + (selfHref != null ? selfHref : generateVersionedHref(desc.entityId, desc.version));
    }

    /**
     * The self href of one version of an entity. Entity ids of the form "urn:pub:type:name" map to
     * "/publication/pub/type/name", "urn:pub" to "/publication/pub"; a version is appended as
     * ";version=v".
     */
    public static String generateVersionedHref(String entityId, String version) {
        String href = entityId;
        if (entityId != null && entityId.startsWith("urn:")) {
            String[] parts = entityId.substring(4).split(":", 3);
            StringBuilder builder = new StringBuilder("/publication/").append(parts[0]);
            if (parts.length == 3) {
                builder.append('/').append(parts[1]).append('/').append(parts[2]);
            }
            href = builder.toString();
        }
        return version == null ? href : href + ";version=" + version;
    }

    /**
     * The type part of an id ("Article::::x" gives "Article"), or null without a delimiter.
     */
    public static String getTypeFromId(String id) {
        if (id == null) {
            return null;
        }
        int index = id.indexOf(ID_DELIMITER);
        return index < 0 ? null : id.substring(0, index);
    }

    /**
     * Loads an entity of the given type from the cache or the database; null for unknown types.
     */
    public static Entity<?> queryForId(String id, String type) throws SQLException {
        if (type == null) {
            return null;
        }
        switch (type) {
            case "Publication":
                synchronized (Publication.DATABASE_LOCK) {
                    return Publication.getDao().queryForId(id);
                }
            case "Layout":
                synchronized (Layout.DATABASE_LOCK) {
                    return Layout.getDao().queryForId(id);
                }
            case "CardTemplate":
                synchronized (CardTemplate.DATABASE_LOCK) {
                    return CardTemplate.getDao().queryForId(id);
                }
            case "SharedResource":
                synchronized (SharedResource.DATABASE_LOCK) {
                    return SharedResource.getDao().queryForId(id);
                }
            default:
                return ContentElement.queryById(id, type);
        }
    }

    private static String getSelfHrefFromDesc(EntityDescriptor desc) {
        if (desc.selfHref != null) {
            return desc.selfHref;
        }
        LinkDescriptor link = desc.links != null ? desc.links.get("self") : null;
        return link != null ? link.href : null;
    }

    private static String getLatestVersionHrefFromDesc(EntityDescriptor desc) {
        LinkDescriptor link = desc.links != null ? desc.links.get("latestVersion") : null;
        return link != null ? link.href : null;
    }
    //endregion

    //region Persistent
    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * The DAO of the concrete type; null for types without a table of their own.
     */
    protected Dao<T, String> getInternalDao() throws SQLException {
        return null;
    }

    /**
     * The lock shared by all database calls of the concrete type.
     */
    protected Object getDatabaseLock() {
        return this;
    }

    /**
     * Writes the entity when it changed since the last write and has not been unpersisted.
     */
    @SuppressWarnings("unchecked")
    public void persist() throws SQLException {
        Dao<T, String> dao = getInternalDao();
        if (dao == null) {
            return;
        }
        _readLock.lock();
        try {
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                synchronized (getDatabaseLock()) {
                    try {
                        dao.createOrUpdate((T) this);
                    } catch (SQLException e) {
                        _persisted.set(false);
                        throw e;
                    }
                }
                DpsLog.d(DpsLogCategory.DATABASE, "%s %s persisted.", getClass().getSimpleName(), _id);
            }
        } finally {
            _readLock.unlock();
        }
    }

    public void backgroundPersist() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist entity [%s]", Entity.this);
                }
            }
        });
    }
    //endregion

    //region Descriptor handling
    /**
     * Parses a delivery-service response into this type's descriptor; types that cannot be
     * fetched return null.
     */
    public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {
        return null;
    }

    /**
     * Merges the base fields of the descriptor. Null values leave a field unchanged. The returned
     * list is mutable so that subclasses can append their own changes to it.
     */
    @SuppressWarnings("unchecked")
    public List<PropertyChange<T>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
        _writeLock.lock();
        try {
            if (desc.name != null && !desc.name.equals(_name)) {
                changes.add(new PropertyChange<T>((T) this, "name", _name, desc.name, caller));
                _name = desc.name;
            }
            // A shell made from a link without a version takes the version it is completed with.
            if (_version == null && desc.version != null) {
                changes.add(new PropertyChange<T>((T) this, "version", null, desc.version, caller));
                _version = desc.version;
            }
            String selfHref = getSelfHrefFromDesc(desc);
            if (selfHref != null && !selfHref.equals(_selfHref)) {
                changes.add(new PropertyChange<T>((T) this, "selfHref", _selfHref, selfHref, caller));
                _selfHref = selfHref;
            }
            String latestHref = getLatestVersionHrefFromDesc(desc);
            if (latestHref != null && !latestHref.equals(_latestVersionHref)) {
                changes.add(new PropertyChange<T>((T) this, "latestVersionHref", _latestVersionHref, latestHref, caller));
                _latestVersionHref = latestHref;
            }
            if (desc.isShell != null && desc.isShell != _isShell) {
                changes.add(new PropertyChange<T>((T) this, "isShell", _isShell, desc.isShell, caller));
                _isShell = desc.isShell;
            }
            if (desc.published != null && !desc.published.equals(_published)) {
                changes.add(new PropertyChange<T>((T) this, "published", _published, desc.published, caller));
                _published = desc.published;
            }
            if (desc.created != null && !desc.created.equals(_created)) {
                changes.add(new PropertyChange<T>((T) this, "created", _created, desc.created, caller));
                _created = desc.created;
            }
            if (desc.modified != null && !desc.modified.equals(_modified)) {
                changes.add(new PropertyChange<T>((T) this, "modified", _modified, desc.modified, caller));
                _modified = desc.modified;
            }
            if (desc.publicationId != null && !desc.publicationId.equals(_publicationId)) {
                changes.add(new PropertyChange<T>((T) this, "publicationId", _publicationId, desc.publicationId, caller));
                _publicationId = desc.publicationId;
            }
            if (!changes.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }
        if (!changes.isEmpty() && !suppressChangeSignal && _changedSignal != null) {
            _changedSignal.dispatch(changes);
        }
        return changes;
    }

    /**
     * True when the descriptor describes this very version: same entity id and version, or this is
     * the shell made from a link to the descriptor's own (versioned) self href.
     */
    public boolean isSame(EntityDescriptor desc) {
        return desc != null && Objects.equal(getEntityId(), desc.entityId)
                && (Objects.equal(getVersion(), desc.version)
                    || (isShell() && getSelfHref() != null && getSelfHref().equals(getSelfHrefFromDesc(desc))));
    }

    /**
     * True when the descriptor is this version, or the same entity with an unchanged
     * modification date, so that nothing needs to be fetched for it.
     */
    public boolean isSimilar(EntityDescriptor desc) {
        if (isSame(desc)) {
            return true;
        }
        Date modified = getModified();
        return desc != null && Objects.equal(getEntityId(), desc.entityId)
                && modified != null && modified.equals(desc.modified);
    }
    //endregion

    //region Operations
    /**
     * Starts a refresh of this entity from the delivery service, or returns the one running.
     */
    public EntityRefreshOperation refresh() {
        synchronized (_refreshLock) {
            Operation<?> op = getCurrentStateChangingOperation();
            if (op instanceof EntityRefreshOperation) {
                return (EntityRefreshOperation) op;
            }
            EntityRefreshOperation refresh = _operationFactory.createEntityRefreshOperation(this);
            try {
                refresh.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
            return refresh;
        }
    }

    public Map<String, Operation<?>> getCurrentOperations() {
        return _operationOwnerDelegate.getCurrentOperations();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _writeLock.lock();
        try {
            _operationOwnerDelegate.registerOperation(operation);
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _writeLock.lock();
        try {
            _operationOwnerDelegate.operationComplete(operation);
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return validateOwnKey(key);
    }

    /**
     * Checks the key against this entity's own operations only.
     */
    boolean validateOwnKey(ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }
    //endregion

    //region Getters
    /**
     * The type name used in ids; taken from the id itself for foreign stubs.
     */
    public String getType() {
        return getTypeFromId(getId());
    }

    public String getId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * For subclasses whose id is not derived from a descriptor.
     */
    protected void setId(String id) {
        _writeLock.lock();
        try {
            _id = id;
        } finally {
            _writeLock.unlock();
        }
    }

    public String getEntityId() {
        _readLock.lock();
        try {
            return _entityId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getName() {
        _readLock.lock();
        try {
            return _name;
        } finally {
            _readLock.unlock();
        }
    }

    public String getVersion() {
        _readLock.lock();
        try {
            return _version;
        } finally {
            _readLock.unlock();
        }
    }

    public String getPublicationId() {
        _readLock.lock();
        try {
            return _publicationId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSelfHref() {
        _readLock.lock();
        try {
            return _selfHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getLatestVersionHref() {
        _readLock.lock();
        try {
            return _latestVersionHref;
        } finally {
            _readLock.unlock();
        }
    }

    public Date getPublished() {
        _readLock.lock();
        try {
            return _published;
        } finally {
            _readLock.unlock();
        }
    }

    public Date getCreated() {
        _readLock.lock();
        try {
            return _created;
        } finally {
            _readLock.unlock();
        }
    }

    public Date getModified() {
        _readLock.lock();
        try {
            return _modified;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * A shell knows only its links and names; it must be refreshed before it is shown.
     */
    public boolean isShell() {
        _readLock.lock();
        try {
            return _isShell;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSideloaded() {
        _readLock.lock();
        try {
            return _isSideloaded;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The reference of the publication that holds this entity, or null if none is stored; an
     * entity that names no publication belongs to the application's publication.
     */
    @SuppressWarnings("unchecked")
    public UnversionedReference<Publication> getPublication() {
        String publicationId = getPublicationId();
        if (publicationId == null) {
            return MainApplication.getPublication();
        }
        try {
            synchronized (UnversionedReference.DATABASE_LOCK) {
                return (UnversionedReference<Publication>) UnversionedReference.getDao().queryForId(publicationId);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the publication of %s", _id);
            return null;
        }
    }

    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return _changedSignal;
    }
    //endregion

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        return Objects.equal(getId(), ((Entity<?>) other).getId());
    }

    @Override
    public int hashCode() {
        String id = getId();
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    @Override
    public String toString() {
        return "[" + getClass().getSimpleName() + " " + getId() + "]";
    }
}
