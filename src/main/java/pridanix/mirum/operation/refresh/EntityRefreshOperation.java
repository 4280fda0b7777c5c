/*
 * Fetches the current descriptor of one model entity from the delivery service and applies it
 * locally. doWork requests the entity's self link, or the latest-version link for collections,
 * executes the request synchronously, rejects a failed or wrongly typed response with a logged
 * client event and an exception, and parses the body. Subclasses hook in through
 * processDependencies before anything is applied. A descriptor for the same entity updates it in
 * place; otherwise a new entity is created and linked as the latest version unless the factory
 * already has it.
 */
package pridanix.mirum.operation.refresh;

import pridanix.mirum.MainApplication;
import pridanix.mirum.ViewerExceptionCode;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.logging.LoggingService;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.Entity;
import pridanix.mirum.model.Publication;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.model.joins.UnversionedReference;
import pridanix.mirum.model.vo.CollectionDescriptor;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.operation.VersionedEntityMimeTypes;
import pridanix.mirum.operation.exceptions.DistributionException;
import pridanix.mirum.utils.HttpUtils;
import pridanix.mirum.utils.PerformanceLogger;

import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

public class EntityRefreshOperation extends Operation<OperationProgress> {

    @Inject
    HttpUtils _httpUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    LoggingService _loggingService;

    @Inject
    VersionedEntityMimeTypes _versionedMimeTypes;

    /**
     * The entity being refreshed: its links choose the URL, its type chooses the MIME type and the
     * parsing, and it receives the update.
     */
    private final Entity<?> _entity;

    public EntityRefreshOperation(Entity<?> entity) {
        super(true);

        _entity = entity;
    }

    @Override
    protected void doWork() throws Throwable {

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Started: %s", DpsLog.getName(_entity));
        // The start and end markers share the same tag and key, built from the entity id and id,
        // so the performance logger can pair them; publications get a tag of their own.
        if (MainApplication.isPerformance()) {
            if (_entity instanceof Publication) {
                PerformanceLogger.startTimeStamp("PUBLICATION", "Publication Request" + PerformanceLogger.ENTITY_ID+ _entity.getEntityId() + _entity.getId());
            } else {
                PerformanceLogger.startTimeStamp("ENTITY_REQUEST", "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }

        }
        String href = _entity.getSelfHref();

        String latestHref = _entity.getLatestVersionHref();
        if (_entity instanceof Collection && latestHref != null) {
            // For Collections the latest link should be used, if available, in order to always get the newest version
            href = latestHref;
        }

        String mimeType = _versionedMimeTypes.getMimeType(_entity);

        Request.Builder builder = _httpUtils.createRequestBuilder()
                .url(_settingsService.createDeliveryUrl(href));
        Request request = null;
        if (!(builder instanceof Request.Builder)) {
            request = builder.build();
        } else {
            request = OkHttp2Instrumentation.build(builder);
        }
        request= _httpUtils.addMimeType(request,mimeType);
        OkHttpClient httpClient = _httpUtils.getHttpClient();
        Call call = null;
        if (!(httpClient instanceof OkHttpClient)) {
            call = httpClient.newCall(request);
        } else {
            call = OkHttp2Instrumentation.newCall(httpClient, request);
        }
        // Blocks the operation's thread until the server answers; network failures propagate out
        // of doWork as exceptions.
        Response response = call.execute();

        ResponseBody body = response.body();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Response: %s", DpsLog.getName(_entity));
        if (MainApplication.isPerformance())
        {
            if (_entity instanceof Publication){
                PerformanceLogger.endTimeStamp("PUBLICATION", "Publication Request" + PerformanceLogger.ENTITY_ID+ _entity.getEntityId() + _entity.getId());
            } else {
                PerformanceLogger.endTimeStamp("ENTITY_REQUEST", "Entity Request" + PerformanceLogger.ENTITY_ID + _entity.getEntityId() + _entity.getId());
            }

        }
        // The finally block closes the body on every path, including the invalid-response throw
        // and parse or dependency failures.
        try {
            // A non-2xx status, or a content type that does not match the requested MIME type, is
            // logged as an UpdateError with the status code and then surfaces as a
            // DistributionException carrying the request URL and status.
            if (!response.isSuccessful() || !_httpUtils.isContentTypeValid(response, mimeType)) {
                String message = "Invalid EDS response: " + response.toString();

                LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
                payload.httpStatusCode = Integer.toString(response.code());
                payload.message = message;

                _loggingService
                        .createLogBuilder()
                        .setEntityId(_entity.getId())
                        .setClientEvent(LoggingService.ClientEvent.UpdateError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                        .setPayload(payload)
                        .send();

                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, message, null, request.url(), response.code());
            }

            InputStream stream = body.byteStream();

            // A null descriptor skips the whole apply step, and the operation still finishes
            // normally.
            EntityDescriptor desc = _entity.jsonToDescriptor(stream);
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done Parsing: %s", DpsLog.getName(_entity));

            // Apply the parsed descriptor to this entity, or create a new entity for it and link it as the latest version
            if (desc != null) {
                // Runs before anything is written, so a subclass that throws here leaves the
                // stored entity unchanged.
                processDependencies(desc);

                if (_entity.isSame(desc)) {
                    _entity.updateWith(_key, this, desc, false);
                    _entity.persist();
                } else if ((desc instanceof CollectionDescriptor && !_entityFactory.hasFilteredCollection((CollectionDescriptor) desc)) || !_entityFactory.hasEntity(desc)) {
                    Entity entity = _entityFactory.getOrCreateEntity(desc);
                    entity.persist();

                    UnversionedReference<Entity> ref;
                    synchronized (UnversionedReference.DATABASE_LOCK) {

                        // The unversioned reference is looked up by the old entity's entity id
                        // under the database lock; if none exists, the new entity is persisted but
                        // not linked.
                        ref = UnversionedReference.getDao().queryForId(_entity.getEntityId());
                    }
                    if (ref != null) {
                        ref.setLatest(entity);
                    }
                }
            }
        } finally {
            // Close errors are ignored so they cannot replace an exception already thrown from the
            // try block.
            if (body != null) {
                try {
                    body.close();
                } catch (IOException ex) {
                }
            }
        }
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Done: %s", DpsLog.getName(_entity));
    }

    /**
     * Hook for subclasses; the base refresh has no dependencies to process.
     */
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
        // optional
    }


    @Override
    public String getThreadDescription() {
        return _entity.toString();
    }
}
