/*
 * Background operation that loads a collection's elements at a LoadAtTarget synchronously and then
 * persists the collection. If loading throws, persist is skipped and the exception leaves doWork.
 */
package pridanix.mirum.operation.collection;

import pridanix.mirum.collectionview.controller.LoadAtTarget;
import pridanix.mirum.model.Collection;
import pridanix.mirum.operation.Operation;

public class CollectionLoadElementsOperation extends Operation<Void>
{
    private final Collection _collection;
    private final LoadAtTarget _loadAtTarget;
    
    public CollectionLoadElementsOperation(Collection collection, LoadAtTarget loadAtTarget)
    {
        super(true);
        _collection = collection;
        _loadAtTarget = loadAtTarget;
    }
    
    @Override
    protected void doWork() throws Throwable
    {
        _collection.loadAtSync(_loadAtTarget);
        // Persisting after the load stores the newly loaded elements.
        _collection.persist();
    }
}
