/*
 * Unpins a filtered collection. It clears the pin state to NONE and persists that. It then
 * releases the purge blocks held for the collection and for the Purgeable content elements of its
 * chunks, and finally dismisses the collection's swipeable download notification. The operation
 * registers itself as a purge operation blocker while those blocks are released.
 */
package pridanix.mirum.operation.pinning;

import pridanix.mirum.collectionview.pinning.PinUtils;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.Purgeable;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.operation.purge.PurgeManager;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;

import java.util.List;

import javax.inject.Inject;

public class UnpinCollectionOperation extends Operation<OperationProgress> {
    @Inject
    PurgeManager _purgeManager;
    @Inject
    PinUtils _pinUtils;

    private final FilteredCollection _collection;

    private final String _collectionId;

    /**
     * Construct an UnpinCollectionOperation
     *
     * @param collection the collection to unpin
     */
    public UnpinCollectionOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);
        // The state is cleared and persisted before any purge block is released, so by then the
        // collection no longer reads as pinned.
        _collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
        _collection.persist();
        // Held only around the unregister calls below and removed right after them.
        _purgeManager.addPurgeOperationBlocker(this);

        // Unregister the purge blockers held for the Collection and all loaded Elements
        List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
        for (ISignalingPagedChunk chunk : chunks) {
            List<CollectionElement> collectionElements = chunk.getElements();
            for (CollectionElement collectionElement : collectionElements) {
                ContentElement contentElement = collectionElement.getContentElement();
                // Content elements that are not Purgeable are skipped.
                if (contentElement instanceof Purgeable) {
                    _purgeManager.unregisterPurgeBlocker((Purgeable)contentElement, _collection, true, false);
                }
            }
        }
        // The collection's own block is released after its elements' blocks, with the collection
        // passed both as the purgeable and as the owner.
        _purgeManager.unregisterPurgeBlocker(_collection, _collection, true, false);
        _purgeManager.removePurgeOperationBlocker(this);

        _pinUtils.dismissSwipeableDownloadNotification(_collection);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
