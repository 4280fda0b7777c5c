/*
 * Checks a filtered collection for a newer version and keeps its content visibility current.
 * doWork gets the latest descriptor through the inherited getLatestVersion. It then either asks
 * the helper for fresh visibility or copies the previous map and hash onto the descriptor.
 * Dependencies are built only for a collection the factory lacks. Finally the entity is persisted
 * and the reference points at it. Search collections are skipped entirely, with no request and no
 * completion mark.
 */
package pridanix.mirum.operation.update;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.ContentVisibilityResponse;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.FilteredCollectionData;
import pridanix.mirum.model.joins.UnversionedReference;
import pridanix.mirum.model.vo.CollectionDescriptor;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionUpdateCheckOperation extends EntityUpdateCheckOperation {
    @Inject
    CollectionDependencyHelper _helper;

    private UnversionedReference<FilteredCollection> _collection;
    private boolean _isTopLevelCollection;
    /**
     * When true, visibility is fetched again even if the descriptor, expiry and auto-update flags
     * would not call for it.
     */
    private boolean _forceVisibilityCheck;

    public CollectionUpdateCheckOperation(UnversionedReference<FilteredCollection> collection, boolean isTopLevel, boolean forceVisibilityCheck) {
        super(collection);
        _collection = collection;
        _isTopLevelCollection = isTopLevel;
        _forceVisibilityCheck = forceVisibilityCheck;
    }

    @Override
    protected void doWork() throws Throwable {
        if (!_collection.getCurrent().isSearch()) {

            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(_collection.getCurrent()));
            CollectionDescriptor desc = (CollectionDescriptor) getLatestVersion();
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(_collection.getCurrent()));

            if (desc != null) {
                //re-check when forced, changed, expired or an auto-update is pending
                if (_forceVisibilityCheck ||
                        !_collection.getLatest().getEdsCollection().isSame(desc) ||
                        _collection.getVisibilityExpireTimestamp() <= System.currentTimeMillis() ||
                        _collection.shouldForceAutoUpdate() ||
                        _collection.shouldTryAutoUpdate()) {
                    //check visibility
                    desc.contentVisibilityResponse = _helper.checkRestrictedContentVisibility(desc);

                    if (desc.contentVisibilityResponse != null) {
                        // The expiry is timestamp plus duration. For example, timestamp 1000 and
                        // duration 500 give 1500, so any later run whose clock reads 1500 or more
                        // fetches visibility again.
                        _collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);

                    }
                } else {
                    // use old visibility
                    FilteredCollectionData previousData = _collection.getLatest().getFilteredCollectionData();
                    // With no previous data nothing is copied, so processDependencies may find no
                    // visibility map.
                    if (previousData != null) {
                        desc.contentVisibilityResponse = new ContentVisibilityResponse();
                        desc.contentVisibilityResponse.contentVisibilityMap = previousData.getVisibilityMap();
                        desc.contentVisibilityResponse.hash = previousData.getVisibilityHash();
                    }
                }

                // Dependencies are processed only for a collection the factory does not already
                // hold, so a repeated descriptor reuses the existing entity.
                if (!_entityFactory.hasFilteredCollection(desc)) {
                    processDependencies(desc);
                }

                // The entity is persisted before the reference points at it, and the reference is
                // persisted last, so the stored reference names a saved entity.
                FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
                latestEntity.persist();
                _collection.setLatest(latestEntity);
                _collection.setUpdateCompleted();
                _collection.persist();
                DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(_collection.getCurrent()));
            } else {
                // Unlike the base class, which just marks the update done, a null descriptor is an
                // error here.
                throw new Throwable("Get latest version did not produce a new descriptor.");
            }
        }
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        CollectionDescriptor cd = (CollectionDescriptor) newDesc;
        // The last argument is true when the visibility response or its map is null, which means
        // no visibility is known for this descriptor.
        _helper.updateDependencies((CollectionDescriptor) newDesc, _isTopLevelCollection, cd.contentVisibilityResponse == null || cd.contentVisibilityResponse.contentVisibilityMap == null);
    }

    @Override
    public String getThreadDescription() {
        return _collection.toString();
    }
}
