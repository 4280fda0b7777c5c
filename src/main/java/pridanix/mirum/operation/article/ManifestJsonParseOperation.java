/*
 * Makes sure every shared resource listed in an article's manifest JSON is stored and linked to
 * the article. doWork takes the descriptor cached on the article, or reads it from manifest.json
 * in the article root and caches it. For each shared resource that the descriptor's map does not
 * yet link, it fetches that resource's record from the delivery service, gets or creates a
 * SharedResource entity from the returned href, and then, holding
 * ArticleSharedResource.DATABASE_LOCK, reuses or creates the article link and stores it in the
 * map. Once every resource has been handled, it updates the shared-resource purge blockers.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.ViewerExceptionCode;
import pridanix.mirum.articlemodel.parser.ManifestJsonReader;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.SharedResource;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.model.joins.ArticleSharedResource;
import pridanix.mirum.model.vo.ManifestJsonDescriptor;
import pridanix.mirum.model.vo.Resource;
import pridanix.mirum.model.vo.SharedResourceDescriptor;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.operation.exceptions.DistributionException;
import pridanix.mirum.operation.purge.PurgeManager;
import pridanix.mirum.utils.FileUtils;
import pridanix.mirum.utils.HttpUtils;
import pridanix.mirum.utils.factories.StreamFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;

/**
 * Parse the manifest json for an article after download it to make sure shared resources are handled
 */
public class ManifestJsonParseOperation extends Operation<OperationProgress>
{
    /**
     * These four fields are set by the generated member injector after construction and are null
     * until it runs.
     */
    @Inject
    EntityFactory       _entityFactory;
    @Inject
    HttpUtils   _httpUtils;
    @Inject
    PurgeManager _purgeManager;
    @Inject
    SettingsService     _settingsService;

    private final Article _article;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;

    public ManifestJsonParseOperation(final Article article, final FileUtils fileUtils,
        final StreamFactory streamFactory, final ManifestJsonReader manifestJsonReader) {
        super(false);
        _article = article;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
    public void doWork() throws Throwable
    {
        // manifest.json is expected directly under this root, which is where
        // ManifestJsonDownloadOperation saves it.
        final String basePath = _article.getRoot().getAbsolutePath();
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
            "Beginning manifest json parse for article %s at path %s",
            _article.getId(),
            basePath
        );

        // A descriptor already cached on the article is reused, so later runs skip the file read.
        if (_article.getManifestJson() == null) {
            final File manifestJsonFile = _fileUtils.createFile(
                basePath + File.separatorChar + "manifest.json");
            final InputStream isManifestJson = _streamFactory.createFileInputStream(manifestJsonFile);
            final ManifestJsonDescriptor descriptor = _manifestJsonReader.readManifestJson(isManifestJson);
            _article.setManifestJson(descriptor);
        }

        final ManifestJsonDescriptor jsonDescriptor = _article.getManifestJson();
        // Existing links are scanned inside the lock below, so a link already made for the same
        // shared resource is reused instead of duplicated.
        final List<ArticleSharedResource> articleSharedResources = _article.getArticleSharedResources();

        for (Resource resource : jsonDescriptor.sharedResources) {

            // A resource already linked in the descriptor's map is skipped without any network
            // request.
            if (jsonDescriptor.articleSharedResources.containsKey(resource)) {
                continue;
            }

            // The request builder sets no method, so OkHttp sends a GET to the delivery URL
            // derived from the resource's href.
            final Request request = _httpUtils.createRequestBuilder()
                                              .url(_settingsService.createDeliveryUrl(resource.href))
                                              .build();
            final OkHttpClient httpClient = _httpUtils.getHttpClient();
            // This call blocks. A network IOException propagates out of doWork and leaves the
            // remaining resources unprocessed.
            final Response response = httpClient.newCall(request).execute();
            final ResponseBody body = response.body();
            try {
                // Any non-2xx status raises a DistributionException carrying the URL and status
                // code; the finally block still closes the body.
                if (response.isSuccessful() == false) {
                    throw new DistributionException(
                        ViewerExceptionCode.BAD_RESPONSE,
                        "Invalid response",
                        null,
                        request.url(),
                        response.code()
                    );
                }

                final SharedResourceDescriptor sharedResourceDescriptor = parseGetSharedResourceResponse(
                    response.body().byteStream());
                // The publication id is filled in before getOrCreateSharedResource, so the
                // descriptor passed to the factory carries it.
                sharedResourceDescriptor.publicationId = _article.getPublication().getEntityId();

                final SharedResource sharedResource = _entityFactory.getOrCreateSharedResource(sharedResourceDescriptor);
                // save the shared resource
                sharedResource.persist();
                // create the article shared resource link
                synchronized(ArticleSharedResource.DATABASE_LOCK) {
                    // again check for articleSharedResource existence since it might have already been added by another thread
                    for (ArticleSharedResource articleSharedResource : articleSharedResources) {
                        // The comparison uses reference identity, so an existing link matches only
                        // when the factory returned the same SharedResource instance; if several
                        // match, the last one ends up in the map.
                        if (articleSharedResource.getSharedResource() == sharedResource) {
                            jsonDescriptor.articleSharedResources.put(resource, articleSharedResource);
                        }
                    }

                    // This continue leaves both the synchronized block and the try block, so the
                    // lock is released and the finally block still closes the response body.
                    if (jsonDescriptor.articleSharedResources.containsKey(resource)) {
                        continue;
                    }

                    // A new link is created only when no existing one matched; it is persisted and
                    // recorded in the map so later iterations and runs skip this resource.
                    final ArticleSharedResource articleSharedResource =
                        _entityFactory.createArticleSharedResource(_article, resource, sharedResource);
                    articleSharedResource.persist();
                    jsonDescriptor.articleSharedResources.put(resource, articleSharedResource);
                }
            } finally {
                // A failure while closing the body is swallowed so it cannot replace an exception
                // already thrown in the try block.
                if (body != null) {
                    try {
                        body.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        // Reached only if every listed resource was processed without an exception.
        _purgeManager.updateSharedResourcePurgeBlockers(_article, false);
        DpsLog.d(DpsLogCategory.SHARED_RESOURCE,
            "Completed manifest json parse for article %s at path %s",
            _article.getId(),
            basePath
        );
    }

    /**
     * Reads the whole JSON response and keeps only its top-level "href" text: {"href":"a/b"} gives
     * selfHref "a/b", while a missing or non-text "href" leaves selfHref null, because Jackson's
     * path() returns a missing node whose textValue() is null.
     */
    private SharedResourceDescriptor parseGetSharedResourceResponse(final InputStream in) throws IOException
    {
        final ObjectMapper om = new ObjectMapper();
        final JsonNode resp = om.readTree(in).path("href");

        final SharedResourceDescriptor descriptor = new SharedResourceDescriptor();
        descriptor.selfHref = resp.textValue();
        return descriptor;
    }

    /**
     * The article id names the worker thread that runs this operation.
     */
    @Override
    public String getThreadDescription()
    {
        return _article.getId();
    }
}
