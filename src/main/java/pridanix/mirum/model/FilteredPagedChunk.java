/*
 * Wraps another paged chunk and exposes only the elements whose entity id is missing from the
 * visibility map or mapped to true; if the map is null, every element is kept. Filtering is lazy.
 * The first call to a size or element accessor goes through filterChunk, which copies the wrapped
 * chunk's current elements into two lists: every kept element, and the viewable subset of those.
 * The handler registered in the constructor relays the wrapped chunk's element-added events. After
 * the first filtering it also updates the two lists; before that it only reports the kept
 * elements. Paging, identity, completeness and operation calls are passed straight to the wrapped
 * chunk.
 */
package pridanix.mirum.model;

import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.exceptions.DistributionException;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;
import pridanix.mirum.utils.ModificationKey;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Uses the visibility map to filter the contents of an ISignalingPagedChunk.
 */
public class FilteredPagedChunk implements ISignalingPagedChunk {

    /**
     * Set once, inside filterChunk, while both list locks are held; it decides whether added
     * events change the local lists or only report them.
     */
    private boolean _hasFiltered = false;
    private final ISignalingPagedChunk _unfilteredChunk;
    private final Map<String, Boolean> _visibilityMap;
    /**
     * Kept elements in wrapped-chunk order. This list and the viewable list also serve as the
     * locks for their own contents.
     */
    private LinkedList<CollectionElement> _filteredElements = new LinkedList<CollectionElement>();
    /**
     * Viewable subset of _filteredElements, in the same relative order, because both lists are
     * written in the same loop.
     */
    private LinkedList<CollectionElement> _filteredViewableElements = new LinkedList<CollectionElement>();

    private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal;
    private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
        @Override
        public void onDispatch(ChunkElementsAddedData data) {
            // Takes the two locks in the same order as filterChunk, so an event cannot interleave
            // with the first copy and be counted twice or missed.
            synchronized (_filteredElements) {
                synchronized (_filteredViewableElements) {
                    if (_hasFiltered) {
                        // The relayed event carries only the kept elements and names this wrapper
                        // as its source, not the wrapped chunk.
                        _elementsAddedSignal.dispatch(addElements(data));
                    } else {
                        // The lazy filter will copy these elements later, so only report them here.
                        _elementsAddedSignal.dispatch(new ChunkElementsAddedData(FilteredPagedChunk.this,
                                filterOnly(data.elementsAdded), data.locationAdded));
                    }
                }
            }
        }
    };

    public FilteredPagedChunk(ISignalingPagedChunk chunk,
            Map<String, Boolean> visibilityMap,
            SignalFactory signalFactory) {
        _unfilteredChunk = chunk;
        _visibilityMap = visibilityMap;
        _elementsAddedSignal = signalFactory.createSignal();
        // The handler is registered at once, so events can arrive before any accessor has
        // triggered filtering; the else branch above covers that case.
        chunk.getElementsAddedSignal().add(_elementsAddedHandler);
    }

    /**
     * Idempotent: only the first call copies elements, and later calls just take and release the
     * locks.
     */
    private void filterChunk() {
        synchronized (_filteredElements) {
            synchronized (_filteredViewableElements) {
                if (!_hasFiltered) {
                    _hasFiltered = true;
                    addElementsToBack(_unfilteredChunk.getElements());
                }
            }
        }
    }

    /**
     * Applies the same visibility rule as the add methods but leaves both lists untouched.
     */
    private List<CollectionElement> filterOnly(List<CollectionElement> elements) {
        List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();

        for (CollectionElement element : elements) {
            String entityId = element.getContentElement().getEntityId();

            // Example: with the map {a=false, b=true}, an element for a is dropped, and elements
            // for b or for an unmapped c are kept.
            if (_visibilityMap == null || !_visibilityMap.containsKey(entityId) || _visibilityMap.get(entityId)) {
                filteredElements.add(element);
            }
        }

        return filteredElements;
    }

    private ChunkElementsAddedData addElements(ChunkElementsAddedData addedData) {
        List<CollectionElement> filteredElements;

        // Only FRONT prepends; any other location appends.
        if (addedData.locationAdded == ChunkElementsAddedData.LocationAdded.FRONT) {
            filteredElements = addElementsToFront(addedData.elementsAdded);
        } else {
            filteredElements = addElementsToBack(addedData.elementsAdded);
        }

        return new ChunkElementsAddedData(this, filteredElements, addedData.locationAdded);
    }

    private List<CollectionElement> addElementsToFront(List<CollectionElement> elements) {
        List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();

        // Walks the input backwards and inserts each element at index 0, so the original order is
        // kept. For example, [x, y, z] is inserted as z, then y, then x, which leaves x, y, z
        // ahead of the existing elements.
        for (int i = elements.size() - 1; i >= 0; --i) {
            CollectionElement element = elements.get(i);
            String entityId = element.getContentElement().getEntityId();

            if (_visibilityMap == null || !_visibilityMap.containsKey(entityId) || _visibilityMap.get(entityId)) {
                filteredElements.add(0, element);
                _filteredElements.add(0, element);

                if (element.isViewable()) {
                    _filteredViewableElements.add(0, element);
                }
            }
        }

        return filteredElements;
    }

    private List<CollectionElement> addElementsToBack(List<CollectionElement> elements) {
        List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();

        for (CollectionElement element : elements) {
            String entityId = element.getContentElement().getEntityId();

            if (_visibilityMap == null || !_visibilityMap.containsKey(entityId) || _visibilityMap.get(entityId)) {
                filteredElements.add(element);
                _filteredElements.add(element);

                if (element.isViewable()) {
                    _filteredViewableElements.add(element);
                }
            }
        }

        return filteredElements;
    }

    @Override
    public boolean isEmpty() {
        // Reflects the wrapped chunk, so this can be false even when the filter has removed every
        // element.
        return _unfilteredChunk.isEmpty();
    }

    @Override
    public boolean isComplete() {
        return _unfilteredChunk.isComplete();
    }

    /**
     * Once the wrapped chunk is complete, the count of kept elements is exact. Before that, the
     * wrapped chunk's unfiltered total is returned, because elements that have not loaded yet
     * cannot be filtered.
     */
    @Override
    public int totalSize() {
        filterChunk();

        int size;

        if (isComplete()) {
            synchronized (_filteredElements) {
                size = _filteredElements.size();
            }
        } else {
            size = _unfilteredChunk.totalSize();
        }

        return size;
    }

    @Override
    public int pageSize() {
        return _unfilteredChunk.pageSize();
    }

    @Override
    public int currentSize() {
        filterChunk();

        synchronized (_filteredElements) {
            return _filteredElements.size();
        }
    }

    @Override
    public int currentViewableSize() {
        filterChunk();

        synchronized (_filteredViewableElements) {
            return _filteredViewableElements.size();
        }
    }

    @Override
    public void loadMore(ModificationKey key, LoadMoreOption option) throws DistributionException {
        _unfilteredChunk.loadMore(key, option);
    }

    @Override
    public int getId() {
        return _unfilteredChunk.getId();
    }

    @Override
    public CollectionElement getViewableElement(int index) {
        filterChunk();

        synchronized (_filteredViewableElements) {
            // The index counts viewable kept elements only. An index out of range throws
            // IndexOutOfBoundsException from LinkedList.
            return _filteredViewableElements.get(index);
        }
    }

    @Override
    public LinkedList<CollectionElement> getElements() {
        filterChunk();

        synchronized(_filteredElements) {
            // Returns a fresh copy made under the lock, so callers can iterate without holding it
            // while events keep changing the internal list.
            return new LinkedList<CollectionElement>(_filteredElements);
        }
    }

    @Override
    public List<CollectionElement> getElementsClone() {
        // getElements already returns a new list, so no extra copy is made.
        return getElements();
    }

    @Override
    public LinkedList<CollectionElement> getViewableElements() {
        filterChunk();

        synchronized(_filteredViewableElements) {
            return new LinkedList<CollectionElement>(_filteredViewableElements);
        }
    }

    @Override
    public Signal<ChunkElementsAddedData> getElementsAddedSignal() {
        return _elementsAddedSignal;
    }

    @Override
    public String getPrevPage() {
        return _unfilteredChunk.getPrevPage();
    }

    @Override
    public String getNextPage() {
        return _unfilteredChunk.getNextPage();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _unfilteredChunk.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _unfilteredChunk.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _unfilteredChunk.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _unfilteredChunk.validateKey(key);
    }

    @Override
    public String toString() {
        return "[" + this.getClass().getSimpleName() + ":" + this.hashCode() +
                ", unfilteredChunk=" + _unfilteredChunk + "]";
    }
}
