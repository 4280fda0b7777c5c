/*
 * Shared base for operations that download one article's files from its manifest into the
 * article's temporary and final roots. The constructors capture the manifest's resource map and
 * the manifest's delivery URL. shouldDownload filters sources against that map, and
 * prepareAndStartDownload resolves each resource against the URL before handing it to the
 * superclass. getOperationProgress sizes the progress bar from the manifest lengths of the pending
 * downloads, and the article serves as both the purge target and the thread description.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.downloadmanager.DpsDownloadManager;
import pridanix.mirum.downloadmanager.DpsDownloadTask;
import pridanix.mirum.logging.LoggingService;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Purgeable;
import pridanix.mirum.model.vo.ArticleManifestDescriptor;
import pridanix.mirum.model.vo.Resource;
import pridanix.mirum.operation.FileListDownloadOperation;
import pridanix.mirum.operation.FileListDownloadProgress;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * Base class for article download operations.
 */
public abstract class AbstractArticleDownloadOperation extends FileListDownloadOperation {
    protected final Article _article;

    /**
     * Holds the manifest's resources keyed by source. A null value means the article had no
     * manifest, and shouldDownload then accepts every source.
     */
    private final Map<String, Resource> _validResources;

    /**
     * Base URL for relative resource sources, built from the article's manifest href through the
     * inherited settings service.
     */
    private final String _manifestDownloadUrl;

    @Inject
    LoggingService _loggingService;

    /**
     * Instantiates a new AbstractArticleDownloadOperation.
     *
     * @param article The Article to download artifacts
     * @param listener The listener for download task progress
     * @param downloadManager The DpsDownloadManager
     * @param threadUtils The ThreadUtils
     * @param executor The BackgroundExecutor
     * @param settingsService The SettingsService.
     * @param isStateChanging True if the operation needs to grab an exclusive request on the Entity.
     * @throws IOException
     */
    public AbstractArticleDownloadOperation(final Article article,
                                            final DownloadTaskProgressListener listener,
                                            final DpsDownloadManager downloadManager,
                                            final ThreadUtils threadUtils,
                                            final BackgroundExecutor executor,
                                            final SettingsService settingsService,
                                            final boolean isStateChanging) throws IOException {
        // The article's temporary root and final root become the superclass's two directories.
        super(isStateChanging, article.getTempRoot(), article.getRoot(), listener, downloadManager, threadUtils, executor, settingsService);
        _article = article;

        ArticleManifestDescriptor manifest = _article.getManifest();
        // The map is taken once at construction, so a manifest assigned to the article later does
        // not change which sources are allowed.
        _validResources = manifest == null ? null : manifest.resources;

        _manifestDownloadUrl = _settingsService.createDeliveryUrl(_article.getManifestHref());
    }

    /**
     * Instantiates a new AbstractArticleDownloadOperation.
     *
     * @param article The Article to download artifacts
     * @param listener The listener for download task progress
     * @param downloadManager The DpsDownloadManager
     * @param threadUtils The ThreadUtils
     * @param executor The BackgroundExecutor
     * @param settingsService The SettingsService.
     * @throws IOException
     */
    public AbstractArticleDownloadOperation(final Article article,
                                            final DownloadTaskProgressListener listener,
                                            final DpsDownloadManager downloadManager,
                                            final ThreadUtils threadUtils,
                                            final BackgroundExecutor executor,
                                            final SettingsService settingsService) throws IOException {
        // Same as the constructor above, except that it always passes true for isStateChanging.
        super(true, article.getTempRoot(), article.getRoot(), listener, downloadManager, threadUtils, executor, settingsService);
        _article = article;

        ArticleManifestDescriptor manifest = _article.getManifest();
        _validResources = manifest == null ? null : manifest.resources;

        _manifestDownloadUrl = _settingsService.createDeliveryUrl(_article.getManifestHref());
    }

    @Override
    protected Purgeable getPurgeable() {
        return _article;
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        FileListDownloadProgress operationProgress;

        // Legacy-format articles return null, so they report no byte-based maximum.
        if(!_article.isLegacyFolioFormat()) {
            int maxProgress = 0;
            // Reads the manifest again rather than using _validResources, so non-legacy articles
            // must have a manifest at this point.
            HashMap<String, Resource> resources = _article.getManifest().resources;
            for (DpsDownloadTask task : pendingDownloads.values()) {
                // Pending tasks with no recorded source are skipped and add nothing to the
                // maximum.
                String source = _taskToSourceMap.get(task);

                if(source != null) {
                    Resource resource = resources.get(source);
                    if (resource != null) {
                        // The maximum is the sum of manifest lengths over the pending tasks. For
                        // example, sources of length 100 and 250 plus one unmapped task give 350.
                        maxProgress += resource.length;
                        continue;
                    } else {
                        // A source that is missing from the manifest is logged and left out, so
                        // the reported maximum can be lower than the true total.
                        DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s", source);
                    }
                }
            }
            operationProgress = new FileListDownloadProgress(maxProgress);
        } else {
            operationProgress = null;
        }
        return operationProgress;
    }

    protected final DpsDownloadTask prepareAndStartDownload(final Resource resource, final boolean performCacheLookup) throws IOException {
        // A null resource returns null without starting anything. Otherwise its href and md5 go to
        // the overload below.
        return resource == null ? null : prepareAndStartDownload(resource.href, resource.md5, performCacheLookup);
    }

    protected final DpsDownloadTask prepareAndStartDownload(final String source, final String md5, final boolean performCacheLookup) throws IOException {
        // A null source also returns null. Otherwise the manifest URL is passed as the base to the
        // inherited four-argument overload.
        return source == null ? null : prepareAndStartDownload(_manifestDownloadUrl, source, md5, performCacheLookup);
    }

    @Override
    protected boolean shouldDownload(final String source) {
        // Returns true when the article had no manifest, or when the source appears as a key in
        // its resource map.
        return _validResources == null || _validResources.containsKey(source);
    }

    @Override
    public String getThreadDescription() {
        // Uses the article id to label the thread that runs this operation.
        return _article.getId();
    }
}
