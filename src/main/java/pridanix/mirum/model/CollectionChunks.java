/*
 * Keeps a collection's content in ordered paged chunks, with the leading chunk first. It works in
 * one of two modes. A collection's own list reads its chunks from the database once, persists new
 * chunks, fetches a page around a named element and merges chunks that share elements. A filtered
 * list (_source set) holds no chunks: every call goes to the source list, and each returned chunk
 * is wrapped in a FilteredPagedChunk, one wrapper per source chunk, kept in an identity map. The
 * source's added, removed and merged signals are sent on again with the wrapped chunks.
 */
package pridanix.mirum.model;

import pridanix.mirum.collectionview.controller.LoadAtTarget;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.model.vo.ElementsDescriptor;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;

import android.net.Uri;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The paged chunks of a collection's elements, leading chunk first. A collection owns one list of
 * PagedChunks, read from the database on first use; a FilteredCollection gets a view of that list
 * in which every chunk is wrapped in a FilteredPagedChunk for its visibility map.
 */
public class CollectionChunks implements IChunkList {

    private final Collection _collection;
    private final EntityFactory _entityFactory;
    /**
     * Null for a collection's own list; set only for a filtered list.
     */
    private final CollectionChunks _source;
    /**
     * Null for a collection's own list; passed to every FilteredPagedChunk wrapper.
     */
    private final Map<String, Boolean> _visibilityMap;
    private final SignalFactory _signalFactory;

    /**
     * Used only by a collection's own list; every access synchronizes on the list itself.
     */
    private final List<ISignalingPagedChunk> _chunks = new ArrayList<ISignalingPagedChunk>();
    /**
     * An IdentityHashMap keys wrappers by source chunk reference, not by equals, so each source
     * chunk gets one wrapper.
     */
    private final Map<ISignalingPagedChunk, FilteredPagedChunk> _filteredChunks = new IdentityHashMap<ISignalingPagedChunk, FilteredPagedChunk>();
    /**
     * Set once the database read has run or a leading chunk was set, so stored chunks are read at
     * most once per instance.
     */
    private boolean _hasLoaded = false;

    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal;
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal;
    private final SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal;

    /**
     * The chunk list owned by a collection.
     */
    public CollectionChunks(Collection collection, EntityFactory entityFactory, SignalFactory signalFactory) {
        _collection = collection;
        _entityFactory = entityFactory;
        _source = null;
        _visibilityMap = null;
        _signalFactory = signalFactory;
        _chunkAddedSignal = signalFactory.createSignal();
        _chunkRemovedSignal = signalFactory.createSignal();
        _chunkMergedSignal = signalFactory.createSignal();
    }

    /**
     * A filtered view of the source list for a filtered collection.
     */
    public CollectionChunks(FilteredCollection collection, CollectionChunks source, Map<String, Boolean> visibilityMap, SignalFactory signalFactory) {
        _collection = collection;
        _entityFactory = null;
        _source = source;
        _visibilityMap = visibilityMap;
        _signalFactory = signalFactory;
        _chunkAddedSignal = signalFactory.createSignal();
        _chunkRemovedSignal = signalFactory.createSignal();
        _chunkMergedSignal = signalFactory.createSignal();
        // filter creates a wrapper for a chunk it has not seen before.
        source.getChunkAddedSignal().add(new Signal.Handler<ISignalingPagedChunk>() {
            @Override
            public void onDispatch(ISignalingPagedChunk chunk) {
                _chunkAddedSignal.dispatch(filter(chunk));
            }
        });
        source.getChunkRemovedSignal().add(new Signal.Handler<ISignalingPagedChunk>() {
            @Override
            public void onDispatch(ISignalingPagedChunk chunk) {
                // The wrapper stays in the map; when none exists, the raw source chunk is sent on.
                ISignalingPagedChunk filtered;
                synchronized (_filteredChunks) {
                    filtered = _filteredChunks.get(chunk);
                }
                _chunkRemovedSignal.dispatch(filtered != null ? filtered : chunk);
            }
        });
        source.getChunkMergedSignal().add(new Signal.Handler<PropertyChange<IChunkList>>() {
            @Override
            public void onDispatch(PropertyChange<IChunkList> change) {
                ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) change.getOldValue();
                ISignalingPagedChunk oldFiltered;
                synchronized (_filteredChunks) {
                    // The merged-away chunk's wrapper is removed from the map, and the surviving
                    // chunk is wrapped for the new value.
                    oldFiltered = _filteredChunks.remove(oldChunk);
                }
                _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(CollectionChunks.this, change.getPropertyName(),
                        oldFiltered != null ? oldFiltered : oldChunk, filter((ISignalingPagedChunk) change.getNewValue()), change.getOrigin()));
            }
        });
    }

    public Collection getCollection() {
        return _collection;
    }

    private FilteredPagedChunk filter(ISignalingPagedChunk chunk) {
        // Null passes through, so a null result from the source stays null.
        if (chunk == null) {
            return null;
        }
        synchronized (_filteredChunks) {
            FilteredPagedChunk filtered = _filteredChunks.get(chunk);
            if (filtered == null) {
                filtered = new FilteredPagedChunk(chunk, _visibilityMap, _signalFactory);
                _filteredChunks.put(chunk, filtered);
            }
            return filtered;
        }
    }

    /**
     * Reads the stored chunks of the collection once; search collections keep none.
     */
    private void loadChunks() {
        synchronized (_chunks) {
            // Runs once per instance. A search collection is marked as loaded but reads nothing.
            if (_hasLoaded) {
                return;
            }
            _hasLoaded = true;
            if (_collection.isSearch()) {
                return;
            }
            synchronized (PagedChunk.DATABASE_LOCK) {
                try {
                    // Stored chunks are read in ascending id order and put at the front of the
                    // list.
                    _chunks.addAll(0, PagedChunk.getDao().queryBuilder()
                            .orderBy("id", true)
                            .where()
                            .eq("collectionId", _collection)
                            .query());
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the PagedChunks of %s", _collection);
                    // Clearing the flag after a failed read lets the next call try again.
                    _hasLoaded = false;
                }
            }
        }
    }

    @Override
    public List<ISignalingPagedChunk> getChunks() {
        // Both modes return a new list on every call, so callers cannot change the held list.
        if (_source != null) {
            List<ISignalingPagedChunk> filtered = new ArrayList<ISignalingPagedChunk>();
            for (ISignalingPagedChunk chunk : _source.getChunks()) {
                filtered.add(filter(chunk));
            }
            return filtered;
        }
        loadChunks();
        synchronized (_chunks) {
            return new ArrayList<ISignalingPagedChunk>(_chunks);
        }
    }

    @Override
    public ISignalingPagedChunk getLeadingChunk() {
        List<ISignalingPagedChunk> chunks = getChunks();
        return chunks.isEmpty() ? null : chunks.get(0);
    }

    /**
     * Builds the leading chunk from the collection's first elements page, replacing the stored
     * chunks. The chunk is written first so that its elements carry its generated id.
     */
    void initLeadingChunk(ElementsDescriptor elementsDesc) {
        if (_source != null) {
            throw new IllegalStateException("A filtered chunk list has no chunks of its own");
        }
        // The second argument is true except for search collections.
        PagedChunk chunk = _entityFactory.createPagedChunk(this, !_collection.isSearch());
        synchronized (_chunks) {
            // Marking the list as loaded stops a later loadChunks from reading stored chunks for
            // this instance.
            _hasLoaded = true;
            _chunks.add(0, chunk);
        }
        try {
            // The chunk is persisted before init. If that fails, it is taken out of the list and
            // no signal is sent, though _hasLoaded stays true.
            chunk.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist the leading chunk of %s", _collection);
            synchronized (_chunks) {
                _chunks.remove(chunk);
            }
            return;
        }
        chunk.init(elementsDesc);
        _chunkAddedSignal.dispatch(chunk);
    }

    /**
     * Starts the list with one complete chunk of elements the delivery service does not serve
     * (sideloaded content); nothing is stored.
     */
    public void initLeadingChunk(List<CollectionElement> elements) {
        // The chunk is created with false and never persisted, and init takes the elements list as
        // it is.
        PagedChunk chunk = _entityFactory.createPagedChunk(this, false);
        chunk.init(elements);
        synchronized (_chunks) {
            _hasLoaded = true;
            _chunks.add(0, chunk);
        }
        _chunkAddedSignal.dispatch(chunk);
    }

    /**
     * Returns the chunk holding the target's element; when none is loaded, the page around it is
     * requested from the delivery service (the collection's elements link with the element name)
     * and added as a new chunk, merged into an existing one where they overlap.
     */
    @Override
    public ISignalingPagedChunk loadAt(LoadAtTarget target) throws Throwable {
        if (_source != null) {
            return filter(_source.loadAt(target));
        }
        // With no target or no name, the leading chunk is returned.
        String name = target.target != null ? target.target.name : null;
        if (name == null) {
            return getLeadingChunk();
        }
        // Every loaded chunk is searched for an element whose content has that name, in list
        // order.
        for (ISignalingPagedChunk chunk : getChunks()) {
            if (findElement(chunk, name) != null) {
                return chunk;
            }
        }
        String elementsHref = _collection.getElementsHref();
        // Without an elements link nothing can be fetched, so the leading chunk is returned.
        if (elementsHref == null) {
            return getLeadingChunk();
        }
        // The name is escaped with Uri.encode: an href "e" and the name "My Story" give
        // "e?elementName=My%20Story", and an href that already holds a "?" gets "&" instead.
        String elementPath = elementsHref + (elementsHref.contains("?") ? "&" : "?") + "elementName=" + Uri.encode(name);
        // Loading the page blocks, and any failure propagates to the caller.
        ElementsDescriptor elementsDesc = PagedChunk.loadAt(elementPath);
        PagedChunk chunk = _entityFactory.createPagedChunk(this, !_collection.isSearch());
        synchronized (_chunks) {
            // The new chunk goes at the end of the list before it is persisted; a SQLException
            // from persist propagates.
            _chunks.add(chunk);
        }
        chunk.persist();
        chunk.init(elementsDesc);
        synchronized (_chunks) {
            // After init the list is searched again, and the first chunk in list order that holds
            // the name is returned and announced; it may be an older chunk rather than the new
            // one.
            for (ISignalingPagedChunk candidate : _chunks) {
                if (findElement(candidate, name) != null) {
                    chunk = (PagedChunk) candidate;
                    break;
                }
            }
        }
        _chunkAddedSignal.dispatch(chunk);
        return chunk;
    }

    private static CollectionElement findElement(ISignalingPagedChunk chunk, String name) {
        // Elements without content are skipped, and the first element whose content name matches
        // wins.
        for (CollectionElement element : chunk.getElementsClone()) {
            ContentElement<?> content = element.getContentElement();
            if (content != null && name.equals(content.getName())) {
                return element;
            }
        }
        return null;
    }

    /**
     * Announces the chunks merged by mergeChunkIfOverlapped.
     */
    @Override
    public void handleUpdate(PagedChunkUpdater updater) {
        // For each merged chunk, removed is sent before merged, and next is handled before prev.
        if (updater.nextChunkMerged != null) {
            _chunkRemovedSignal.dispatch(updater.nextChunkMerged);
            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunks", updater.nextChunkMerged, updater.thisChunk, updater));
        }
        if (updater.prevChunkMerged != null) {
            _chunkRemovedSignal.dispatch(updater.prevChunkMerged);
            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(this, "chunks", updater.prevChunkMerged, updater.thisChunk, updater));
        }
    }

    /**
     * When the loaded chunk now holds elements of another chunk, the other chunk's remaining
     * elements are moved into it (before it for PREV, after it otherwise), it takes over that
     * chunk's paging link, and the other chunk is deleted.
     */
    @Override
    public void mergeChunkIfOverlapped(PagedChunkUpdater updater) {
        // Filtered lists and chunks that are not PagedChunks are never merged.
        if (_source != null || !(updater.thisChunk instanceof PagedChunk)) {
            return;
        }
        PagedChunk thisChunk = (PagedChunk) updater.thisChunk;
        // Overlap is decided by content entity id, not by element identity.
        Set<String> ids = new HashSet<String>();
        for (CollectionElement element : thisChunk.getElementsClone()) {
            ids.add(element.getContentElement().getEntityId());
        }
        List<ISignalingPagedChunk> others;
        synchronized (_chunks) {
            others = new ArrayList<ISignalingPagedChunk>(_chunks);
        }
        for (ISignalingPagedChunk other : others) {
            if (other == thisChunk || !(other instanceof PagedChunk)) {
                continue;
            }
            List<CollectionElement> moved = new ArrayList<CollectionElement>();
            List<CollectionElement> duplicates = new ArrayList<CollectionElement>();
            for (CollectionElement element : other.getElementsClone()) {
                if (ids.contains(element.getContentElement().getEntityId())) {
                    duplicates.add(element);
                } else {
                    moved.add(element);
                }
            }
            // A chunk sharing no entity with the loaded chunk is left as it is.
            if (duplicates.isEmpty()) {
                continue;
            }
            // PREV prepends the other chunk's elements and takes its prev link; any other option
            // appends them and takes its next link.
            boolean before = updater.loadOption == ISignalingPagedChunk.LoadMoreOption.PREV;
            LinkedList<CollectionElement> elements = thisChunk.getElements();
            synchronized (elements) {
                if (before) {
                    elements.addAll(0, moved);
                    thisChunk.setPrevPage(other.getPrevPage());
                    updater.prevChunkMerged = other;
                } else {
                    elements.addAll(moved);
                    thisChunk.setNextPage(other.getNextPage());
                    updater.nextChunkMerged = other;
                }
                // All elements are renumbered from 0 and pointed at thisChunk: for example, 3
                // elements moved before 5 existing ones become indices 0 to 2, and the old ones 3
                // to 7.
                int index = 0;
                for (CollectionElement element : elements) {
                    element.setChunkId(thisChunk.getId());
                    element.setIndex(index++);
                }
            }
            // The viewable list is rebuilt after the reordering and renumbering.
            thisChunk.updateViewableElementsList();
            try {
                // The duplicate rows are deleted, every element is written again, then the other
                // chunk's row is deleted. A SQL failure is only logged, and the merge in memory
                // stands.
                for (CollectionElement element : duplicates) {
                    element.unpersist();
                }
                for (CollectionElement element : elements) {
                    element.persist();
                }
                ((PagedChunk) other).unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist merged chunk of %s", _collection);
            }
            synchronized (_chunks) {
                _chunks.remove(other);
            }
            // At most one chunk is merged per call.
            return;
        }
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkAddedSignal() {
        return _chunkAddedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkRemovedSignal() {
        return _chunkRemovedSignal;
    }

    @Override
    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal() {
        return _chunkMergedSignal;
    }
}
