/*
 * Refreshes a collection through the shared entity refresh flow, adding one step: before the
 * fetched descriptor is applied, an injected dependency helper updates the collection's
 * dependencies from it.
 */
package pridanix.mirum.operation.refresh;

import pridanix.mirum.model.Collection;
import pridanix.mirum.model.vo.CollectionDescriptor;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.operation.helpers.CollectionDependencyHelper;

import javax.inject.Inject;

public class CollectionRefreshOperation extends EntityRefreshOperation {

    @Inject
    CollectionDependencyHelper _helper;

    private final Collection _collection;

    public CollectionRefreshOperation(Collection collection) {
        super(collection);

        _collection = collection;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        CollectionDescriptor cd = (CollectionDescriptor) newDesc;
        // The third argument is true when the descriptor has no content visibility response or
        // that response has no visibility map; the second argument is false here.
        _helper.updateDependencies((CollectionDescriptor) newDesc,
                false, cd.contentVisibilityResponse == null
                        || cd.contentVisibilityResponse.contentVisibilityMap == null);
    }
}
