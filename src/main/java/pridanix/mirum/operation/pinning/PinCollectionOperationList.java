/*
 * Builds the ordered steps that pin one filtered collection and retire its earlier versions.
 * getItems returns one clear-flags step per prior pinned version, then four steps on the target
 * collection: mark pin in progress, page in every chunk, download the elements and mark pinned.
 * One unpin step per prior version comes last. The target's steps are gated on its persisted pin
 * state, so a list run against a collection left in PIN_IN_PROGRESS skips the first of them and
 * starts at the downloads. Non-recoverable download failures are routed to onFailure, which marks
 * the collection as pinned with error.
 */
package pridanix.mirum.operation.pinning;

import pridanix.mirum.collectionview.pinning.PinManager;
import pridanix.mirum.collectionview.pinning.PinUtils;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.OperationList;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.operation.exceptions.DistributionException;
import pridanix.mirum.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

/**
 * Operation list based on {@link pridanix.mirum.operation.OperationList} for pinning a {@link FilteredCollection}.
 */
public class PinCollectionOperationList extends OperationList {
    @Inject
    OperationFactory _operationFactory;
    @Inject
    PinUtils _pinUtils;
    @Inject
    PinManager _pinManager;
    @Inject
    DatabaseUtils _databaseUtils;

    private final CollectionElement _collectionElement;
    private final FilteredCollection _collection;

    /**
     * Other versions of the same entity that still have a pin state; filled on first use by
     * priorPinnedVersions and not refreshed afterwards.
     */
    private List<FilteredCollection> _priorPinnedVersions;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getThreadDescription() {
        return _collection.getName();
    }

    /**
     * Construct this PinCollectionOperationList
     *
     * @param collection the collection to be downloaded
     */
    public PinCollectionOperationList(CollectionElement collectionElement, final FilteredCollection collection) {
        _collectionElement = collectionElement;
        _collection = collection;
    }

    public Collection getCollection() {
        return _collection;
    }

    /**
     * Loads the other versions once, by entity id and this collection's id, drops those in
     * PinState.NONE and keeps the result. getItems builds both the clear-flags and the unpin items
     * before any item runs, so both sets target the same versions even after the clear-flags steps
     * change their state.
     */
    private List<FilteredCollection> priorPinnedVersions() {
        if (_priorPinnedVersions == null) {
            _priorPinnedVersions = _databaseUtils.getOtherVersionFilteredCollections(_collection.getEntityId(), _collection.getId());
            // Ignore prior versions whose pin state has already been cleared.
            Iterator<FilteredCollection> iterator = _priorPinnedVersions.iterator();
            while (iterator.hasNext()) {
                FilteredCollection collection = iterator.next();
                if (collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
                    iterator.remove();
                }
            }
        }
        return _priorPinnedVersions;
    }

    /**
     * One item per prior pinned version that resumes that version's clear-pin-flags operation. Its
     * onFailure does nothing, so a failure there never marks the target collection with an error.
     */
    private List<OperationListItem> clearPinFlagsOnPriorVersions() {
        List<OperationListItem> ops = new ArrayList<>();
        for (FilteredCollection priorVersion : priorPinnedVersions()) {
            ops.add(new OperationListItem() {
                @Override
                public boolean needsToPerformOperation() {
                    return true;
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Exception {
                    Operation op = priorVersion.getOrCreateClearPinFlagsOperation();
                    op.resume();
                    return op;
                }

                @Override
                public void onFailure(Operation op) throws Exception {
                }
            });
        }
        return ops;
    }

    /**
     * One item per prior pinned version that hands it to the pin manager to be unpinned; getItems
     * places these last in the array.
     */
    private List<OperationListItem> unpinPriorVersions() {
        List<OperationListItem> ops = new ArrayList<>();
        for (FilteredCollection priorVersion : priorPinnedVersions()) {
            ops.add(new OperationListItem() {
                @Override
                public boolean needsToPerformOperation() {
                    return true;
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Exception {
                    return _pinManager.unpinCollection(priorVersion);
                }

                @Override
                public void onFailure(Operation op) throws Exception {
                }
            });
        }
        return ops;
    }

    @Override
    protected OperationListItem[] getItems() {
        OperationListItem setPinInProgress = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Runs for a fresh collection or one whose earlier pin failed, so a retry restarts
                // from PIN_IN_PROGRESS. A collection already PIN_IN_PROGRESS skips straight to the
                // downloads, and a PINNED one skips all four target steps.
                return (_collection.isPinStateSet(FilteredCollection.PinState.NONE) ||
                        _collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR));
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation op = _collection.getOrCreateSetPinInProgressOperation();
                op.resume();
                return op;
            }

            @Override
            public void onFailure(Operation op) throws Exception {
            }
        };

        OperationListItem downloadCollectionPagedChunks = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Gated on the state the previous item persists; failures go to the outer
                // onFailure.
                return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation op = _collection.getOrCreatePinPagedChunksOperation();
                op.resume();
                return op;
            }

            @Override
            public void onFailure(Operation op) throws Exception {
                PinCollectionOperationList.this.onFailure(op);
            }
        };

        OperationListItem downloadCollectionElements = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                // A new download bucket is created and started on each submission, unlike the
                // other steps, which resume an operation obtained from the collection.
                Operation op = _operationFactory.createCollectionElementsDownloadOperationBucket(_collectionElement, _collection);
                op.start();
                return op;
            }

            @Override
            public void onFailure(Operation op) throws Exception {
                PinCollectionOperationList.this.onFailure(op);
            }
        };

        OperationListItem setPinned = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Still being PIN_IN_PROGRESS here means neither download step moved the
                // collection to PINNED_WITH_ERROR.
                return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation op = _collection.getOrCreateSetPinnedOperation();
                op.resume();
                return op;
            }

            @Override
            public void onFailure(Operation op) throws Exception {
            }
        };

        // Example: prior versions A (PINNED) and B (NONE) give [clear A, setPinInProgress,
        // pagedChunks, elements, setPinned, unpin A]; B was filtered out by priorPinnedVersions.
        List<OperationListItem> operationListItems = clearPinFlagsOnPriorVersions();
        operationListItems.add(setPinInProgress);
        operationListItems.add(downloadCollectionPagedChunks);
        operationListItems.add(downloadCollectionElements);
        operationListItems.add(setPinned);
        operationListItems.addAll(unpinPriorVersions());
        return operationListItems.toArray(new OperationListItem[operationListItems.size()]);
    }

    /**
     * Only a DistributionException that PinUtils judges non-recoverable marks the collection
     * PINNED_WITH_ERROR, and this method waits for that change to finish before returning. Any
     * other throwable, a null one or a recoverable error leaves the collection PIN_IN_PROGRESS, so
     * a later run resumes the downloads.
     */
    private void onFailure(Operation op) throws Exception {
        Throwable throwable = op.getThrowable();
        if (throwable instanceof DistributionException) {
            if (!_pinUtils.isRecoverableException((DistributionException) throwable)) {
                Operation operation = _collection.getOrCreateSetPinnedWithErrorOperation();
                operation.start();
                operation.waitForCompletion();
            }
        }
    }
}
