/*
 * Marks a filtered collection as PINNED and persists it; PinCollectionOperationList submits it
 * after both of its download steps.
 */
package pridanix.mirum.operation.pinning;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;

public class SetPinnedOperation extends Operation<OperationProgress> {
    private final FilteredCollection _collection;
    private final String _collectionId;

    /**
     * Construct a SetPinnedOperation
     *
     * @param collection the Collection being pinned
     */
    public SetPinnedOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        // An already PINNED collection is skipped, avoiding a redundant write and persist, so
        // repeated runs change nothing. Every other state, including PINNED_WITH_ERROR, is
        // replaced.
        if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", FilteredCollection.PinState.PINNED, _collectionId);
            _collection.setPinState(_key, this, FilteredCollection.PinState.PINNED);
            _collection.persist();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
