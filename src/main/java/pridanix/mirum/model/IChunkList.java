/*
 * Declares a set of paged chunks with a leading chunk. It offers loading at a target, applying or
 * merging PagedChunkUpdater results, and signals for chunks that are added, removed or merged.
 */
package pridanix.mirum.model;

import pridanix.mirum.collectionview.controller.LoadAtTarget;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;

import java.util.List;

public interface IChunkList {

    public ISignalingPagedChunk getLeadingChunk();

    public List<ISignalingPagedChunk> getChunks();

    /**
     * Declared to throw Throwable, so every caller must catch or declare Throwable.
     */
    public ISignalingPagedChunk loadAt(LoadAtTarget target)
            throws Throwable;

    /**
     * Receives the updater describing a single chunk change, including any neighbouring chunks
     * merged into it.
     */
    public void handleUpdate(PagedChunkUpdater updater);

    public void mergeChunkIfOverlapped(PagedChunkUpdater updater);

    public Signal<ISignalingPagedChunk> getChunkAddedSignal();

    public Signal<ISignalingPagedChunk> getChunkRemovedSignal();

    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal();

}
