/*
 * Sets PIN_IN_PROGRESS as the pin state of a filtered collection, keyed by the operation's key,
 * and persists it. A collection that is already PINNED is left unchanged.
 */
package pridanix.mirum.operation.pinning;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;

public class SetPinInProgressOperation extends Operation<OperationProgress> {
    private final FilteredCollection _collection;
    private final String _collectionId;

    /**
     * Construct a SetPinInProgressOperation
     *
     * @param collection the Collection being pinned
     */
    public SetPinInProgressOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        // The guard keeps a finished pin from being downgraded to in progress. Any other state,
        // including PINNED_WITH_ERROR or an existing PIN_IN_PROGRESS, is overwritten and persisted
        // again.
        if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
            DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", FilteredCollection.PinState.PIN_IN_PROGRESS, _collectionId);
            _collection.setPinState(_key, this, FilteredCollection.PinState.PIN_IN_PROGRESS);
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
