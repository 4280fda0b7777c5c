/*
 * Splits an article's work into two bucket items: downloading and parsing the article itself, and
 * downloading its shared resources. Each item decides from the Article's current state whether it
 * still needs to run. When submitted, an item builds an operation list through the injected
 * OperationFactory, starts it, and returns it. The success and failure hooks do nothing, and no
 * initial download progress is given.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.FileListDownloadOperation;
import pridanix.mirum.operation.FileListDownloadProgress;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationBucket;
import pridanix.mirum.operation.OperationFactory;

import javax.inject.Inject;

public class ArticleDownloadAndParseOperationBucket extends OperationBucket {
    /**
     * Injected after construction and used only inside submitOperation, so an item must not be
     * submitted before injection.
     */
    @Inject OperationFactory _operationFactory;

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final boolean _isPrefetch;

    public ArticleDownloadAndParseOperationBucket(CollectionElement collectionElement, Article article, boolean isPrefetch) {
        _collectionElement = collectionElement;
        _article = article;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationBucketItem[] getItems() {
        OperationBucketItem articleDownloadAndParse = new OperationBucketItem()
        {
            @Override
            public boolean needsToPerformOperation() {
                // Either condition is enough; for example, an installed but unparsed article is
                // still submitted for download and parse.
                return !_article.isInstalled(false) || !_article.isParsed();
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                // Passes the collection element and prefetch flag from construction along with the
                // caller's progress listener, and starts the operation before returning it.
                Operation op = _operationFactory.createArticleDownloadAndParseOperationList(_article, _collectionElement, listener, _isPrefetch);
                op.start();
                return op;
            }
        };

        OperationBucketItem sharedResourceDownloadAndParse = new OperationBucketItem()
        {
            @Override
            public boolean needsToPerformOperation() {
                // Checked separately from the first item, so shared resources can be fetched even
                // when the article itself is already installed and parsed.
                return !_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
            }

            @Override
            public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener listener) throws Exception {
                Operation op = _operationFactory.createArticleSharedResourcesDownloadOperationList(_article, _collectionElement, listener, _isPrefetch);
                op.start();
                return op;
            }
        };

        // A new array is built on each call; the article item comes before the shared-resource
        // item.
        OperationBucketItem[] items = new OperationBucketItem[] {articleDownloadAndParse, sharedResourceDownloadAndParse};
        return items;
    }

    @Override
    protected void onOperationSuccess() { }

    @Override
    protected void onOperationFailure() {}

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }

    @Override
    protected FileListDownloadProgress getInitialDownloadProgress() {
        // Returns no initial progress.
        return null;
    }

}
