/*
 * Runs at most two steps for one article in a collection: update the article, then download and
 * parse its content. The update check defers to the injected ArticleViewUtils, and the content
 * step starts a bucket operation from the injected OperationFactory with the element and prefetch
 * flag. Both are field-injected, so they must be set before getItems runs its checks.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.collectionview.controller.ArticleViewUtils;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.OperationList;
import pridanix.mirum.operation.OperationProgress;

import java.io.FileNotFoundException;

import javax.inject.Inject;

public class ArticleUpdateAndDownloadOperationList extends OperationList
{
    @Inject
    ArticleViewUtils _articleViewUtils;
    @Inject
    OperationFactory _operationFactory;
    
    private final Collection _collection;
    private final CollectionElement _collectionElement;
    private final Article _article;
    private final boolean _isPrefetch;
    
    public ArticleUpdateAndDownloadOperationList(Collection collection, CollectionElement collectionElement,
                                                 Article article, boolean isPrefetch)
    {
        _collection = collection;
        _collectionElement = collectionElement;
        _article = article;
        _isPrefetch = isPrefetch;
    }

    @Override
    protected OperationListItem[] getItems()
    {
        // === Article Update ===//
        OperationListItem articleUpdate = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation()
            {
                // A shell article always takes the update step; otherwise ArticleViewUtils decides
                // from the article and collection.
                return _article.isShell() || _articleViewUtils.needsUpdateOperation(_article, _collection);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                Operation op = _operationFactory.createArticleUpdateOperationList(_article, _collection);
                op.start();
                return op;
            }
        };
        
        // === Article Download ===//
        OperationListItem articleDownload = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation()
            {
                // Example: a not-installed article during prefetch is downloaded only if
                // isEntitled is true; outside prefetch the entitlement is not checked here.
                return ((!_article.isInstalled(true) || !_article.isParsed())
                        && (!_isPrefetch || _article.isEntitled()));
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                Operation op = _operationFactory.createArticleDownloadAndParseOperationBucket(_article, _collectionElement, _isPrefetch);
                op.start();
                return op;
            }
        };
        
        // The update is listed before the download.
        return new OperationListItem[] { 
            articleUpdate,
            articleDownload
        };
    }
}
