/*
 * Refreshes a search results collection and treats an empty result as an error. After the
 * collection dependency step, a descriptor with zero items triggers analytics and an exception. A
 * non-empty one is marked as a search and tagged with the collection's keyword before it is
 * applied.
 */
package pridanix.mirum.operation.refresh;

import pridanix.mirum.ViewerExceptionCode;
import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.analytics.SearchEvents;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.vo.CollectionDescriptor;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.operation.exceptions.ModelObjectException;

public class SearchRefreshOperation extends CollectionRefreshOperation {

    private final Collection _collection;
    private SearchEvents _searchEvents;
    private CollectionEvents _collectionEvents;

    public SearchRefreshOperation(Collection collection, SearchEvents searchEvents, CollectionEvents collectionEvents) {
        super(collection);

        _collection = collection;
        _searchEvents = searchEvents;
        _collectionEvents = collectionEvents;
    }

    @Override
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        super.processDependencies(newDesc);
        CollectionDescriptor cd = (CollectionDescriptor) newDesc;

        // Zero or negative totals are rejected; the thrown exception stops the refresh before the
        // descriptor is applied, so the stored collection keeps its previous contents.
        if (cd.elements.totalNumberOfItems.intValue() <= 0) {
            _searchEvents.trackEmptySearchViewResults();
            _collectionEvents.clearCachedCollectionMetrics();
            throw new ModelObjectException(ViewerExceptionCode.SEARCH_COLLECTION_NO_RESULTS,
                    "Elements list contain zero results", null);
        } else {
            ((CollectionDescriptor)newDesc).isSearch = true;
            ((CollectionDescriptor)newDesc).searchKeyword = _collection.getSearchKeyword();
        }
    }
}
