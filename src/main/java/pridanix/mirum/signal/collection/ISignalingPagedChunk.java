/*
 * Describes a paged slice of collection elements that grows by loading pages before or after the
 * current ones and announces new elements through a signal. It exposes the full element list and a
 * viewable subset, their sizes, page links and whether loading is complete.
 */
package pridanix.mirum.signal.collection;

import pridanix.mirum.model.ChunkElementsAddedData;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.OperationOwner;
import pridanix.mirum.operation.exceptions.DistributionException;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.ModificationKey;

import java.util.LinkedList;
import java.util.List;

public interface ISignalingPagedChunk extends OperationOwner
{
    public List< CollectionElement > getElementsClone();

    public LinkedList< CollectionElement > getElements();

    public CollectionElement getViewableElement( final int position );

    public LinkedList< CollectionElement > getViewableElements();

    public Signal< ChunkElementsAddedData > getElementsAddedSignal();

    public int currentSize();

    public int currentViewableSize();

    public int pageSize();

    public int totalSize();

    public int getId();

    public boolean isComplete();

    public boolean isEmpty();

    public String getPrevPage();

    public String getNextPage();

    /**
     * The option selects an initial, previous or next load; a failed load surfaces as
     * DistributionException.
     */
    public void loadMore
    (
        final ModificationKey modificationKey,
        final LoadMoreOption  loadOption
    )
        throws DistributionException;

    public enum LoadMoreOption
    {
        INIT,
        PREV,
        NEXT
    }
}
