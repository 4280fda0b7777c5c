/*
 * Refreshes only the content visibility of a filtered collection, without fetching a new version.
 * It builds a descriptor from the current entity's id and self href, and asks the entitlement
 * service about the current restricted content. The entity the factory returns for that descriptor
 * then becomes the reference's latest.
 */
package pridanix.mirum.operation.update;

import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.joins.UnversionedReference;
import pridanix.mirum.model.vo.CollectionDescriptor;

import javax.inject.Inject;

public class CollectionVisibilityCheckOperation extends EntityUpdateCheckOperation {
    @Inject
    EntitlementService _entitlementService;

    private UnversionedReference<FilteredCollection> _collection;

    public CollectionVisibilityCheckOperation(UnversionedReference<FilteredCollection> collection) {
        super(collection);
        _collection = collection;
    }

    @Override
    protected void doWork() throws Throwable {
        FilteredCollection currentEntity = _collection.getCurrent();
        CollectionDescriptor desc = new CollectionDescriptor();
        desc.entityId = currentEntity.getEntityId();
        desc.selfHref = currentEntity.getEdsCollection().getSelfHref();
        desc.isSideloaded = false;

        //check visibility
        desc.contentVisibilityResponse = _entitlementService.getContentVisibility(_collection.getCurrent().getRestrictedContentMetadataMap());
        // A null response leaves the stored expiry unchanged, but the descriptor is still used.
        if (desc.contentVisibilityResponse != null) {
            _collection.setVisibilityExpireTimestamp(desc.contentVisibilityResponse.timestamp + desc.contentVisibilityResponse.duration);
        }

        FilteredCollection latestEntity = _entityFactory.getOrCreateFilteredCollection(desc);
        latestEntity.persist();
        _collection.setLatest(latestEntity);
        // Unlike the update checks, this never marks an update completed.
        _collection.persist();
    }

    @Override
    public String getThreadDescription() {
        return _collection.toString();
    }
}
