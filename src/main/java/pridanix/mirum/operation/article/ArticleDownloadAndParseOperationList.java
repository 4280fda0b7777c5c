/*
 * Builds the ordered steps that bring one article's content onto the device: download the manifest
 * XML, parse it, then download and parse the article itself. Each step pairs a check on the shared
 * Article's current state with a call to the OperationFactory given at construction, which creates
 * and starts the matching operation. A step whose check finds nothing left to do reports false, so
 * an article already downloaded and parsed creates no work for that step. The prefetch flag limits
 * the list to the two manifest steps. The cancel, pause and resume overrides only add a verbose
 * log line before deferring to OperationList.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.FileListDownloadOperation;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.OperationList;
import pridanix.mirum.operation.OperationProgress;

import java.io.IOException;

public class ArticleDownloadAndParseOperationList extends OperationList
{
    private final CollectionElement _collectionElement;
    private final Article _article;
    /**
     * The article id is read once at construction for the control log lines, while
     * getThreadDescription reads it from the article again.
     */
    private final String _articleId;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    /**
     * When true, the content step never reports work, so a prefetch runs at most the manifest
     * download and parse.
     */
    private final boolean _isPrefetch;
    private final OperationFactory _operationFactory;
 
    public ArticleDownloadAndParseOperationList(Article article, CollectionElement collectionElement,
                                                FileListDownloadOperation.DownloadTaskProgressListener progressListener,
                                                boolean isPrefetch, OperationFactory operationFactory)
    {
        _collectionElement = collectionElement;
        _article = article;
        _articleId = article.getId();
        _progressListener = progressListener;
        _isPrefetch = isPrefetch;
        _operationFactory = operationFactory;

    }
    
    @Override
    protected OperationListItem[] getItems()
    {

        // === Manifest Download ===//
        OperationListItem manifestDownload = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation()
            {
                // A pending upgrade forces a new manifest download even when the MANIFEST_XML part
                // is already marked downloaded.
                return (
                    _article.isUpgradePending()
                        || !_article.isDownloaded(Article.DownloadPart.MANIFEST_XML) 
                    );
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException {
                // The manifest is fetched for the collection that holds this element, so the
                // collection element must be non-null by the time this step is submitted.
                Operation operation = _operationFactory.createManifestXmlDownload(_article, _collectionElement.getCollection());
                operation.start();
                return operation;
            }
        };
        
        // === Manifest Parse ===//
        OperationListItem manifestParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation()
            {
                // Parsing repeats on a pending upgrade; otherwise it runs only when no manifest is
                // held and the article is not in the legacy folio format, so a legacy article
                // skips this step unless an upgrade is pending.
                return (
                    _article.isUpgradePending()
                        || (_article.getManifest() == null && !_article.isLegacyFolioFormat())
                    );
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException {
                Operation operation =  _operationFactory.createManifestXmlParse(_article);
                operation.start();
                return operation;
            }
        };

        //=== Article Download and Parse ===//
        OperationListItem articleDownloadAndParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation()
            {
                // Example: with isPrefetch false, pre-downloaded assets present but isParsed
                // false, the step still runs; with isPrefetch true it is skipped whatever the
                // article state.
                return (
                    !_isPrefetch
                    && (
                        !_article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS)
                        || !_article.isParsed()
                    )
                );
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException {
                // Only this step receives the progress listener passed at construction, so the
                // manifest steps report no progress through it.
                Operation operation =  _operationFactory.createArticleDownloadAndParse(_article, _progressListener);
                operation.start();
                return operation;
            }
        };
        
        // Array order lists the manifest download, then its parse, then the content step.
        return new OperationListItem[] {
            manifestDownload,
            manifestParse,
            articleDownloadAndParse
        };
    }

    @Override
    public boolean cancel() {
        // Logs with the cached id and returns the base class's result unchanged; pause and resume
        // follow the same pattern.
        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article download and parse OperationList for article: %s", _articleId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Pausing article download and parse OperationList for article: %s", _articleId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.v(DpsLogCategory.ARTICLE_DOWNLOAD, "Resuming article download and parse OperationList for article: %s", _articleId);
        return super.resume();
    }
    
    /**
     * Describes the list by the article's id, the same value the control methods log.
     */
    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
