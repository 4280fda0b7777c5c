/*
 * Fetches page after page of a collection until its leading chunk reports complete, so that the
 * whole collection is loaded. Each page load is a separate operation that is waited on
 * synchronously, so pages arrive one at a time. A failed load fails this operation too.
 */
package pridanix.mirum.operation.pinning;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Collection;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.operation.OperationState;
import pridanix.mirum.operation.collection.CollectionLoadMoreElementsOperation;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;

public class PinCollectionPagedChunksOperation extends Operation<OperationProgress> {
    private final Collection _collection;
    private final String _collectionId;

    /**
     * Construct a PinCollectionPagedChunksOperation
     *
     * @param collection the Collection being pinned
     */
    public PinCollectionPagedChunksOperation(Collection collection) {
        super(false);
        _isCancelable = true;
        _isPausable = true;
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        ISignalingPagedChunk leadingChunk = _collection.getLeadingChunk();

        // If the leading chunk is already complete, the loop is skipped and only the finishing log
        // line is written.
        while (!leadingChunk.isComplete()) {
            // Lets a cancel or pause, both enabled in the constructor, take effect between page
            // loads.
            checkForInterruption();
            DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Fetching the next page of collection %s",
                    leadingChunk.currentSize(),
                    leadingChunk.totalSize(),
                    _collectionId);

            CollectionLoadMoreElementsOperation op = _collection.loadMoreElements(leadingChunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
            op.waitForCompletion();
            // The load's own throwable is rethrown when present; otherwise a generic exception
            // naming the collection reports the failure.
            if (op.getState() == OperationState.FAILED) {
                Throwable throwable = op.getThrowable();
                if (throwable != null) {
                    throw throwable;
                }
                throw new Exception("Failed to fetch the next page of collection " + _collectionId);
            }

            // Re-read after each load so the completeness test sees whichever chunk the collection
            // now reports as leading.
            leadingChunk = _collection.getLeadingChunk();
        }
        DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Finished fetching pages for collection %s",
                leadingChunk.currentSize(),
                leadingChunk.totalSize(),
                _collectionId);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
