/*
 * Builds the steps an OperationList uses to bring one article and its collection up to date: a
 * metadata refresh, a synchronous collection entitlement refresh, an article product id refresh
 * and an article entitlement refresh. Each step first asks ArticleViewUtils whether it is needed,
 * and only then submits the matching refresh operation on the Article or Collection model.
 * _articleViewUtils is filled by members injection after construction, so getItems and every item
 * check depend on injection having run first.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.collectionview.controller.ArticleViewUtils;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Collection;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationList;
import pridanix.mirum.operation.OperationProgress;

import java.io.FileNotFoundException;

import javax.inject.Inject;

public class ArticleUpdateOperationList extends OperationList {
    /**
     * Set by the inject adapter, not by the constructor, so it is null until members injection has
     * been performed on this instance.
     */
    @Inject ArticleViewUtils _articleViewUtils;

    private final Collection _collection;
    private final Article _article;

    /**
     * Stores the pair that every item refers to; neither is null-checked here.
     */
    public ArticleUpdateOperationList(Article article, Collection collection) {
        _collection = collection;
        _article = article;
    }

    @Override
    protected OperationListItem[] getItems() {
        OperationListItem articleRefresh = new OperationListItem() {
                @Override
                public boolean needsToPerformOperation() {
                    // ArticleViewUtils alone decides whether the article metadata is stale.
                    return _articleViewUtils.needsRefresh(_article);
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                    DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Updating article metadata for %s", _article.getId());
                    // The returned Operation is handed back to OperationList; a
                    // DoubleStartException or FileNotFoundException from refresh propagates out of
                    // submitOperation.
                    return _article.refresh();
                }
            };

        OperationListItem refreshCollectionEntitlements = new OperationListItem() {
                @Override
                public boolean needsToPerformOperation() {
                    // Unlike the later entitlement items, this check considers the collection and
                    // the article together.
                    return _articleViewUtils.needsSynchronousEntitlementRefresh(_collection, _article);
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                    DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating collection entitlements for %s", _collection.getId());
                    return _collection.refreshEntitlements();
                }
            };

        OperationListItem refreshArticleProductIds = new OperationListItem() {
                @Override
                public boolean needsToPerformOperation() {
                    // Same condition as the article entitlement item below, so with unchanged
                    // state both run or both are skipped.
                    return _articleViewUtils.needsEntitlementRefresh(_collection) && _articleViewUtils.needsEntitlementRefresh(_article);
                }

                @Override
                public boolean isFailureTerminal() {
                    return false;
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                    DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article product ids for %s", _article.getId());
                    return _article.refreshProductIds();
                }
            };

        OperationListItem refreshArticleEntitlements = new OperationListItem() {
                @Override
                public boolean needsToPerformOperation() {
                    return _articleViewUtils.needsEntitlementRefresh(_collection) && _articleViewUtils.needsEntitlementRefresh(_article);
                }

                @Override
                public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                    DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article entitlements for %s", _article.getId());
                    return _article.refreshEntitlements();
                }
            };

        // Array order is the order OperationList receives them: metadata first, then collection
        // entitlements, product ids, and article entitlements last.
        return new OperationListItem[] { articleRefresh, refreshCollectionEntitlements, refreshArticleProductIds, refreshArticleEntitlements };
    }

    @Override
    public String getThreadDescription() {
        // The article id labels the work, so descriptions distinguish updates of different
        // articles.
        return _article.getId();
    }
}
