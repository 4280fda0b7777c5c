/*
 * Fetches an article's manifest.json from the delivery service into the article's root folder.
 * doWork resolves the delivery URL from the article's content href and, for a protected article
 * with a valid entitlement, builds three signed-request headers; it then calls the base class's
 * doWork. startDownloads reads the URL and headers that doWork stored in fields, so doWork must
 * set them first. On success the operation only writes a debug log; on failure it also sends an
 * ArticleDownloadError event to the logging service.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

/**
 * Download the manifest json for an article from distribution.
 */
public class ManifestJsonDownloadOperation extends AbstractArticleDownloadOperation
{
    /**
     * Set by the generated member injector after construction, not by the constructor, so it stays
     * null until injection runs; doWork uses it only for protected articles.
     */
    @Inject
    EntitlementService  _entitlementService;
    /**
     * Stays null until doWork fills it in; startDownloads passes it on as the download source.
     */
    private String      _manifestJsonUrl    = null;
    /**
     * Rebuilt on every doWork call; it stays empty when the article is not protected or no valid
     * entitlement exists, and the download then goes out with no extra headers.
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
    public ManifestJsonDownloadOperation(final Article article, final Collection collection,
            final DpsDownloadManager downloadManager, final ThreadUtils threadUtils,
            final SettingsService settingsService) throws IOException
    {
        super(article, null, downloadManager, threadUtils, null, settingsService, false);
        // The collection is read only in doWork, where its product ids join the article's own for
        // the entitlement lookup.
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
        // This operation reports no progress of its own.
        return null;
    }

    @Override
    public void doWork() throws Throwable
    {
        checkForInterruption();
        // The manifest.json location comes from the article's content href, not its manifest href;
        // if that resolves to null the operation fails before any download starts.
        _manifestJsonUrl = _settingsService.createDeliveryUrl(_article.getContentHref());
        if ((_manifestJsonUrl == null))
        {
            throw new IllegalStateException(
                "Missing manifest json url. Was an article refresh operation performed?");
        }

        _headers = new ArrayList<>();
        // Public articles skip the entitlement lookup and are requested without headers.
        if (_article.getAccessState() == AccessState.PROTECTED)
        {
            // The collection's product ids come first, then the article's, and duplicates are
            // kept: collection [A, B] and article [B, C] give the lookup [A, B, B, C].
            final Entitlement entitlement = _entitlementService
                                                    .getExistingEntitlement(Lists.newArrayList(
                                                            Iterables.concat(_collection.getProductIds(), _article.getProductIds())
                                                        ));
            // If no entitlement is found, or the one found is not a real entitlement, no headers
            // are added and the request is still made.
            if ((entitlement != null) && entitlement.isEntitlement())
            {
                _headers.add(new NameValuePair("x-es-signature", entitlement.getSignature()));
                _headers.add(new NameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
                // The ticket is UTF-8 encoded and then Base64 encoded with NO_WRAP, so the header
                // value has no line breaks; the ticket "abc" becomes "YWJj".
                _headers.add(
                    new NameValuePair(
                        "x-es-ticket",
                        Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)
                    ));
            }
        }

        // Called only after _manifestJsonUrl and _headers are set, because startDownloads reads
        // both.
        super.doWork();
    }

    /**
     * Accepts every source, so the single manifest.json request is never filtered out.
     */
    @Override
    protected boolean shouldDownload(final String source)
    {
        // manifest.json is not among the manifest.xml resources the base class allows.
        return true;
    }

    @Override
    protected void startDownloads() throws Exception
    {
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                "Beginning manifest json download for article:%s",
                _article.getId()
            );
        // Downloads through the article's temp root into its final root under the name
        // manifest.json. This is the same root and file name from which ManifestJsonParseOperation
        // later reads.
        prepareAndStartDownload(
                _manifestJsonUrl,
                _article.getTempRoot(),
                _article.getRoot(),
                "manifest.json",
                null,
                _headers,
                true
            );
    }

    @Override
    protected void onOperationSuccess()
    {
        // Unlike the manifest.xml download, success does not record any download state on the
        // article.
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
                "Successful manifest json download for article:%s",
                _article.getId()
            );
    }

    @Override
    protected void onOperationFailure()
    {
        final String errorMessage = "Failed manifest json download for article: " + _article.getId();
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, errorMessage);

        // The same message goes to the local log and, tagged with the article id, to the logging
        // service.
        _loggingService.createLogBuilder()
                .setEntityId(_article.getId())
                .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                .setMessage(errorMessage)
                .send();
    }
}
