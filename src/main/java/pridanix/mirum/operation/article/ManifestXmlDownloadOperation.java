/*
 * Fetches an article's manifest.xml from the delivery service into the article's root folder and
 * records its progress on the article. doWork resolves the URL from the manifest href and builds
 * entitlement headers for protected articles. It marks the article DOWNLOAD_INITIATED and persists
 * it before calling the base class's doWork; startDownloads then reads the URL and headers from
 * fields. On success the MANIFEST_XML part is recorded and persisted, and a persistence failure is
 * logged and reported rather than thrown. Progress reporting is turned off.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.downloadmanager.DpsDownloadManager;
import pridanix.mirum.downloadmanager.DpsDownloadTask;
import pridanix.mirum.entitlement.Entitlement;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.logging.LoggingService;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.enums.AccessState;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.utils.NameValuePair;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.util.Base64;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

/**
 * Download the manifest xml for an article from distribution.
 */
public class ManifestXmlDownloadOperation extends AbstractArticleDownloadOperation
{
    /**
     * Set by the generated member injector after construction and null until it runs; doWork uses
     * it only for protected articles.
     */
    @Inject
    EntitlementService  _entitlementService;
    /**
     * Stays null until doWork sets it; startDownloads passes it on as the download source.
     */
    private String      _manifestXmlUrl     = null;
    /**
     * Rebuilt on every doWork call and left empty when no valid entitlement applies, so the
     * request then goes out with no extra headers.
     */
    private List<NameValuePair> _headers;

    protected final Article _article;
    protected final Collection _collection;

    /**
     * Constructor
     * 
     * @param  article      The <code>Article</code> to operate on
     * @param  collection   The <code>Collection</code> this article belongs to
     * @param  downloadManager  The <code>DpsDownloadManager</code> this operation will use to download resources
     * @param  threadUtils  The <code>ThreadUtils</code> service
     */
    public ManifestXmlDownloadOperation(final Article article, final Collection collection,
            final DpsDownloadManager downloadManager, final ThreadUtils threadUtils,
            final SettingsService settingsService) throws IOException
    {
        super(article, null, downloadManager, threadUtils, null, settingsService);
        _article = article;
        _collection = collection;
    }

    /**
     * Not supported
     * 
     * @param  pendingDownloads
     * 
     * @return  null
     */
    @Override
    protected OperationProgress getOperationProgress(
            final HashMap<File, DpsDownloadTask> pendingDownloads)
    {
        // Returns no progress object, and the updateProgress override below discards updates.
        return null;
    }

    @Override
    protected void updateProgress(final OperationProgress progress)
    {
        // Ignore progress updates from this operation.  
    }

    @Override
    public void doWork() throws Throwable
    {
        // Paired with the "Done" log below, which is skipped if the download throws.
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download: %s", DpsLog.getName(_article));

        checkForInterruption();
        // Built from the manifest href; a null URL stops the operation before any article state
        // changes.
        _manifestXmlUrl = _settingsService.createDeliveryUrl(_article.getManifestHref());
        if ((_manifestXmlUrl == null))
        {
            throw new IllegalStateException(
                "Missing manifest xml url. Was an article refresh operation performed?");
        }

        _headers = new ArrayList<>();
        // Only protected articles need signed headers; other articles are requested without them.
        if (_article.getAccessState() == AccessState.PROTECTED)
        {
            // Product ids from the collection come first, then the article's, with duplicates
            // kept: [A, B] plus [B, C] gives [A, B, B, C].
            final Entitlement entitlement = _entitlementService
                                                    .getExistingEntitlement(Lists.newArrayList(
                                                            Iterables.concat(_collection.getProductIds(), _article.getProductIds())
                                                        ));
            if ((entitlement != null) && entitlement.isEntitlement())
            {
                _headers.add(new NameValuePair("x-es-signature", entitlement.getSignature()));
                _headers.add(new NameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
                // The access ticket is UTF-8 encoded, then Base64 encoded with NO_WRAP so the
                // header value has no line breaks; "abc" becomes "YWJj".
                _headers.add(
                    new NameValuePair(
                        "x-es-ticket",
                        Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                    ));
            }
        }

        // The initiated state is stored and persisted before the download begins. If persist
        // throws here, doWork fails and no download starts.
        _article.setDownloaded(_key, this, Article.DownloadPart.DOWNLOAD_INITIATED);
        _article.persist();

        // Must run after the URL and headers are set, because startDownloads reads both.
        super.doWork();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Manifest Download Done: %s", DpsLog.getName(_article));
    }

    @Override
    protected void startDownloads() throws Exception
    {
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
                "Beginning manifest xml download for article. name: %s, id: %s, local storage: %s",
                DpsLog.getName(_article), _article.getId(), _article.getLocalStorageId()
            );
        // Downloads through the article's temp root into its final root under the name
        // manifest.xml.
        prepareAndStartDownload(
                _manifestXmlUrl,
                _article.getTempRoot(),
                _article.getRoot(),
                "manifest.xml",
                null,
                _headers,
                true
            );
    }

    @Override
    protected void onOperationSuccess()
    {
        // The MANIFEST_XML part is recorded on the in-memory article before the persist, so it
        // stays set even if the persist below fails.
        _article.setDownloaded(_key, this, Article.DownloadPart.MANIFEST_XML);

        // A SQLException is logged locally and reported as ArticleManifestError instead of being
        // rethrown, so the operation still counts as successful.
        try {
            _article.persist();
        } catch (final SQLException e) {
            DpsLog.e(DpsLogCategory.ARTICLE_DOWNLOAD, e, "Failed to persist Article changes");
            _loggingService.createLogBuilder()
                    .setEntityId(_article.getId())
                    .setClientEvent(LoggingService.ClientEvent.ArticleManifestError)
                    .setMessage("Failed to persist Article changes")
                    .send();
        }
        // Logged even when the persist above failed.
        DpsLog.d(DpsLogCategory.ARTICLE_DOWNLOAD,
                "Successful manifest xml download for article: %s",
                DpsLog.getName(_article)
            );
    }

    @Override
    protected void onOperationFailure()
    {
        // The same message goes to the local log and, tagged with the article id, to the logging
        // service as ArticleDownloadError.
        final String errorMessage = "Failed manifest xml download for article: " + _article.getId();
        DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, errorMessage);
        _loggingService.createLogBuilder()
                .setEntityId(_article.getId())
                .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                .setMessage(errorMessage)
                .send();
    }
}
