/*
 * Downloads all resources listed in an article's manifest and parses its article and overlays XML
 * into an ArticleDescriptor, which is then applied to the Article. Unless the article is a Jupiter
 * HTML article, startDownloads starts the two XML downloads ahead of the others and then starts
 * the rest in priority order. Each XML download success calls
 * parseArticleAndOverlaysXmlIfNecessary, which starts the parse on the background executor once
 * both XML tasks have succeeded; a latch that is created at most once keeps it from starting
 * twice. doWork waits on that latch and then either fails the operation with the parse exception
 * or applies the result. The Jupiter parse also works out the manifest's shared resources: entries
 * that no tile or overlay references.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.articlemodel.Asset;
import pridanix.mirum.articlemodel.AudioOverlay;
import pridanix.mirum.articlemodel.ButtonOverlay;
import pridanix.mirum.articlemodel.HyperlinkOverlay;
import pridanix.mirum.articlemodel.ImageOverlay;
import pridanix.mirum.articlemodel.ImagePanOverlay;
import pridanix.mirum.articlemodel.ImageSequenceOverlay;
import pridanix.mirum.articlemodel.MultiStateOverlay;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.articlemodel.ScrollableFrameOverlay;
import pridanix.mirum.articlemodel.VideoOverlay;
import pridanix.mirum.articlemodel.parser.ArticleReaderException;
import pridanix.mirum.articlemodel.parser.ArticleXmlReader;
import pridanix.mirum.articlemodel.parser.FolioXmlReader;
import pridanix.mirum.collectionview.controller.ArticleViewUtils;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.downloadmanager.DpsDownloadManager;
import pridanix.mirum.downloadmanager.DpsDownloadTask;
import pridanix.mirum.downloadmanager.DpsDownloadTaskStatus;
import pridanix.mirum.logging.LoggingService;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Tile;
import pridanix.mirum.model.vo.ArticleDescriptor;
import pridanix.mirum.model.vo.ArticleManifestDescriptor;
import pridanix.mirum.model.vo.Resource;
import pridanix.mirum.operation.FileListDownloadOperation;
import pridanix.mirum.operation.OperationState;
import pridanix.mirum.utils.FileUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.utils.factories.StreamFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

public class ArticleDownloadAndParseOperation extends AbstractArticleDownloadOperation {

    /**
     * Injected after construction, so it is still null inside the constructor; it is first used
     * when the parse is submitted, from startDownloads or a download callback.
     */
    @Inject
    BackgroundExecutor _executor;

    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ArticleXmlReader _articleXmlReader;
    private final FolioXmlReader _folioXmlReader;

    /**
     * Computed once in the constructor. When true, the XML resources stay in the priority queue
     * and no XML task is kept, so the parse gate treats both tasks as ready.
     */
    private final boolean _isJupiterHtmlArticle;
    /**
     * Keyed like manifest.resources. The Jupiter parse copies in every manifest entry and then
     * removes each source path the article references, so only the unreferenced (shared) resources
     * remain.
     */
    private final HashMap<String, Resource> _sharedResources = new HashMap<>();
    private final String _articleId;


    /**
     * Both task fields stay null for pre-downloaded or Jupiter HTML articles, and when the
     * manifest has no entry for the href; the parse gate counts a null task as ready.
     */
    private DpsDownloadTask _articleXmlDownloadTask = null;
    private DpsDownloadTask _overlaysXmlDownloadTask = null;
    /**
     * Created at most once, under the instance lock. It is volatile because doWork reads it on
     * another thread; null means no parse was ever started.
     */
    private volatile CountDownLatch _articleAndOverlaysXmlParseLatch = null;
    /**
     * Written by the parse runnable before it counts down the latch, so doWork sees the value once
     * await returns.
     */
    private volatile Exception _articleAndOverlaysXmlParseException = null;
    /**
     * Stays null after a parse that had nothing to do, for example with an HTML-index manifest;
     * doWork then calls setParsed instead of updateWith.
     */
    private volatile ArticleDescriptor _parsedDescriptor = null;

    public ArticleDownloadAndParseOperation(Article article,
            FileListDownloadOperation.DownloadTaskProgressListener progressListener,
            DpsDownloadManager downloadManager,
            ThreadUtils threadUtils,
            SettingsService settingsService,
            FileUtils fileUtils,
            StreamFactory streamFactory,
            ArticleXmlReader articleXmlReader,
            FolioXmlReader folioXmlReader,
            ArticleViewUtils articleViewUtils) throws IOException {
        super(article, progressListener, downloadManager, threadUtils, null, settingsService);
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _articleXmlReader = articleXmlReader;
        _folioXmlReader = folioXmlReader;
        _isJupiterHtmlArticle = articleViewUtils.isJupiterHtmlArticle(_article);
        _articleId = _article.getId();
    }

    @Override
    protected void startDownloads() throws IOException {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Initializing full article download and parse for article: %s", _articleId);

        // Pre-downloaded articles start no downloads. Both task fields are still null, so the
        // parse gate opens at once.
        if (_article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS)) {
            parseArticleAndOverlaysXmlIfNecessary();
        } else {

            ArticleManifestDescriptor manifest = _article.getManifest();

            // manifest and its resources map must be non-null here, since values() is called
            // without a check.
            Collection<Resource> resources = manifest.resources.values();
            if (resources != null) {
                // The queue orders resources by Resource's natural ordering. The two XML entries
                // are taken out of it so they are not downloaded a second time when the queue is
                // drained.
                PriorityQueue<Resource> prioritizedResources = new PriorityQueue<>(resources);

                if (!_isJupiterHtmlArticle) {


                    /*
                    // Both the Article xml Download and Overlays Download should be completed
                    // before the Article and Overlays Parse task can be started.  Hence, these
                    // download tasks are removed from the priority queue and downloaded immediately.
                    */
                    Resource overlaysXmlResource = manifest.resources.get(manifest.overlaysHRef);
                    if (overlaysXmlResource != null) {
                        prioritizedResources.remove(overlaysXmlResource);
                        // The overlays XML is started first, so that both parse inputs are in
                        // flight before any other download.
                        _overlaysXmlDownloadTask = prepareAndStartDownload(overlaysXmlResource, true);
                    }

                    Resource articleXmlResource = manifest.resources.get(manifest.indexHRef);
                    if (articleXmlResource != null) {
                        prioritizedResources.remove(articleXmlResource);
                        _articleXmlDownloadTask = prepareAndStartDownload(articleXmlResource, true);
                    }
                }

                // Checks the gate once after both task fields are assigned. This covers a case
                // with no XML tasks at all, and tasks that succeeded before their field was set,
                // since onDownloadTaskSuccess compares against those fields.
                parseArticleAndOverlaysXmlIfNecessary();

                /*
                * Download the rest of the objects, regardless of where the Article and Overlays XML parse is in its processing.
                * */
                for (Resource resource = prioritizedResources.poll(); resource != null; resource = prioritizedResources
                        .poll()) {
                    prepareAndStartDownload(resource, true);
                }
            }
        }
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Beginning article download and parse for article: %s", _articleId);
        super.doWork();

        // Only ACTIVE and COMPLETED go on to wait for the parse; FAILED, cancelled or paused
        // states leave any parse result unapplied.
        switch (getState()) {
            // if the Operation has not failed, been canceled, or been paused, try to finish up
            case ACTIVE:
            case COMPLETED:
                // A null latch means no parse was started (the article was already parsed, or the
                // XML never succeeded), so nothing is waited on or applied.
                if (_articleAndOverlaysXmlParseLatch != null) {
                    // Blocks until the runnable counts down. Because it does so in a finally
                    // block, the wait ends whether the parse succeeded or threw.
                    _articleAndOverlaysXmlParseLatch.await();
                    if (_articleAndOverlaysXmlParseException != null) {
                        setState(OperationState.FAILED, _articleAndOverlaysXmlParseException);
                    } else {
                        // Checked again because the article may have become parsed while the parse
                        // was running.
                        if (!_article.isParsed()) {
                            // Example: with an HTML-index manifest the parse leaves the descriptor
                            // null, so the article is only flagged as parsed; a Jupiter or legacy
                            // parse produces a descriptor, which is merged in through updateWith.
                            if (_parsedDescriptor == null) {
                                _article.setParsed(_key, this, true);
                            } else {
                                _article.updateWith(_key, this, _parsedDescriptor, false);
                            }
                        }

                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean cancel() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Cancelling article download and parse Operation for article: %s", _articleId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Pausing article download and parse Operation for article: %s", _articleId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Resuming article download and parse Operation for article: %s", _articleId);
        return super.resume();
    }

    @Override
    protected void onOperationSuccess() throws Throwable {
        // Marks both parts as downloaded and persists only when the check reports them missing, so
        // a repeated success writes nothing again.
        if (!_article.isDownloaded(Article.DownloadPart.PRE_DOWNLOADED_ASSETS, Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML)) {
            _article.setDownloaded(_key, this, Article.DownloadPart.PRE_DOWNLOADED_ASSETS, Article.DownloadPart.ARTICLE_AND_OVERLAYS_XML);
            _article.persist();
        }

        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD, "Successful article download and parse for article: %s", _articleId);
    }

    @Override
    protected void onOperationFailure() {
        String errorMessage = "Failed article download and parse for article" + _articleId;
        DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);

        // Besides the local warning, sends an ArticleDownloadError event keyed by the article id.
        _loggingService.createLogBuilder()
                .setEntityId(_articleId)
                .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                .setMessage(errorMessage)
                .send();
    }

    @Override
    public String getThreadDescription() {
        return _articleId;
    }

    /**
     * Created once per operation and submitted at most once, because of the latch guard. It stores
     * the exception instead of throwing it, because the executor thread has no caller to report
     * to; doWork turns the stored exception into the FAILED state.
     */
    private final Runnable _articleAndOverlaysXmlParseRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                parseArticleAndOverlaysXml();
            }
            catch (final Exception e)
            {
                _articleAndOverlaysXmlParseException = e;
            }
            finally
            {
                // Runs even when the parse throws (or throws a non-Exception Throwable), so
                // doWork's await cannot hang on a failed parse.
                _articleAndOverlaysXmlParseLatch.countDown();
            }
        }
    };

    private void parseArticleAndOverlaysXmlIfNecessary()
    {
        // An already parsed article never starts a parse, so the latch stays null and doWork skips
        // waiting.
        if (!_article.isParsed()) {
            // The lock makes check-then-create atomic, so two callers at once cannot both create a
            // latch and submit the parse twice.
            synchronized (this)
            {
                // Example: both tasks exist, the article XML has SUCCEEDED and the overlays are
                // still downloading, so the gate stays closed; when the overlays task succeeds,
                // its callback comes back here and both checks pass.
                if (_articleAndOverlaysXmlParseLatch == null
                        && (_articleXmlDownloadTask == null || _articleXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED)
                        && (_overlaysXmlDownloadTask == null || _overlaysXmlDownloadTask.getStatus() == DpsDownloadTaskStatus.SUCCEEDED))
                {
                    // Assigned before submission because the runnable counts down this latch when
                    // it finishes.
                    _articleAndOverlaysXmlParseLatch = new CountDownLatch(1);
                    _executor.execute(_articleAndOverlaysXmlParseRunnable);
                }
            }
        }
    }

    private void parseArticleAndOverlaysXml() throws Exception
    {
        ArticleManifestDescriptor manifest = _article.getManifest();

        if (!_article.isParsed())
        {

            // Legacy folio articles always take the Folio.xml path. An HTML-index manifest falls
            // through both branches, so no descriptor is set.
            if (_article.isLegacyFolioFormat())
            {
                parseLegacyFolioFormat();
            } else if (manifest == null || !manifest.isHtmlIndexType()) {
                try {
                    parseJupiterArticleFormat();
                } catch (Exception e) {
                    // Sends a parse-error event and then rethrows, so the runnable records the
                    // exception and doWork fails the operation; failures in the legacy parse send
                    // no such event.
                    _loggingService.createLogBuilder()
                            .setEntityId(_articleId)
                            .setClientEvent(LoggingService.ClientEvent.ArticleParseError)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.xmlParse)
                            .setMessage("Error parsing Article or Overlay xml file")
                            .send();
                    throw e;
                }
            }
        }
    }

    @Override
    protected void onDownloadTaskSuccess(DpsDownloadTask task) {
        // Compares by reference against the two stored XML tasks; successes of other downloads do
        // not touch the parse gate.
        if (task == _articleXmlDownloadTask || task == _overlaysXmlDownloadTask) {
            parseArticleAndOverlaysXmlIfNecessary();
        }
    }

    private void parseJupiterArticleFormat() throws Exception {

        File root = _article.getRoot();
        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Beginning jupiter format article parse for article %s at path %s", _articleId, root);

        ArticleManifestDescriptor manifest = _article.getManifest();
        // Joins the root's absolute path and the manifest href with the platform separator; for
        // example, root /data/a1 with indexHRef index.xml gives /data/a1/index.xml.
        File articleXmlFile = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.indexHRef);
        InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);

        // With no overlays href, the reader is given a null overlays stream.
        File file = (manifest.overlaysHRef == null) ? null: _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + manifest.overlaysHRef);
        InputStream isOverlayXml = (file == null) ? null : _streamFactory.createFileInputStream(file);

        ArticleDescriptor articleDescriptor = _articleXmlReader.readArticleXml(_article,
                isArticleXml, isOverlayXml, root, false);

        // start with every resource listed in the manifest
        _sharedResources.putAll(manifest.resources);

        // drop the asset paths used by this article's tiles and overlays
        removeManifestAssetsFromResourceSet(articleDescriptor);

        // write the list of the shared resources back to the manifest
        manifest.sharedResources = _sharedResources.values().toArray(
                new Resource[_sharedResources.size()]);

        // The descriptor is flagged as parsed and published through the volatile field before the
        // runnable counts down, so doWork reads a complete result.
        articleDescriptor.isParsed = true;
        _parsedDescriptor = articleDescriptor;
        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Completed jupiter format article parse for article %s at path %s", _articleId, root);
    }

    private void parseLegacyFolioFormat() throws FileNotFoundException, ArticleReaderException {

        File root = _article.getRoot();
        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Beginning legacy format article parse for article %s at path %s", _articleId, root);

        // Legacy articles use the fixed name Folio.xml under the root, take no hrefs from the
        // manifest, and compute no shared resources.
        String articleFilePath = root.getAbsolutePath() + File.separatorChar
                + "Folio.xml";

        File articleXmlFile = _fileUtils.createFile(articleFilePath);
        InputStream isArticleXml = _streamFactory.createFileInputStream(articleXmlFile);

        ArticleDescriptor parsedArticleDesc = _folioXmlReader.readArticleFolioXml(isArticleXml, root, false);

        parsedArticleDesc.isParsed = true;
        _parsedDescriptor = parsedArticleDesc;
        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Completed legacy format article parse for article %s at path %s", _articleId, root);
    }

    // remove every asset src path used by this article's tiles and overlays from the resource set,
    // leaving only the resources the article does not reference directly.
    private void removeManifestAssetsFromResourceSet(ArticleDescriptor parsedArticleDesc) {

        // Example: manifest {a.jpg, b.jpg, c.mp4}, one tile whose content source is a.jpg, and a
        // video overlay with source c.mp4 leave only b.jpg, as long as the manifest keys match the
        // source strings.
        if (parsedArticleDesc.tiles != null) {
            for (Tile tile : parsedArticleDesc.tiles) {
                removeAssetFromResourceSet(tile.browseThumbnail);
                removeAssetFromResourceSet(tile.content);
            }
        }

        if (parsedArticleDesc.overlays != null) {
            for (Overlay overlay : parsedArticleDesc.overlays) {
                removeOverlaySourcesFromResourceSet(overlay);
            }
        }

    }

    private void removeOverlaySourcesFromResourceSet(Overlay overlay) {
        // Overlay types not listed in this chain remove nothing, so their sources stay in the
        // shared set.
        if (overlay instanceof ImageOverlay) {
            removeAssetFromResourceSet(((ImageOverlay) overlay).thumbnail);
            removeAssetFromResourceSet(((ImageOverlay) overlay).asset);
        } else if (overlay instanceof HyperlinkOverlay) {
            removeSourceFromResourceSet(((HyperlinkOverlay) overlay).downStateAssetSource);
            removeSourceFromResourceSet(((HyperlinkOverlay) overlay).upStateAssetSource);
        } else if (overlay instanceof MultiStateOverlay) {
            // Recurses into the children of every state, so sources in nested overlays at any
            // depth are removed.
            for (MultiStateOverlay.State state : ((MultiStateOverlay) overlay).states.values()) {
                for (Overlay msoChild : state.children) {
                    removeOverlaySourcesFromResourceSet(msoChild);
                }
            }
        } else if (overlay instanceof ButtonOverlay) {
            removeAssetFromResourceSet(((ButtonOverlay) overlay).downAsset);
            removeAssetFromResourceSet(((ButtonOverlay) overlay).normalAsset);
            removeAssetFromResourceSet(((ButtonOverlay) overlay).selectedAsset);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            // Scrollable frame children are handled by the same recursion as multi-state children.
            for (Overlay scrollChild : ((ScrollableFrameOverlay) overlay).children) {
                removeOverlaySourcesFromResourceSet(scrollChild);
            }
        } else if (overlay instanceof VideoOverlay) {
            removeSourceFromResourceSet(((VideoOverlay) overlay).source);
        } else if (overlay instanceof ImageSequenceOverlay) {
            removeAssetListFromResourceSet(((ImageSequenceOverlay) overlay).assets);
        } else if (overlay instanceof ImagePanOverlay) {
            removeAssetFromResourceSet(((ImagePanOverlay) overlay).asset);
        } else if (overlay instanceof AudioOverlay) {
            AudioOverlay audioOverlay = (AudioOverlay) overlay;
            removeSourceFromResourceSet(audioOverlay.source);
            removeAssetListFromResourceSet(audioOverlay.pauseAssets);
            removeAssetListFromResourceSet(audioOverlay.playAssets);
        }
    }

    private void removeAssetListFromResourceSet(List<Asset> assets) {
        // A null list is skipped; each asset's source is removed on its own.
        if (assets != null) {
            for (Asset asset : assets) {
                removeSourceFromResourceSet(asset.source);
            }
        }
    }

    private void removeAssetFromResourceSet(Asset asset) {
        // A null asset is skipped, which is the usual case when a tile or overlay does not set
        // that slot.
        if (asset != null) {
            removeSourceFromResourceSet(asset.source);
        }
    }

    private void removeSourceFromResourceSet(String source) {
        // A null source is skipped. Removing a key that is missing does nothing, so a source
        // referenced twice, or not in the manifest at all, causes no error.
        if (source != null) {
            _sharedResources.remove(source);
        }
    }
}
