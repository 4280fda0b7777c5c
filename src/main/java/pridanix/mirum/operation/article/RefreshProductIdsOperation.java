/*
 * Fetches an article's product ids from the delivery service and writes them onto the article.
 * doWork builds a request to the article's product-ids href, with an Accept header for the
 * product-ids media type, and executes it synchronously through the instrumented OkHttp client. A
 * failed or wrongly typed response is reported to the logging service as an ArticleUpdateError and
 * raised as an IOException. Otherwise the body's productIds JSON array is parsed and applied to
 * the article through updateWith. All three injected services must be set before doWork runs.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.logging.LoggingService;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.vo.ArticleDescriptor;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.operation.VersionedEntityMimeTypes;
import pridanix.mirum.utils.HttpUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import static pridanix.mirum.debug.log.DpsLogCategory.DELIVERY;
import static pridanix.mirum.debug.log.DpsLogCategory.PERFORMANCE;

public class RefreshProductIdsOperation extends Operation<OperationProgress> {

    private final Article _article;

    /**
     * The injected fields are null until the injector runs after construction.
     */
    @Inject
    SettingsService _settingsService;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    LoggingService _loggingService;

    public RefreshProductIdsOperation(Article article) {
        super(true);
        _article = article;
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.i(PERFORMANCE, "Refresh ProductIds: " + (_article.getName() != null ? _article.getName() : _article.getId()));
        final Request.Builder builder = _httpUtils.createRequestBuilder()
                .url(_settingsService.createDeliveryUrl(_article.getProductIdsHref()))
                .addHeader("Accept", VersionedEntityMimeTypes.PRODUCT_IDS);
        final Request request = OkHttp2Instrumentation.build(builder);

        // execute blocks the worker thread until the response headers arrive.
        final Response response = OkHttp2Instrumentation.newCall(_httpUtils.getHttpClient(), request).execute();
        final ResponseBody body = response.body();
        try {
            // Both conditions must hold: a 2xx status, which is what isSuccessful checks, and a
            // content type matching the product-ids media type.
            if (!response.isSuccessful() || !_httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.PRODUCT_IDS)) {
                final String responseCode = Integer.toString(response.code());
                DpsLog.e(DELIVERY, "Invalid product ids response" + response.code());
                final LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
                clientEventPayload.httpStatusCode = responseCode;
                clientEventPayload.message = "Invalid product ids response";
                _loggingService.createLogBuilder()
                        .setEntityId(_article.getId())
                        .setClientEvent(LoggingService.ClientEvent.ArticleUpdateError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                        .setPayload(clientEventPayload)
                        .send();
                // The exception message is the body text. Because the throw happens inside try,
                // the finally block still closes the body.
                throw new IOException(body.string());
            }
            final ArticleDescriptor articleDescriptor = new ArticleDescriptor();
            articleDescriptor.productIds = parseProductIds(body.byteStream());
            // The descriptor carries only productIds; its other fields keep their defaults.
            _article.updateWith(_key, this, articleDescriptor, false);
        } finally {
            // The body is closed on every path. Errors from close are ignored because the outcome
            // is already decided.
            if (body != null) {
                try {
                    body.close();
                } catch (IOException e) {
                    // no op
                }
            }
        }
        DpsLog.i(PERFORMANCE, "Refresh ProductIds Done: %s", (_article.getName() != null ? _article.getName() : _article.getId()));
    }

    /**
     * Jackson's path returns a missing node rather than null when the key is absent, so the loop
     * does nothing and an empty list comes back. For {"productIds":["a","b"]} the result is
     * ["a","b"]. Any non-text element yields null from textValue and is added as null.
     */
    private List<String> parseProductIds(InputStream in) throws IOException {
        final List<String> productIds = new ArrayList<>();
        final JsonNode idsNode = (new ObjectMapper()).readTree(in).path("productIds");
        for (JsonNode idNode: idsNode) {
            productIds.add(idNode.textValue());
        }
        return productIds;
    }

}
