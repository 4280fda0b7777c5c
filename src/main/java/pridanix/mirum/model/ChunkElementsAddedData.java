package pridanix.mirum.model;

import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;

import java.util.List;

/**
 * Describes collection elements added to a paged chunk and whether they were added at its front or back.
 */
public class ChunkElementsAddedData {
    public enum LocationAdded {FRONT, BACK};

    /**
     * Fields are final, but the list is stored as the same reference that was passed in, so
     * changes to that list remain visible here.
     */
    public final ISignalingPagedChunk chunk;
    public final List<CollectionElement> elementsAdded;
    public final LocationAdded locationAdded;

    public ChunkElementsAddedData(ISignalingPagedChunk chunk, List<CollectionElement> elementsAdded, LocationAdded locationAdded) {
        this.chunk = chunk;
        this.elementsAdded = elementsAdded;
        this.locationAdded = locationAdded;
    }
}
