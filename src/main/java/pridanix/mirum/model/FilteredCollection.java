/*
 * Wraps a delivery-service collection so that one visibility map applies to it. Content getters,
 * updateWith and the filtered-collection lookups go straight to the wrapped collection. Pin state,
 * download flags, last access time and the storage directories are read from and written to the
 * FilteredCollectionData. Once postConstruct has run, the wrapped collection's change signals are
 * re-sent as this object's changes. persist writes the wrapped collection and then, unless it is a
 * search, the filter row. Each pin getOrCreate method reuses the current state-changing operation
 * when it has the wanted type.
 */
package pridanix.mirum.model;

import pridanix.mirum.model.joins.UnversionedReference;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.pinning.ClearPinFlagsOperation;
import pridanix.mirum.operation.pinning.PinCollectionPagedChunksOperation;
import pridanix.mirum.operation.pinning.SetPinInProgressOperation;
import pridanix.mirum.operation.pinning.SetPinnedOperation;
import pridanix.mirum.operation.pinning.SetPinnedWithErrorOperation;
import pridanix.mirum.operation.pinning.UnpinCollectionOperation;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.EntityDeliveryServiceParserException;
import pridanix.mirum.utils.ModificationKey;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A collection as one user sees it: the delivery-service collection (getEdsCollection) seen
 * through one visibility map. It keeps no row of its own; its pin state, download state and
 * directories are stored in its FilteredCollectionData, and everything else is read from the
 * underlying collection. Pinning works on this object.
 */
public class FilteredCollection extends Collection implements Purgeable {

    /**
     * Stored in the pinState column of FilteredCollectionData; a newly built data object starts at
     * NONE.
     */
    public enum PinState {
        NONE, PIN_IN_PROGRESS, PINNED, PINNED_WITH_ERROR
    }

    /**
     * Parts of the pinned browse page on disk. NOTHING, DOWNLOAD_INITIATED and PURGE_IN_PROGRESS
     * replace the flags; BROWSE_PAGE is added to them.
     */
    public enum DownloadPart {
        /**
         * Masks are separate bits so BROWSE_PAGE can be OR-ed onto the other flags, for example
         * DOWNLOAD_INITIATED plus BROWSE_PAGE gives 0x03. NOTHING is 0, so it can only be tested
         * by equality, never by a bit test.
         */
        NOTHING(0x00), DOWNLOAD_INITIATED(0x01), BROWSE_PAGE(0x02), PURGE_IN_PROGRESS(0x04);
        public final int mask;

        private DownloadPart(int mask) {
            this.mask = mask;
        }
    }

    /**
     * Every read-through getter, updateWith and the filtered-collection lookups delegate to this
     * object, and persist writes it before the filter row.
     */
    private final Collection _edsCollection;
    private final FilteredCollectionData _data;
    /**
     * Built on the first getChunks call and then reused for the life of this object.
     */
    private CollectionChunks _filteredChunks = null;
    /**
     * Held while checking the current state-changing operation and creating a new one, so one
     * caller's check and creation are not interleaved with another's on this collection.
     */
    private final Object _pinOperationLock = new Object();

    private final Signal.Handler<List<PropertyChange<Collection>>> _edsChangedHandler = new Signal.Handler<List<PropertyChange<Collection>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Collection>> changes) {
            // Passes the change list on as received; the changes are not rebuilt for this object.
            _changedSignal.dispatch(changes);
        }
    };

    /**
     * The id comes from the data, so it equals the row id made by
     * FilteredCollectionData.generateId. The change handler is not attached here; postConstruct
     * does that.
     */
    public FilteredCollection(Collection edsCollection, FilteredCollectionData data) {
        super();
        _edsCollection = edsCollection;
        _data = data;
        setId(data.getId());
    }

    @Override
    protected boolean isFiltered() {
        return true;
    }

    /**
     * Re-sends the changes of the underlying collection as changes of this one.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        // When the wrapped collection has no changed signal yet, nothing is attached, and its
        // later changes are not re-sent through this object.
        if (_edsCollection.getChangedSignal() != null) {
            _edsCollection.getChangedSignal().add(_edsChangedHandler);
        }
    }

    @Override
    public String getType() {
        return "FilteredCollection";
    }

    public Collection getEdsCollection() {
        return _edsCollection;
    }

    public FilteredCollectionData getFilteredCollectionData() {
        return _data;
    }

    /**
     * Writes the underlying collection and the filter data.
     */
    @Override
    public void persist() throws SQLException {
        _edsCollection.persist();
        // For a search collection only the wrapped collection is written; its filter row is never
        // stored by this method.
        if (!isSearch()) {
            _data.persist();
        }
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        // Accepts a key of either object, so a holder of the wrapped collection's key may also
        // change the pin, download and access state kept here.
        return validateOwnKey(key) || _edsCollection.validateOwnKey(key);
    }

    //region Chunks
    /**
     * The underlying chunks, with the elements the visibility map hides left out.
     */
    @Override
    public synchronized CollectionChunks getChunks() {
        if (_filteredChunks == null) {
            // Wraps the underlying chunks with the visibility map from the data; a null map leaves
            // every element visible. The method is synchronized so concurrent first calls build
            // only one instance.
            _filteredChunks = new CollectionChunks(this, _edsCollection.getChunks(), _data.getVisibilityMap(), _signalFactory);
        }
        return _filteredChunks;
    }
    //endregion

    //region Pinning
    public boolean isPinStateSet(PinState pinState) {
        return _data.getPinState() == pinState;
    }

    public void setPinState(ModificationKey key, Object caller, PinState pinState) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        PinState oldState = _data.getPinState();
        // The data reports whether the state actually changed, so setting the current state again
        // sends no signal.
        if (_data.setPinState(pinState)) {
            _changedSignal.dispatch(PropertyChange.<Collection>createList(this, "pinState", oldState, pinState, caller));
        }
    }

    /**
     * True only when every listed part holds. NOTHING holds only when the flags are exactly 0, and
     * each other part holds when its bit is set. With flags 0x03, BROWSE_PAGE gives true, while
     * NOTHING or PURGE_IN_PROGRESS gives false.
     */
    public boolean isDownloaded(DownloadPart... parts) {
        // An empty list is rejected rather than being answered true with nothing checked.
        if (parts.length <= 0) {
            throw new IllegalArgumentException("Must specify at least one part");
        }
        int flags = _data.getDownloadFlags();
        for (DownloadPart part : parts) {
            if (part == DownloadPart.NOTHING) {
                if (flags != DownloadPart.NOTHING.mask) {
                    return false;
                }
            } else if ((flags & part.mask) == 0) {
                return false;
            }
        }
        return true;
    }

    public void setDownloaded(ModificationKey key, DownloadPart... parts) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        // Locking the data object keeps this read-modify-write of the flags from interleaving with
        // another setDownloaded call. The data's own lock covers only each single get and set.
        synchronized (_data) {
            int flags = _data.getDownloadFlags();
            // Parts apply in the given order, and a replacing part discards everything before it.
            // Starting from 0x02, DOWNLOAD_INITIATED then BROWSE_PAGE gives 0x01 and then 0x03.
            for (DownloadPart part : parts) {
                switch (part) {
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS:
                        flags = part.mask;
                        break;
                    default:
                        // Adding a part while a purge is marked first clears the purge, so 0x04
                        // plus BROWSE_PAGE gives 0x02, not 0x06.
                        if ((flags & DownloadPart.PURGE_IN_PROGRESS.mask) != 0) {
                            flags = DownloadPart.NOTHING.mask;
                        }
                        flags |= part.mask;
                        break;
                }
            }
            // Only changes the data in memory and marks it unwritten when the value differs;
            // persist writes it.
            _data.setDownloadFlags(flags);
        }
    }

    public File getRoot() {
        return _data.getRoot();
    }

    public File getTempRoot() {
        return _data.getTempRoot();
    }

    /**
     * Returns the running operation when it is a SetPinInProgressOperation, otherwise a new one
     * from the factory. The five methods below follow the same pattern for their own operation
     * types.
     */
    public SetPinInProgressOperation getOrCreateSetPinInProgressOperation() {
        synchronized (_pinOperationLock) {
            Operation<?> op = getCurrentStateChangingOperation();
            return op instanceof SetPinInProgressOperation ? (SetPinInProgressOperation) op
                    : _operationFactory.createSetCollectionPinInProgressOperation(this);
        }
    }

    public SetPinnedOperation getOrCreateSetPinnedOperation() {
        synchronized (_pinOperationLock) {
            Operation<?> op = getCurrentStateChangingOperation();
            return op instanceof SetPinnedOperation ? (SetPinnedOperation) op
                    : _operationFactory.createSetCollectionPinnedOperation(this);
        }
    }

    public SetPinnedWithErrorOperation getOrCreateSetPinnedWithErrorOperation() {
        synchronized (_pinOperationLock) {
            Operation<?> op = getCurrentStateChangingOperation();
            return op instanceof SetPinnedWithErrorOperation ? (SetPinnedWithErrorOperation) op
                    : _operationFactory.createSetCollectionPinnedWithErrorOperation(this);
        }
    }

    public ClearPinFlagsOperation getOrCreateClearPinFlagsOperation() {
        synchronized (_pinOperationLock) {
            Operation<?> op = getCurrentStateChangingOperation();
            return op instanceof ClearPinFlagsOperation ? (ClearPinFlagsOperation) op
                    : _operationFactory.createClearPinFlagsOperation(this);
        }
    }

    public PinCollectionPagedChunksOperation getOrCreatePinPagedChunksOperation() {
        synchronized (_pinOperationLock) {
            Operation<?> op = getCurrentStateChangingOperation();
            return op instanceof PinCollectionPagedChunksOperation ? (PinCollectionPagedChunksOperation) op
                    : _operationFactory.createPinCollectionPagedChunksOperation(this);
        }
    }

    public UnpinCollectionOperation getOrCreateUnpinOperation() {
        synchronized (_pinOperationLock) {
            Operation<?> op = getCurrentStateChangingOperation();
            return op instanceof UnpinCollectionOperation ? (UnpinCollectionOperation) op
                    : _operationFactory.createUnpinCollectionOperation(this);
        }
    }
    //endregion

    //region Purgeable
    @Override
    public String getLocalStorageId() {
        return _data.getLocalStorageId();
    }

    @Override
    public long getLastAccessedTime() {
        return _data.getLastAccessedTime();
    }

    @Override
    public void setLastAccessedTime(ModificationKey key, long time) {
        // Uses the same key rule as setPinState, but a new access time sends no change signal.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _data.setLastAccessedTime(time);
    }
    //endregion

    //region Read through to the delivery-service collection
    @Override
    public List<PropertyChange<Collection>> updateWith(ModificationKey key, Object caller, EntityDescriptor descriptor, boolean suppressChangeSignal) {
        // Applies the descriptor to the wrapped collection and returns that collection's change
        // list; the filter data is left as it is.
        return _edsCollection.updateWith(key, caller, descriptor, suppressChangeSignal);
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream inputStream) throws EntityDeliveryServiceParserException {
        return _edsCollection.jsonToDescriptor(inputStream);
    }

    @Override
    public boolean isSame(EntityDescriptor desc) {
        return _edsCollection.isSame(desc);
    }

    @Override
    public boolean isSimilar(EntityDescriptor desc) {
        return _edsCollection.isSimilar(desc);
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(String filteredCollectionId) {
        // Lookups go to the wrapped collection, so asking a filtered view returns a view of the
        // same underlying collection, not a filter of a filter.
        return _edsCollection.getOrCreateFilteredCollection(filteredCollectionId);
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(String visibilityHash, HashMap<String, Boolean> visibilityMap) {
        return _edsCollection.getOrCreateFilteredCollection(visibilityHash, visibilityMap);
    }

    @Override
    public String getEntityId() {
        return _edsCollection.getEntityId();
    }

    @Override
    public String getName() {
        return _edsCollection.getName();
    }

    @Override
    public String getVersion() {
        return _edsCollection.getVersion();
    }

    @Override
    public String getPublicationId() {
        return _edsCollection.getPublicationId();
    }

    @Override
    public UnversionedReference<Publication> getPublication() {
        return _edsCollection.getPublication();
    }

    @Override
    public String getSelfHref() {
        return _edsCollection.getSelfHref();
    }

    @Override
    public String getLatestVersionHref() {
        return _edsCollection.getLatestVersionHref();
    }

    @Override
    public Date getPublished() {
        return _edsCollection.getPublished();
    }

    @Override
    public Date getCreated() {
        return _edsCollection.getCreated();
    }

    @Override
    public Date getModified() {
        return _edsCollection.getModified();
    }

    @Override
    public boolean isShell() {
        return _edsCollection.isShell();
    }

    @Override
    public boolean isSideloaded() {
        return _edsCollection.isSideloaded();
    }

    @Override
    public String getTitle() {
        return _edsCollection.getTitle();
    }

    @Override
    public String getShortTitle() {
        return _edsCollection.getShortTitle();
    }

    @Override
    public String getAbstract() {
        return _edsCollection.getAbstract();
    }

    @Override
    public String getShortAbstract() {
        return _edsCollection.getShortAbstract();
    }

    @Override
    public String getCategory() {
        return _edsCollection.getCategory();
    }

    @Override
    public String getDepartment() {
        return _edsCollection.getDepartment();
    }

    @Override
    public String getAuthor() {
        return _edsCollection.getAuthor();
    }

    @Override
    public String getAuthorUrl() {
        return _edsCollection.getAuthorUrl();
    }

    @Override
    public String getAdvertiser() {
        return _edsCollection.getAdvertiser();
    }

    @Override
    public boolean isAd() {
        return _edsCollection.isAd();
    }

    @Override
    public DynamicSizedImageHref getDynamicThumbnailHref() {
        return _edsCollection.getDynamicThumbnailHref();
    }

    @Override
    public String getSocialSharingUrl() {
        return _edsCollection.getSocialSharingUrl();
    }

    @Override
    public DynamicSizedImageHref getDynamicSocialSharingImageHref() {
        return _edsCollection.getDynamicSocialSharingImageHref();
    }

    @Override
    public boolean isUpgradePending() {
        return _edsCollection.isUpgradePending();
    }

    @Override
    public List<String> getKeywords() {
        return _edsCollection.getKeywords();
    }

    @Override
    public String getUrl() {
        return _edsCollection.getUrl();
    }

    @Override
    public List<String> getProductIds() {
        return _edsCollection.getProductIds();
    }

    @Override
    public String getImportance() {
        return _edsCollection.getImportance();
    }

    @Override
    public Date getAvailabilityDate() {
        return _edsCollection.getAvailabilityDate();
    }

    @Override
    public Layout getLayout() {
        return _edsCollection.getLayout();
    }

    @Override
    public String getElementsHref() {
        return _edsCollection.getElementsHref();
    }

    @Override
    public DynamicSizedImageHref getDynamicBackgroundHref() {
        return _edsCollection.getDynamicBackgroundHref();
    }

    @Override
    public boolean isSearch() {
        // Also decides, in persist, whether the filter row is written.
        return _edsCollection.isSearch();
    }

    @Override
    public String getSearchKeyword() {
        return _edsCollection.getSearchKeyword();
    }

    @Override
    public OpenTo getOpenTo() {
        return _edsCollection.getOpenTo();
    }

    @Override
    public ReadingPosition getReadingPosition() {
        return _edsCollection.getReadingPosition();
    }

    @Override
    public boolean isPinnable() {
        return _edsCollection.isPinnable();
    }

    @Override
    public boolean isIssue() {
        return _edsCollection.isIssue();
    }

    @Override
    public boolean isHorizontalNavigationEnabled() {
        return _edsCollection.isHorizontalNavigationEnabled();
    }

    @Override
    public HashMap<String, String> getRestrictedContentMetadataMap() {
        return _edsCollection.getRestrictedContentMetadataMap();
    }

    @Override
    public int incrementViewCount() {
        // The count is kept on the wrapped collection, not on this view.
        return _edsCollection.incrementViewCount();
    }
    //endregion

    @Override
    public String toString() {
        // Shows the filter id, not the wrapped collection's id.
        return "[FilteredCollection " + getId() + "]";
    }
}
