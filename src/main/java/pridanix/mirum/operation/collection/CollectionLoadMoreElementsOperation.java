/*
 * Background operation that asks a signaling paged chunk to load its next page with the given
 * option.
 */
package pridanix.mirum.operation.collection;

import pridanix.mirum.operation.Operation;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;

public class CollectionLoadMoreElementsOperation extends Operation<Void>
{
    private final ISignalingPagedChunk _elements;
    private final ISignalingPagedChunk.LoadMoreOption _option;
    
    public CollectionLoadMoreElementsOperation(ISignalingPagedChunk elements, ISignalingPagedChunk.LoadMoreOption option)
    {
        super(true);
        _elements = elements;
        _option = option;
    }
    
    @Override
    protected void doWork() throws Throwable
    {
        // _key is not set in this class; it is inherited from Operation and passed on to identify
        // the load request.
        _elements.loadMore(_key, _option);
    }
}
