/*
 * Models a collection of content elements as the delivery service describes it, with its layout,
 * elements link, background and display flags stored in an ORMLite table. The constructor copies
 * the descriptor; postConstruct caches the instance, resolves the layout through the entity
 * factory and builds the leading chunk from the first elements page. An update compares each
 * field, treats nulls as "not sent" and completes a shell the same way. Filtered views are kept
 * per id in a map and rebuilt from stored FilteredCollectionData. Chunks are created lazily, and
 * refresh and load-more hand back an operation that is already running rather than start another.
 */
package pridanix.mirum.model;

import pridanix.mirum.collectionview.controller.LoadAtTarget;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.Entitlement;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.model.vo.CollectionDescriptor;
import pridanix.mirum.model.vo.ElementsDescriptor;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.model.vo.LinkDescriptor;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.collection.CollectionLoadMoreElementsOperation;
import pridanix.mirum.operation.refresh.EntityRefreshOperation;
import pridanix.mirum.persistence.ModelObjectCache;
import pridanix.mirum.persistence.PersistenceManager;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;
import pridanix.mirum.utils.EntityDeliveryServiceParser;
import pridanix.mirum.utils.EntityDeliveryServiceParserException;
import pridanix.mirum.utils.ModificationKey;
import pridanix.mirum.utils.PrimitiveUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A collection ("view") as the delivery service sends it. Its elements are kept in paged chunks
 * (CollectionChunks); what one user may see of it is a FilteredCollection, created per visibility
 * hash by getOrCreateFilteredCollection.
 */
@DatabaseTable
public class Collection extends ContentElement<Collection> {

    /**
     * One lock object shared by every collection and handed out through getDatabaseLock.
     */
    public static final Object DATABASE_LOCK = new Object();

    @Inject
    static PersistenceManager _persistenceManager;

    static Dao<Collection, String> _dao = null;

    /**
     * Creates the DAO on the first call and reuses it afterwards; _persistenceManager must already
     * be injected.
     */
    public static Dao<Collection, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(Collection.class, "Collection");
        }
        return _dao;
    }

    @Inject
    EntityDeliveryServiceParser _entityParser;

    @Inject
    EntityFactory _entityFactory;

    /**
     * What a tap on the collection's card opens.
     */
    public enum OpenTo {
        BROWSE_PAGE, CONTENT_VIEW;

        /**
         * "contentView" in any case gives CONTENT_VIEW; any other value, null included, gives
         * BROWSE_PAGE.
         */
        public static OpenTo parse(String value) {
            return "contentView".equalsIgnoreCase(value) ? CONTENT_VIEW : BROWSE_PAGE;
        }
    }

    /**
     * Where the content view starts when the collection is opened again.
     */
    public enum ReadingPosition {
        RETAIN, RESET;

        /**
         * "reset" in any case gives RESET; any other value, null included, gives RETAIN.
         */
        public static ReadingPosition parse(String value) {
            return "reset".equalsIgnoreCase(value) ? RESET : RETAIN;
        }
    }

    //region DB Fields
    @DatabaseField(columnName = "layoutId", foreign = true)
    private Layout _layout;
    /**
     * Base URL that CollectionChunks.loadAt extends with an element name to fetch the page around
     * that element.
     */
    @DatabaseField(columnName = "elementsHref")
    private String _elementsHref;
    /**
     * Stored as a serialized blob; it is replaced whole when an update brings a background that is
     * not equal to the current one.
     */
    @DatabaseField(columnName = "backgroundHref", dataType = DataType.SERIALIZABLE)
    private DynamicSizedImageHref _backgroundHref;
    @DatabaseField(columnName = "isSearch")
    private boolean _isSearch;
    @DatabaseField(columnName = "searchKeyword")
    private String _searchKeyword;
    @DatabaseField(columnName = "openTo")
    private String _openTo;
    @DatabaseField(columnName = "readingPosition")
    private String _readingPosition;
    @DatabaseField(columnName = "allowDownload")
    private boolean _allowDownload;
    @DatabaseField(columnName = "isIssue")
    private boolean _isIssue;
    @DatabaseField(columnName = "horizontalNavigation")
    private boolean _horizontalNavigation;
    /**
     * Serialized as a whole map; an update replaces it only when the new map is non-null and not
     * equal to the stored one.
     */
    @DatabaseField(columnName = "restrictedCollectionMap", dataType = DataType.SERIALIZABLE)
    private HashMap<String, String> _restrictedCollectionMap;
    /**
     * Changed only by incrementViewCount.
     */
    @DatabaseField(columnName = "viewCount")
    private int _viewCount;
    //endregion

    private final AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);
    /**
     * Created on the first getChunks call, not in the constructors.
     */
    private CollectionChunks _chunks = null;
    /**
     * First elements page, kept only until postConstruct builds the leading chunk from it.
     */
    private ElementsDescriptor _elementsDescriptor = null;
    /**
     * Held from the descriptor until postConstruct or a completing update resolves it into
     * _layout.
     */
    private LinkDescriptor _layoutLink = null;
    /**
     * Keyed by filtered collection id; every access synchronizes on this map.
     */
    private final Map<String, FilteredCollection> _filteredCollections = new HashMap<String, FilteredCollection>();

    /**
     * Used for rows read from the database: _hasLoadedLayout stays false, so the first getLayout
     * call reloads the layout row.
     */
    Collection() {
        super();
    }

    public Collection(CollectionDescriptor desc) {
        super(desc);
        _isSearch = PrimitiveUtils.safeAssign(desc.isSearch);
        _searchKeyword = desc.searchKeyword;
        _openTo = desc.openTo;
        _readingPosition = desc.readingPosition;
        _allowDownload = PrimitiveUtils.safeAssign(desc.allowDownload);
        _isIssue = PrimitiveUtils.safeAssign(desc.isIssue);
        _horizontalNavigation = PrimitiveUtils.safeAssign(desc.horizontalNavigation);
        _restrictedCollectionMap = desc.restrictedCollectionMap;
        _elementsDescriptor = desc.elements;
        // With no links map, the layout link, elements href and background all stay null.
        if (desc.links != null) {
            _layoutLink = desc.links.get("layout");
            LinkDescriptor elements = desc.links.get("elements");
            _elementsHref = elements != null ? elements.href : null;
            LinkDescriptor background = desc.links.get("background");
            _backgroundHref = background != null ? new DynamicSizedImageHref(background) : null;
        }
        // The layout is set from the link in postConstruct, so getLayout must not read it from the
        // database.
        _hasLoadedLayout.set(true);
    }

    /**
     * Registers this collection in the cache. A new, complete collection finds its layout and
     * builds its leading chunk from the first elements page of its descriptor.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        // Filtered views end here: they are not cached under a Collection id and resolve no layout
        // and no chunks.
        if (isFiltered()) {
            return;
        }
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(Collection.class, getId(), this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
        }
        // Runs only for an instance not yet persisted, not a shell and given a layout link; a row
        // read from the database keeps its stored foreign layout.
        if (!_persisted.get() && !isShell() && _layoutLink != null) {
            _layout = _entityFactory.getOrCreateLayout(_entityParser.linkToLayoutDescriptor(_layoutLink));
        }
        // A shell does not build chunks here. Clearing the descriptor afterwards makes sure the
        // first page is used only once.
        if (_elementsDescriptor != null && !isShell()) {
            getChunks().initLeadingChunk(_elementsDescriptor);
            _elementsDescriptor = null;
        }
    }

    @Override
    public String getType() {
        return "Collection";
    }

    /**
     * True for the filtered views, which share this class but keep no row and no chunks of their
     * own.
     */
    protected boolean isFiltered() {
        return false;
    }

    @Override
    protected Dao<Collection, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    /**
     * Search results are never stored.
     */
    @Override
    public void persist() throws SQLException {
        // A search collection's own row is never written, though its changes are still tracked in
        // memory.
        if (!isSearch()) {
            super.persist();
        }
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {
        return _entityParser.parseCollection(inputStream);
    }

    /**
     * Search collections are refreshed through the search request, the others through the view
     * request; a running refresh is returned instead of a new one.
     */
    @Override
    public EntityRefreshOperation refresh() {
        // Holding _refreshLock makes check and start one step, so two callers cannot each start a
        // refresh.
        synchronized (_refreshLock) {
            // Only a running refresh is reused; another kind of state-changing operation does not
            // stop a new refresh from starting.
            Operation<?> op = getCurrentStateChangingOperation();
            if (op instanceof EntityRefreshOperation) {
                return (EntityRefreshOperation) op;
            }
            EntityRefreshOperation refresh = isSearch()
                    ? _operationFactory.createSearchRefreshOperation(this)
                    : _operationFactory.createCollectionRefreshOperation(this);
            try {
                // A DoubleStartException is only logged, and the operation is returned either way.
                refresh.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
            return refresh;
        }
    }

    @Override
    public List<PropertyChange<Collection>> updateWith(ModificationKey key, Object caller, EntityDescriptor descriptor, boolean suppressChangeSignal) {
        if (!(descriptor instanceof CollectionDescriptor)) {
            throw new IllegalArgumentException("You must provide a CollectionDescriptor to update a Collection");
        }
        CollectionDescriptor desc = (CollectionDescriptor) descriptor;
        _writeLock.lock();
        // Captured under the write lock before the superclass update, which is what can turn a
        // shell into a complete collection.
        boolean wasShell = isShell();
        List<PropertyChange<Collection>> changes = null;
        try {
            // The superclass signal is suppressed so that all changes go out in the one dispatch
            // in the finally block.
            changes = super.updateWith(key, caller, descriptor, true);
            // A shell that this update completes takes its layout and first elements page, as a
            // new complete collection does in postConstruct.
            if (wasShell && !isShell()) {
                if (desc.links != null && desc.links.containsKey("layout")) {
                    _layoutLink = desc.links.get("layout");
                    Layout layout = _entityFactory.getOrCreateLayout(_entityParser.linkToLayoutDescriptor(_layoutLink));
                    changes.add(new PropertyChange<Collection>(this, "layout", _layout, layout, caller));
                    _layout = layout;
                    _hasLoadedLayout.set(true);
                }
                if (desc.links != null && desc.links.containsKey("elements")) {
                    // The elements link changes without a change entry, so listeners are not told
                    // about it.
                    _elementsHref = desc.links.get("elements").href;
                }
                if (desc.elements != null) {
                    // The leading chunk is built while the write lock is still held.
                    getChunks().initLeadingChunk(desc.elements);
                }
            }
            // A null descriptor value means "not sent" and never clears the stored value.
            if (desc.openTo != null && !desc.openTo.equals(_openTo)) {
                changes.add(new PropertyChange<Collection>(this, "openTo", _openTo, desc.openTo, caller));
                _openTo = desc.openTo;
            }
            if (desc.readingPosition != null && !desc.readingPosition.equals(_readingPosition)) {
                changes.add(new PropertyChange<Collection>(this, "readingPosition", _readingPosition, desc.readingPosition, caller));
                _readingPosition = desc.readingPosition;
            }
            // desc.allowDownload is checked for null before the comparison unboxes it; the same
            // holds for isIssue and horizontalNavigation below.
            if (desc.allowDownload != null && desc.allowDownload != _allowDownload) {
                changes.add(new PropertyChange<Collection>(this, "allowDownload", _allowDownload, desc.allowDownload, caller));
                _allowDownload = desc.allowDownload;
            }
            if (desc.isIssue != null && desc.isIssue != _isIssue) {
                changes.add(new PropertyChange<Collection>(this, "isIssue", _isIssue, desc.isIssue, caller));
                _isIssue = desc.isIssue;
            }
            if (desc.horizontalNavigation != null && desc.horizontalNavigation != _horizontalNavigation) {
                changes.add(new PropertyChange<Collection>(this, "horizontalNavigation", _horizontalNavigation, desc.horizontalNavigation, caller));
                _horizontalNavigation = desc.horizontalNavigation;
            }
            if (desc.searchKeyword != null && !desc.searchKeyword.equals(_searchKeyword)) {
                changes.add(new PropertyChange<Collection>(this, "searchKeyword", _searchKeyword, desc.searchKeyword, caller));
                _searchKeyword = desc.searchKeyword;
            }
            if (desc.restrictedCollectionMap != null && !desc.restrictedCollectionMap.equals(_restrictedCollectionMap)) {
                changes.add(new PropertyChange<Collection>(this, "restrictedCollectionMap", _restrictedCollectionMap, desc.restrictedCollectionMap, caller));
                _restrictedCollectionMap = desc.restrictedCollectionMap;
            }
            if (desc.links != null && desc.links.containsKey("background")) {
                // A background link is compared by DynamicSizedImageHref.equals, so an equal link
                // produces no change.
                DynamicSizedImageHref background = new DynamicSizedImageHref(desc.links.get("background"));
                if (!background.equals(_backgroundHref)) {
                    changes.add(new PropertyChange<Collection>(this, "backgroundHref", _backgroundHref, background, caller));
                    _backgroundHref = background;
                }
            }
            // Any change, from the superclass or from this method, flags the row for the next
            // persist.
            if (!changes.isEmpty()) {
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
            // Dispatched after unlocking so handlers do not run under the write lock; changes is
            // still null only when the superclass update threw.
            if (changes != null && !changes.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changes);
            }
        }
        return changes;
    }

    //region Keys
    /**
     * Keys of this collection's filtered collections are accepted too, so that their operations
     * can change the collection they show.
     */
    @Override
    public boolean validateKey(ModificationKey key) {
        // The collection's own key is checked first, then each filtered view's own key while the
        // map is locked.
        if (validateOwnKey(key)) {
            return true;
        }
        synchronized (_filteredCollections) {
            for (FilteredCollection filtered : _filteredCollections.values()) {
                if (filtered.validateOwnKey(key)) {
                    return true;
                }
            }
        }
        return false;
    }
    //endregion

    //region Filtered collections
    /**
     * "FilteredCollection::::href::::hash" gives "Collection::::href".
     */
    public static String getCollectionIdFromFilteredCollectionId(String filteredCollectionId) {
        // An id without the prefix is handled the same way. lastIndexOf drops only the part after
        // the last delimiter, so an href that itself contains the delimiter keeps it, and an id
        // with no delimiter is used whole.
        String prefix = "FilteredCollection" + ID_DELIMITER;
        String rest = filteredCollectionId.startsWith(prefix) ? filteredCollectionId.substring(prefix.length()) : filteredCollectionId;
        int index = rest.lastIndexOf(ID_DELIMITER);
        return "Collection" + ID_DELIMITER + (index < 0 ? rest : rest.substring(0, index));
    }

    /**
     * Returns the in-memory filtered collection with that id, or rebuilds it from its stored
     * FilteredCollectionData; null when neither exists.
     */
    public FilteredCollection getOrCreateFilteredCollection(String filteredCollectionId) {
        // Lookup and insertion happen under one lock, so two callers cannot build two views for
        // the same id.
        synchronized (_filteredCollections) {
            FilteredCollection filtered = _filteredCollections.get(filteredCollectionId);
            if (filtered == null) {
                // Only consulted on a memory miss; a rebuilt view is cached so later calls skip
                // the database.
                FilteredCollectionData data = FilteredCollectionData.queryForId(filteredCollectionId);
                if (data != null) {
                    filtered = _entityFactory.createFilteredCollection(this, data);
                    _filteredCollections.put(filteredCollectionId, filtered);
                }
            }
            return filtered;
        }
    }

    /**
     * Returns the filtered collection for the visibility data, creating and storing it when new.
     */
    public FilteredCollection getOrCreateFilteredCollection(String visibilityHash, HashMap<String, Boolean> visibilityMap) {
        // The id depends only on this collection and the hash, so equal hashes map to the same
        // view.
        String id = FilteredCollectionData.generateId(this, visibilityHash);
        synchronized (_filteredCollections) {
            // The monitor is reentrant, so this nested call checks memory and then storage under
            // the same lock.
            FilteredCollection filtered = getOrCreateFilteredCollection(id);
            if (filtered == null) {
                // Reached only when neither memory nor storage holds the id; the given visibility
                // map goes into the new data.
                FilteredCollectionData data = new FilteredCollectionData(this, visibilityHash, visibilityMap);
                filtered = _entityFactory.createFilteredCollection(this, data);
                _filteredCollections.put(id, filtered);
            }
            return filtered;
        }
    }

    public boolean hasFilteredCollection(String filteredCollectionId) {
        synchronized (_filteredCollections) {
            // Checks memory and then storage, but creates nothing.
            return _filteredCollections.containsKey(filteredCollectionId)
                    || FilteredCollectionData.queryForId(filteredCollectionId) != null;
        }
    }
    //endregion

    //region Chunks
    public synchronized CollectionChunks getChunks() {
        // Synchronized on the collection itself, so concurrent first calls create only one chunk
        // list.
        if (_chunks == null) {
            _chunks = _entityFactory.createCollectionChunks(this);
        }
        return _chunks;
    }

    public ISignalingPagedChunk getLeadingChunk() {
        // Null when no chunk has been built, stored or loaded yet.
        return getChunks().getLeadingChunk();
    }

    /**
     * Loads another page of the chunk, or returns the load already running on it.
     */
    public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk chunk, ISignalingPagedChunk.LoadMoreOption option) {
        // Locking the chunk makes check and start one step per chunk; loads on different chunks
        // can run at the same time.
        synchronized (chunk) {
            Operation<?> op = chunk.getCurrentStateChangingOperation();
            if (op instanceof CollectionLoadMoreElementsOperation) {
                return (CollectionLoadMoreElementsOperation) op;
            }
            // A DoubleStartException is only logged, and the new operation is returned either way.
            CollectionLoadMoreElementsOperation load = _operationFactory.createCollectionLoadMoreElementsOperation(chunk, option);
            try {
                load.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
            }
            return load;
        }
    }

    /**
     * Loads the page holding the target; blocks, so call it from an operation.
     */
    public ISignalingPagedChunk loadAtSync(LoadAtTarget target) throws Throwable {
        return getChunks().loadAt(target);
    }

    public CardMatrix getMatrix() {
        Layout layout = getLayout();
        // A missing layout or a value below 1 gives one column. For example, 3 cells per row and 7
        // viewable elements give columns 3 and rows (7 + 2) / 3 = 3; no elements give 0 rows.
        int columns = layout != null ? Math.max(1, layout.getCellsPerRow()) : 1;
        ISignalingPagedChunk leading = getLeadingChunk();
        int count = leading != null ? leading.currentViewableSize() : 0;
        return new CardMatrix(columns, (count + columns - 1) / columns);
    }
    //endregion

    //region Getters
    public Layout getLayout() {
        synchronized (_hasLoadedLayout) {
            // getAndSet lets only the first call after a database read do the query; ORMLite fills
            // a foreign field with little more than its id. A failed query is not retried and
            // leaves that partial layout in place.
            if (!_hasLoadedLayout.getAndSet(true) && _layout != null) {
                synchronized (Layout.DATABASE_LOCK) {
                    try {
                        // queryForId returns null when the row is gone, so the layout can become
                        // null here.
                        _layout = Layout.getDao().queryForId(_layout.getId());
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load Layout from Database");
                    }
                }
            }
        }
        // The lazy load above uses its own monitor; only the final read takes the read lock.
        _readLock.lock();
        try {
            return _layout;
        } finally {
            _readLock.unlock();
        }
    }

    public String getElementsHref() {
        _readLock.lock();
        try {
            return _elementsHref;
        } finally {
            _readLock.unlock();
        }
    }

    public DynamicSizedImageHref getDynamicBackgroundHref() {
        _readLock.lock();
        try {
            return _backgroundHref;
        } finally {
            _readLock.unlock();
        }
    }

    public DynamicSizedImageHref getBackgroundHref() {
        // Returns the same href as getDynamicBackgroundHref.
        return getDynamicBackgroundHref();
    }

    public boolean isSearch() {
        _readLock.lock();
        try {
            return _isSearch;
        } finally {
            _readLock.unlock();
        }
    }

    public String getSearchKeyword() {
        _readLock.lock();
        try {
            return _searchKeyword;
        } finally {
            _readLock.unlock();
        }
    }

    public OpenTo getOpenTo() {
        _readLock.lock();
        try {
            return OpenTo.parse(_openTo);
        } finally {
            _readLock.unlock();
        }
    }

    public ReadingPosition getReadingPosition() {
        _readLock.lock();
        try {
            return ReadingPosition.parse(_readingPosition);
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isPinnable() {
        _readLock.lock();
        try {
            // Pinnable is the allowDownload flag from the descriptor.
            return _allowDownload;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isIssue() {
        _readLock.lock();
        try {
            return _isIssue;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isHorizontalNavigationEnabled() {
        _readLock.lock();
        try {
            return _horizontalNavigation;
        } finally {
            _readLock.unlock();
        }
    }

    public HashMap<String, String> getRestrictedContentMetadataMap() {
        _readLock.lock();
        try {
            return _restrictedCollectionMap;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * The cached entitlement for the collection's product ids, or null.
     */
    public Entitlement getEntitlement() {
        // Uses only an entitlement the service already holds; nothing is requested here.
        return _entitlementService.getExistingEntitlement(getProductIds());
    }

    /**
     * Counts how often the collection was opened and returns the new count.
     */
    public int incrementViewCount() {
        int count;
        _writeLock.lock();
        try {
            // Pre-increment returns the new value: a count of 4 returns 5.
            count = ++_viewCount;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
        // Runs after the write lock is released, so the persist does not happen under it.
        backgroundPersist();
        return count;
    }
    //endregion
}
