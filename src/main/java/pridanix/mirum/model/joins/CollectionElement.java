/*
 * Persists where one content element sits inside a collection: the collection, the chunk and
 * position, the card template and the scroll position, with the element itself named by identifier
 * and type. Rows are written and deleted through a lazily created ORMLite DAO, and foreign objects
 * and the content element are loaded from the database on first access. A read-write lock guards
 * most fields, while two flags track save state: setters clear _persisted so the next persist
 * writes, and _unpersisted blocks writes for elements that are not meant to be stored or were
 * deleted. Injection and postConstruct must run before the change signal is used.
 */
package pridanix.mirum.model.joins;

import pridanix.mirum.collectionview.controller.NavigationController;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Banner;
import pridanix.mirum.model.Card;
import pridanix.mirum.model.CardTemplate;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.ScrollPosition;
import pridanix.mirum.model.enums.EntityType;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationOwner;
import pridanix.mirum.operation.OperationOwnerDelegate;
import pridanix.mirum.persistence.PersistenceManager;
import pridanix.mirum.persistence.Persistent;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.ModificationKey;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class CollectionElement implements OperationOwner, Persistent {

    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Created on first use by getDao and then reused; the static _persistenceManager must already
     * be injected before that first call.
     */
    static Dao<CollectionElement, Integer> _dao = null;

    public static Dao<CollectionElement, Integer> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(CollectionElement.class, Integer.class);
        }
        return _dao;
    }

    /**
     * Serializes this class's DAO writes and deletes in persist and unpersist.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Created in postConstruct; every dispatch below assumes it is already set.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<CollectionElement>>> _changedSignal;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SignalFactory _signalFactory;

    @DatabaseField(generatedId=true)
    private int _id;

    @DatabaseField(columnName = "contentElementId", indexName = "contentQueryIndex")
    private String _contentElementIdentifier;

    @DatabaseField(columnName = "contentElementType")
    private EntityType _contentElementType;

    @DatabaseField(columnName = "sortValue")
    private String _sortValue;

    /**
     * Together with index and collection this forms a unique combination, so two rows cannot share
     * one chunk slot in the same collection.
     */
    @DatabaseField(columnName = "chunkId", indexName = "contentQueryIndex", uniqueCombo = true)
    private int _chunkId;

    @DatabaseField(columnName = "index", indexName = "contentQueryIndex", uniqueCombo = true)
    private int _index;

    @DatabaseField(columnName = "cardTemplateId", foreign = true)
    private CardTemplate _cardTemplate;

    /**
     * ORMLite fills this with an object carrying only the id; getCollection replaces it with the
     * full row on first call.
     */
    @DatabaseField(columnName="collectionId", foreign=true, indexName = "contentQueryIndex", uniqueCombo = true)
    private Collection _collection;

    /**
     * Neither content reference is a database column; both are filled by the constructor,
     * postConstruct or lazily by their getters.
     */
    private UnversionedReference<ContentElement> _unversionedContentElement = null;

    private ContentElement<?> _versionedContentElement = null;

    private boolean _hasPostConstructed = false;

    @DatabaseField(columnName = "scrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    private Card _card = null;

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    private final AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedCollection = new AtomicBoolean(false);
    private final AtomicBoolean _hasCreatedCard = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    /**
     * False means fields changed since the last save, so persist writes; true means there is
     * nothing to write.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);

    /**
     * True for elements created with persisted false and after a successful unpersist; while true,
     * persist never writes.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    private boolean _isReady = false;
    private boolean _isPaywallShown = false;

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    /**
     * Used by the injection adapter and when ORMLite reads rows; marks the element as saved so
     * persist does nothing until a setter clears the flag.
     */
    CollectionElement() {
        super();
        _persisted.set(true);
    }

    public CollectionElement(Collection collection, ContentElement<?> contentElement, int chunkId,
                             int index, String sortValue, CardTemplate cardTemplate, boolean persisted) {
        super();
        _collection = collection;
        _versionedContentElement = contentElement;
        _contentElementIdentifier = getIdentifier(contentElement);
        _contentElementType = EntityType.parse(contentElement);
        _chunkId = chunkId;
        _index = index;
        _sortValue = sortValue;
        _cardTemplate = cardTemplate;
        // The given collection and template are full objects, so the lazy database reloads in the
        // getters are skipped.
        _hasLoadedCardTemplate.set(true);
        _hasLoadedCollection.set(true);
        // Passing persisted false makes this element transient: persist skips it for as long as it
        // exists.
        _unpersisted.set(!persisted);

        // Sideloaded elements are kept directly so getContentElement returns them without a
        // database lookup.
        if (contentElement.isSideloaded()) {
            _sideloadedContentElement = contentElement;
        }
    }

    /**
     * Only articles, banners and collections yield an identifier here; any other type yields null.
     */
    private String getIdentifier(ContentElement contentElement) {
        if (contentElement instanceof Article) {
            return ((Article)contentElement).getId();
        } else if (contentElement instanceof Banner) {
            return ((Banner)contentElement).getId();
        } else if (contentElement instanceof Collection) {
            return ((Collection)contentElement).getEntityId();
        }
        return null;
    }

    public Collection getCollection() {
        synchronized (_hasLoadedCollection) {
            // getAndSet lets only the first caller query; if the query fails the flag stays set,
            // so the id-only object is kept and no retry happens.
            if (!_hasLoadedCollection.getAndSet(true) && _collection != null) {
                synchronized (Collection.DATABASE_LOCK) {
                    try {
                        _collection = Collection.getDao().queryForId(_collection.getId());
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Collection from Database");
                    }
                }
            }
        }

        _readLock.lock();
        try {
            return _collection;
        } finally {
            _readLock.unlock();
        }
    }

    public ContentElement<?> getContentElement() {
        // Sideloaded content takes precedence over both database paths.
        if (_sideloadedContentElement != null) {
            return _sideloadedContentElement;
        }

        _readLock.lock();
        try {
            // Versioned content is fetched once by identifier and type string and then cached;
            // unversioned content is read through its reference, which each call asks for its
            // current element.
            if (isVersioned()) {
                if (_versionedContentElement == null) {
                    _versionedContentElement = ContentElement.queryById(_contentElementIdentifier, _contentElementType.toString());
                }
                return _versionedContentElement;
            } else {
                return getUnversionedReference().getCurrent();
            }
        } catch (SQLException e) {
            // A database failure is logged and the method returns null.
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem getting a ContentElement");
        } finally {
            _readLock.unlock();
        }
        return null;
    }

    public boolean isVersioned() {
        _readLock.lock();
        try {
            // VIEW logs a warning and falls through, so both VIEW and FILTERED_COLLECTION return
            // false; every other type counts as versioned.
            switch (_contentElementType) {
                case VIEW:
                    DpsLog.w(DpsLogCategory.MODEL, "CollectionElement contains an unfiltered collection");
                case FILTERED_COLLECTION:
                    return false;
                default:
                    return true;
            }
        } finally {
            _readLock.unlock();
        }
    }

    public void setChunkId(int id) {
        _writeLock.lock();
        try {
            _chunkId = id;
            // Clearing the flag makes the next persist write the new chunk.
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    public int getChunkId() {
        _readLock.lock();
        try {
            return _chunkId;
        } finally {
            _readLock.unlock();
        }
    }

    public int getIndex() {
        _readLock.lock();
        try {
            return _index;
        } finally {
            _readLock.unlock();
        }
    }

    public void setIndex(int index) {
        _writeLock.lock();
        try {
            _index = index;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * False only for banners; if the content element cannot be loaded, the null result is not a
     * Banner, so this returns true.
     */
    public boolean isViewable() {
        // Todo: Add a condition to check if we support the ContentElement type
        return !(getContentElement() instanceof Banner);
    }

    public int getId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSortValue() {
        _readLock.lock();
        try {
            return _sortValue;
        } finally {
            _readLock.unlock();
        }
    }

    public CardTemplate getCardTemplate() {
        synchronized (_hasLoadedCardTemplate) {
            // Same lazy load as getCollection: one query on the first call, and no retry after a
            // failure.
            if (!_hasLoadedCardTemplate.getAndSet(true) && _cardTemplate != null) {
                synchronized (CardTemplate.DATABASE_LOCK) {
                    try {
                        _cardTemplate = CardTemplate.getDao().queryForId(_cardTemplate.getId());
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load CardTemplate from Database");
                    }
                }
            }
        }

        _readLock.lock();
        try {
            return _cardTemplate;
        } finally {
            _readLock.unlock();
        }
    }

    public Signal<List<PropertyChange<CollectionElement>>> getChangedSignal() {
        return _changedSignal;
    }

    public UnversionedReference<ContentElement> getUnversionedReference() {
        // Loaded by content identifier on the first call; after a failure the field stays null, so
        // the next call queries again.
        if (_unversionedContentElement == null) {
            try {
                synchronized (UnversionedReference.DATABASE_LOCK) {
                    _unversionedContentElement = UnversionedReference.getDao().queryForId(_contentElementIdentifier);
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Unversioned Collection reference form the Database");
            }
        }
        return _unversionedContentElement;
    }

    /**
     * Runs persist on the executor; SQL failures are only logged at debug level and are not
     * reported to the caller.
     */
    public void backgroundPersist() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.d(DpsLogCategory.DATABASE, "Fail to persist CollectionElement");
                }
            }
        });
    }

    public void setScrollPosition(ScrollPosition newPosition, NavigationController.ScrollDescriptor descriptor,
                                  boolean forceSignalDispatch) {
        boolean requiresDispatch = forceSignalDispatch;

        _writeLock.lock();

        // The old value is read after taking the lock, so the signal reports the position that was
        // actually replaced.
        ScrollPosition oldPosition = _scrollPosition;

        try {
            // Both null: nothing changes. One null: the position is replaced and marked unsaved,
            // but a signal goes out only when forced. Both set and unequal: a signal also goes out
            // when the interval index window differs, so two positions that differ but share the
            // same window update the field without dispatching.
            if(_scrollPosition != null || newPosition != null) {
                if (_scrollPosition != null && newPosition != null) {
                    if (!_scrollPosition.equals(newPosition)) {
                        requiresDispatch |= !_scrollPosition.equalsIntervalIndexWindow(newPosition);

                        _scrollPosition = newPosition;
                        _persisted.set(false);
                    }
                } else {
                    _scrollPosition = newPosition;
                    _persisted.set(false);
                }
            }
        } finally {
            _writeLock.unlock();
        }

        if (_versionedContentElement != null) {
            DpsLog.v(DpsLogCategory.MODEL, "setScrollPosition %s on %s",
                    _scrollPosition,
                    _versionedContentElement.getName());
        }

        // Dispatch happens after the write lock is released, so the lock is not held while
        // listeners run.
        if (requiresDispatch) {
            _changedSignal.dispatch(
                PropertyChange.createList(
                    this,
                    "scrollPosition",
                    oldPosition,
                    newPosition,
                    descriptor));
        }
    }

    public ScrollPosition getScrollPosition() {
        _readLock.lock();
        try {
            return _scrollPosition;
        } finally {
            _readLock.unlock();
        }
    }

    public void setReady(boolean ready) {
        List<PropertyChange<CollectionElement>> changeList = null;

        // The change is recorded before the field is updated so it carries the old value, and no
        // signal is sent when the value is unchanged; these flags are not guarded by the lock.
        if (ready != _isReady) {
            changeList = PropertyChange.createList(this,
                    "isReady",
                    _isReady,
                    ready);
            _isReady = ready;
        }
        if (changeList != null && !changeList.isEmpty()) {
            _changedSignal.dispatch(changeList);
        }
    }

    public boolean isReady() {
        return _isReady;
    }

    public void setPaywallShown(boolean paywallShown) {
        List<PropertyChange<CollectionElement>> changeList = null;

        // Same pattern as setReady: dispatch only on an actual change.
        if (paywallShown != _isPaywallShown) {
            changeList = PropertyChange.createList(this,
                    "isPaywallShown",
                    _isPaywallShown,
                    paywallShown);
            _isPaywallShown = paywallShown;
        }
        if (changeList != null && !changeList.isEmpty()) {
            _changedSignal.dispatch(changeList);
        }
    }

    public boolean isPaywallShown() {
        return _isPaywallShown;
    }

    public boolean canUpdate() {
        // Versioned content can never be updated; otherwise the unversioned reference decides.
        if (isVersioned()) {
            return false;
        } else {
            return getUnversionedReference().canUpdate();
        }
    }

    /**
     * Set only by the constructor for sideloaded content and never stored in the database.
     */
    private ContentElement<?> _sideloadedContentElement = null;

    /**
     * Must run after injection, since it uses the injected factories; afterwards
     * shouldPostConstruct reports false.
     */
    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
        // For content types that are not versioned, a reference is obtained or created from the
        // supplied element so getContentElement can read it through getUnversionedReference.
        if (_versionedContentElement != null && !isVersioned()) {
            _unversionedContentElement = _entityFactory.getOrCreateUnversionedReference(_versionedContentElement.getEntityId(), _versionedContentElement);
        }
    }

    private boolean shouldPersist() {
        // Elements of search collections are never written or deleted, while elements with no
        // collection are.
        return _collection == null || !_collection.isSearch();
    }

    public void persist() throws SQLException {
        if (shouldPersist()) {
            _readLock.lock();
            try {
                // getAndSet claims the write so concurrent callers write only once, and a failed
                // write resets the flag so a later persist retries. Holding the read lock keeps
                // setters, which need the write lock, from changing fields mid-write.
                if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                    synchronized (DATABASE_LOCK) {
                        try {
                            getDao().createOrUpdate(this);
                        } catch (SQLException e) {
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

    public void unpersist() throws SQLException {
        if (shouldPersist()) {
            _writeLock.lock();
            try {
                // Deletes only once; on success _persisted is set so a later persist has nothing
                // to write, and on failure the flag is reset so unpersist can be retried.
                if (!_unpersisted.getAndSet(true)) {
                    synchronized (DATABASE_LOCK) {
                        try {
                            getDao().delete(this);
                        } catch (SQLException e) {
                            _unpersisted.set(false);
                            throw e;
                        }
                    }
                    _persisted.set(true);
                }
            } finally {
                _writeLock.unlock();
            }
        }
    }
    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        // Registration and completion take the write lock, while getCurrentStateChangingOperation
        // and validateKey delegate without locking.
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
        return _operationOwnerDelegate.validateKey(key);
    }

    public boolean isTopLevelCollection() {
        // Reads _collection directly, without the lazy load in getCollection, and is true only
        // when there is neither a parent collection nor sideloaded content.
        return _collection == null && _sideloadedContentElement == null;
    }
}
