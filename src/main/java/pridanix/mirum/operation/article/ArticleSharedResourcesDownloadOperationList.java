/*
 * Builds the ordered steps that prepare the resources an article shares with others: download the
 * manifest JSON for the element's collection, parse it, download shared resources not yet
 * installed, then record the article's shared resources. Each step checks the shared Article's
 * state and, when work remains, has the injected OperationFactory create and start an operation.
 * The factory arrives by field injection, so it must be injected before any step is submitted.
 * With the prefetch flag set, the last two steps report no work and at most the manifest steps
 * run.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.ArticleSharedResource;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.FileListDownloadOperation;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.OperationList;
import pridanix.mirum.operation.OperationProgress;

import javax.inject.Inject;

public class ArticleSharedResourcesDownloadOperationList extends OperationList
{
    private final CollectionElement _collectionElement;
    private final Article _article;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    private final boolean _isPrefetch;
    
    @Inject
    OperationFactory _operationFactory;
    
    public ArticleSharedResourcesDownloadOperationList(Article article, CollectionElement collectionElement,
                                                       FileListDownloadOperation.DownloadTaskProgressListener progressListener, boolean isPrefetch)
    {
        _collectionElement = collectionElement;
        _article = article;
        _progressListener = progressListener;
        _isPrefetch = isPrefetch;

    }
    
    @Override
    protected OperationListItem[] getItems()
    {
        OperationListItem manifestJsonDownload = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation()
            {
                // While SHARED_RESOURCE_OBJECTS is unset, or an upgrade is pending, the manifest
                // JSON is downloaded again.
                return (_article.isUpgradePending() || !_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS));
            }
            
            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                Operation op = _operationFactory.createManifestJsonDownloadOperation(_article, _collectionElement.getCollection());
                op.start();
                return op;
            }
        };
        
        OperationListItem manifestJsonParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation()
            {
                // Example: a parsed manifest listing 3 shared resources against 2 recorded on the
                // article gives unequal sizes, so the manifest is parsed again; a null manifest
                // always triggers the parse.
                return (_article.getManifestJson() == null
                         || (_article.getManifestJson().sharedResources.size() != _article.getArticleSharedResources().size()));
            }
            
            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException
            {
                Operation op = _operationFactory.createManifestJsonParseOperation(_article);
                op.start();
                return op;
            }
        };
        
        OperationListItem sharedResourceDownloads = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation()
            {
                boolean needsToPerform = false;
                if (!_isPrefetch) {
                    // Stops at the first entry whose shared resource is not installed, since one
                    // such entry is enough to need the download; an empty map leaves the flag
                    // false.
                    for (ArticleSharedResource artSR : _article.getManifestJson().articleSharedResources.values()) {
                         if (!artSR.getSharedResource().isInstalled()) {
                             needsToPerform = true;
                             break;
                         }
                    }
                }
                return needsToPerform;
            }
            
            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException
            {
                // A single bucket operation is created for the article and its collection,
                // reporting through the listener passed at construction.
                Operation op = _operationFactory.createSharedResourcesDownloadOperationBucket(_collectionElement.getCollection(), _article, _progressListener);
                op.start();
                return op;
            }
        };
        
        OperationListItem setArticleSharedResources = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation()
            {
                boolean shouldSetArticleSharedResources = false;
                if (!_isPrefetch) {
                    // Keyed to the same SHARED_RESOURCE_OBJECTS flag as the first step, so once
                    // that part is marked downloaded neither step runs again unless an upgrade is
                    // pending.
                    shouldSetArticleSharedResources = !_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
                }
                return shouldSetArticleSharedResources;
            }
            
            @Override
            public Operation<OperationProgress> submitOperation() throws Exception
            {
                Operation op = _operationFactory.createSetArticleSharedResourcesOperation(_article);
                op.start();
                return op;
            }
        };
        
        // Array order puts the manifest download and parse before the resource download and the
        // final recording step.
        return new OperationListItem[] { 
            manifestJsonDownload,
            manifestJsonParse,
            sharedResourceDownloads,
            setArticleSharedResources
        };
    }
    
    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
