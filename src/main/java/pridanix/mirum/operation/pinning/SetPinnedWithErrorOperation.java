/*
 * Marks a filtered collection as PINNED_WITH_ERROR and persists it. PinCollectionOperationList
 * starts this and waits for it when a download step fails with an error PinUtils deems
 * non-recoverable.
 */
package pridanix.mirum.operation.pinning;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;

public class SetPinnedWithErrorOperation extends Operation<OperationProgress> {
    private final FilteredCollection _collection;
    private final String _collectionId;

    /**
     * Construct a SetPinnedWithErrorOperation
     *
     * @param collection the Collection being pinned with error
     */
    public SetPinnedWithErrorOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        // Only an existing PINNED_WITH_ERROR skips the write, so this replaces any other state,
        // PINNED included. The error state lets a later pin run begin again at its set-in-progress
        // step.
        if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", FilteredCollection.PinState.PINNED_WITH_ERROR, _collectionId);
            _collection.setPinState(_key, this, FilteredCollection.PinState.PINNED_WITH_ERROR);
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
