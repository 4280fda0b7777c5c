/*
 * Defines a two-step download of one pinned collection. getItems hands OperationBucket two items
 * in order: a browse-page download, which runs only while the collection lacks its browse page,
 * and an articles download, which always runs. Each item starts its operation before returning it.
 * Only the articles operation reports progress to the bucket, through _progressHandler. Success
 * and failure hooks do nothing, and no initial progress is supplied.
 */
package pridanix.mirum.operation.collection;

import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.FileListDownloadOperation;
import pridanix.mirum.operation.FileListDownloadProgress;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationBucket;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.signal.Signal;

import javax.inject.Inject;

public class CollectionElementsDownloadOperationBucket extends OperationBucket
{
    @Inject
    OperationFactory                _operationFactory;
    
    /**
     * Forwards each progress dispatch to updateProgress; the cast assumes the operation's progress
     * is an OperationProgress and throws ClassCastException otherwise.
     */
    private final Signal.Handler<Operation> _progressHandler = new Signal.Handler<Operation>()
    {
        @Override
        public void onDispatch(Operation operation)
        {
            updateProgress((OperationProgress)operation.getProgress());
        }
    };
    
    private final CollectionElement    _collectionElement;
    private final FilteredCollection   _collection;
    
    public CollectionElementsDownloadOperationBucket(CollectionElement collectionElement, FilteredCollection collection)
    {
        _collectionElement = collectionElement;
        _collection = collection;
    }
    
    @Override
    protected OperationBucketItem[] getItems()
    {
        OperationBucketItem downloadBrowsePage = new OperationBucketItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Skipped once the BROWSE_PAGE part is marked downloaded, so repeated runs do not
                // fetch the browse page again.
                return !_collection.isDownloaded(FilteredCollection.DownloadPart.BROWSE_PAGE);
            }
            
            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
            {
                //No callback is passed for the browse page operation
                Operation op = _operationFactory.createPinCollectionBrowsePageOperation(_collection, null);
                // The operation is started before it is returned, so the caller receives one that
                // is already running; the listener argument is not used here.
                op.start();
                return op;
            }
        };
        
        OperationBucketItem downloadArticles = new OperationBucketItem()
        {
            @Override
            public boolean needsToPerformOperation()
            {
                // Articles are requested on every run, whatever the collection's download state.
                return true;
            }
            
            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception
            {
                Operation op = _operationFactory.createPinCollectionArticlesOperation(_collectionElement, _collection);
                // The handler is added before start so that no progress dispatched once the
                // operation begins is missed.
                op.getProgressSignal().add(_progressHandler);
                op.start();
                return op;
            }
        };
        
        // The browse page comes first and the articles second in the returned array.
        OperationBucketItem[] items = { downloadBrowsePage, downloadArticles };
        return items;
    }
    
    /**
     * Nothing extra happens on success; any bookkeeping is left to OperationBucket.
     */
    @Override
    protected void onOperationSuccess()
    {
    }
    
    @Override
    protected void onOperationFailure()
    {
    }
    
    @Override
    public String getThreadDescription()
    {
        // The collection id labels the worker thread, which makes buckets for different
        // collections distinguishable.
        return _collection.getId();
    }
    
    @Override
    protected FileListDownloadProgress getInitialDownloadProgress()
    {
        // Returns null, so the bucket begins with no prior download progress.
        return null;
    }
}
