/*
 * Checks whether the entity behind an unversioned reference has a newer version on the delivery
 * service and, if so, stores it and makes it the reference's latest. getLatestVersion builds the
 * href, sends a GET with the entity's mime type and parses the body into a descriptor. doWork
 * compares that descriptor with the current entity and completes a shell in place. It creates a
 * new entity only when the descriptor is not the same version, is not already known to the
 * factory, and is not similar to the current entity. processDependencies is an empty hook that
 * subclasses fill in; it runs before the new entity is created.
 */
package pridanix.mirum.operation.update;

import pridanix.mirum.ViewerExceptionCode;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Entity;
import pridanix.mirum.model.enums.EntityType;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.model.joins.UnversionedReference;
import pridanix.mirum.model.vo.EntityDescriptor;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.operation.VersionedEntityMimeTypes;
import pridanix.mirum.operation.exceptions.DistributionException;
import pridanix.mirum.utils.EntityDeliveryServiceParserException;
import pridanix.mirum.utils.HttpUtils;

import com.google.common.base.Strings;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import javax.inject.Inject;

public class EntityUpdateCheckOperation<T extends Entity> extends Operation<OperationProgress> {
    @Inject
    EntityFactory _entityFactory;

    @Inject
    HttpUtils _httpUtils;

    @Inject
    SettingsService _settingsService;

    @Inject
    VersionedEntityMimeTypes _versionedMimeTypes;

    private UnversionedReference<T> _reference;

    public EntityUpdateCheckOperation(UnversionedReference<T> entity) {
        super(true);
        _reference = entity;
    }

    @Override
    protected void doWork() throws Throwable {

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Requested: %s", DpsLog.getName(_reference.getCurrent()));

        EntityDescriptor desc = getLatestVersion();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Response: %s", DpsLog.getName(_reference.getCurrent()));

        // A shell of the described version is completed in place first, as a refresh does, so
        // that the check of a shell gives the complete entity.
        if (desc != null && _reference.getCurrent().isShell() && _reference.getCurrent().isSame(desc)) {
            _reference.getCurrent().refresh().waitForCompletion();
        }

        // Nothing new is stored when the descriptor is null or names the current version, yet the
        // update is still marked completed below.
        if (desc != null && !_reference.getCurrent().isSame(desc)) {
            //skip descriptors for entities that the factory already has
            if (!_entityFactory.hasEntity(desc)) {
                // A descriptor similar to the current entity produces no new entity.
                if (!_reference.getCurrent().isSimilar(desc)) {
                    //descriptor is for a new instance - persist it
                    processDependencies(desc);
                    T entity = (T) _entityFactory.getOrCreateEntity(desc);
                    entity.persist();
                    _reference.setLatest(entity);
                }
            }
        }

        // Reached whether or not a newer version was found; only an exception skips the completion
        // mark.
        _reference.setUpdateCompleted();
        _reference.persist();

        DpsLog.i(DpsLogCategory.PERFORMANCE, "Update Done: %s", DpsLog.getName(_reference.getCurrent()));

    }

    protected EntityDescriptor getLatestVersion() throws IOException, EntityDeliveryServiceParserException, DistributionException {
        final String mimeType = _versionedMimeTypes.getMimeType(_reference.getCurrent());
        String latestVersionHref = _reference.getCurrent().getLatestVersionHref();
        // With no stored href, one is built from the entity's type, its name and the configured
        // segment.
        if (Strings.isNullOrEmpty(latestVersionHref)) {
            latestVersionHref = _httpUtils.createGetEntityHref(EntityType.parse(_reference.getCurrent()), _reference.getCurrent().getName(), _settingsService.getSegmentName());
        }
        Request request = _httpUtils.createRequestBuilder()
                .url(_settingsService.createDeliveryUrl(latestVersionHref))
                .build();

        // The same mime type is later checked against the response's content type.
        request = _httpUtils.addMimeType(request, mimeType);


        final OkHttpClient httpClient = _httpUtils.getHttpClient();
        final Call call = httpClient.newCall(request);
        // execute blocks the calling thread until the response arrives or an IOException is
        // thrown.
        final Response response = call.execute();
        final ResponseBody body = response.body();
        try {
            // A 2xx status with an unexpected content type is rejected just like an error status,
            // and the URL and code go into the exception.
            if (response.isSuccessful() && _httpUtils.isContentTypeValid(response, mimeType)) {
                return _reference.getCurrent().jsonToDescriptor(body.byteStream());
            } else {
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Invalid EDS response", null, request.url(), response.code());
            }
        } finally {
            // The body is closed in every outcome, after parsing or after the throw. A failure to
            // close is ignored, so it cannot replace the result or the original exception.
            if (body != null) {
                try {
                    body.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Empty by default, so the base check creates new entities without extra setup.
     */
    protected void processDependencies(EntityDescriptor newDesc) throws Throwable {
    }

    @Override
    public String getThreadDescription() {
        return _reference.toString();
    }
}
