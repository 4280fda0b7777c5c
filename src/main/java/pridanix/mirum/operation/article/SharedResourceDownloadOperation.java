/*
 * Downloads every file listed in a shared resource's manifest JSON from the delivery service,
 * using the temp folder and final root handled by FileListDownloadOperation. startDownloads queues
 * one download per resource in the resources' natural order and records each resource under its
 * relative source path in _validResources. getOperationProgress later maps pending tasks back
 * through the base class's _taskToSourceMap and sums the declared lengths of their resources as
 * the progress maximum. On success the JSON_RESOURCES part is marked downloaded and persisted. The
 * cancelable and pausable flags are set false, yet cancel, pause and resume still log and delegate
 * to the base class.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.downloadmanager.DpsDownloadManager;
import pridanix.mirum.downloadmanager.DpsDownloadTask;
import pridanix.mirum.model.Purgeable;
import pridanix.mirum.model.SharedResource;
import pridanix.mirum.model.vo.Resource;
import pridanix.mirum.operation.FileListDownloadOperation;
import pridanix.mirum.operation.FileListDownloadProgress;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.utils.NameValuePair;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import static pridanix.mirum.debug.log.DpsLogCategory.SHARED_RESOURCE;

public class SharedResourceDownloadOperation extends FileListDownloadOperation {

    //Used to map individual file sizes to their shared resource object for progression
    private final Map<String, Resource> _validResources = new HashMap<>();
    private final SharedResource _sharedResource;
    private final String _sharedResourceId;

    public SharedResourceDownloadOperation(final SharedResource sharedResource,
            final DownloadTaskProgressListener progressListener,
            final DpsDownloadManager downloadManager,
            final BackgroundExecutor executor,
            final ThreadUtils threadUtils,
            final SettingsService settingsService) throws IOException {
        super(true,
                sharedResource.getTempRoot(),
                sharedResource.getRoot(),
                progressListener,
                downloadManager,
                threadUtils,
                executor,
                settingsService);
        _isCancelable = false;
        _isPausable = false;
        _sharedResource = sharedResource;
        _sharedResourceId = sharedResource.getId();
    }

    @Override
    protected Purgeable getPurgeable() {
        return _sharedResource;
    }

    @Override
    protected void startDownloads() throws IOException {
        DpsLog.d(SHARED_RESOURCE, "Initializing download for shared resource: %s", _sharedResourceId);
        // The manifest JSON href is the prefix that gets cut from each resource href below.
        String sharedResourceRoot = _sharedResource.getManifestJsonHref();
        final Collection<Resource> resources = _sharedResource.getManifestJson().resources.values();
        if (resources != null) {
            final List<NameValuePair> headers = new ArrayList<>();
            // A PriorityQueue built from a collection orders its elements by Resource's natural
            // ordering, so poll hands out resources smallest first.
            final PriorityQueue<Resource> prioritizedResources = new PriorityQueue<>(resources);
            Resource resource = prioritizedResources.poll();
            while (resource != null) {
                String sharedResourceUrl = _settingsService.createDeliveryUrl(resource.href);
                // Cutting at length - 1 keeps the prefix's last character. If the root is
                // "sr/abc/" (7 characters) and the href is "sr/abc/img/a.png", substring(6) gives
                // "/img/a.png".
                String source = resource.href.substring(sharedResourceRoot.length() - 1);
                _validResources.put(source, resource);
                // Each download gets the expected md5 and the same empty header list.
                prepareAndStartDownload(sharedResourceUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(), source, resource.md5, headers, true);
                resource = prioritizedResources.poll();
            }
        }
    }

    @Override
    protected boolean shouldDownload(String source) {
        return true;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(SHARED_RESOURCE, "Beginning download for shared resource: %s", _sharedResourceId);
        super.doWork();
    }

    @Override
    public boolean cancel() {
        DpsLog.d(SHARED_RESOURCE, "Cancelling download for shared resource: %s", _sharedResourceId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.d(SHARED_RESOURCE, "Pausing download for shared resource: %s", _sharedResourceId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.d(SHARED_RESOURCE, "Resuming download for shared resource: %s", _sharedResourceId);
        return super.resume();
    }

    @Override
    protected void onOperationSuccess() {
        // The flag is set before persisting. If persist fails, the failure is only logged, so the
        // in-memory flag stays set while the stored one may not be.
        _sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON_RESOURCES);
        try {
            _sharedResource.persist();
        } catch (SQLException e) {
            DpsLog.e(SHARED_RESOURCE, e,
                    "Failed to persist resources download flag for shared resource: %s",
                    _sharedResourceId);
        }
        DpsLog.d(SHARED_RESOURCE, "Successful download for shared resource: %s", _sharedResourceId);
    }

    @Override
    protected void onOperationFailure() {
        DpsLog.w(SHARED_RESOURCE, "Failed download for shared resource: %s", _sharedResourceId);
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // The maximum covers only still-pending tasks. For example, pending tasks for resources of
        // 100 and 250 bytes give 350. A task with no source mapping is skipped silently, while a
        // source missing from _validResources is logged and skipped.
        int maxProgress = 0;
        for (DpsDownloadTask task : pendingDownloads.values()) {
            String source = _taskToSourceMap.get(task);
            if (source != null) {
                Resource resource = _validResources.get(source);
                if(resource != null){
                    maxProgress += resource.length;
                } else {
                    DpsLog.w(SHARED_RESOURCE,
                            "Failed to find a matching resource in the manifest resource list. " +
                                    "This resource will not contribute to maximum download progress. " +
                                    "%s",
                            source);
                }
            }
        }
        return new FileListDownloadProgress(maxProgress);
    }

    @Override
    public String getThreadDescription() {
        return _sharedResourceId;
    }
}
