/*
 * Mutable holder for a single chunk update: the chunk and its load option, plus slots for the next
 * and previous chunks merged into it and the elements added, which start null until the code
 * handling the update fills them.
 */
package pridanix.mirum.model;

import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;

import java.util.List;

public class PagedChunkUpdater {

    public PagedChunkUpdater(final ISignalingPagedChunk chunk,
                             final ISignalingPagedChunk.LoadMoreOption option) {
        loadOption = option;
        thisChunk = chunk;
        nextChunkMerged = null;
        prevChunkMerged = null;
        elementsAdded = null;
    }

    public ISignalingPagedChunk.LoadMoreOption loadOption;

    public ISignalingPagedChunk thisChunk;

    public ISignalingPagedChunk nextChunkMerged;

    public ISignalingPagedChunk prevChunkMerged;

    /**
     * Null means not set, which callers have to tell apart from an empty list of added elements.
     */
    public List<CollectionElement> elementsAdded;
}
