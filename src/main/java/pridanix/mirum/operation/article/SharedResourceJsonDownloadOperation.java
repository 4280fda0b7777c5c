/*
 * Downloads a shared resource's manifest.json as a one-file FileListDownloadOperation. doWork
 * first builds the request headers and then resolves the delivery URL. For an article whose access
 * state is PROTECTED, the headers carry signature data from an existing entitlement matching the
 * collection's and the article's product ids. It then hands off to the superclass, whose
 * startDownloads hook queues the single file. On success the JSON part is flagged as downloaded
 * and persisted, which is the flag SharedResourceDownloadOperationList checks to skip this step.
 * The operation can be neither cancelled nor paused and reports no progress.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.downloadmanager.DpsDownloadManager;
import pridanix.mirum.downloadmanager.DpsDownloadTask;
import pridanix.mirum.entitlement.Entitlement;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.Purgeable;
import pridanix.mirum.model.SharedResource;
import pridanix.mirum.model.enums.AccessState;
import pridanix.mirum.operation.FileListDownloadOperation;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.utils.NameValuePair;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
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

public class SharedResourceJsonDownloadOperation extends FileListDownloadOperation {
	@Inject
	EntitlementService _entitlementService;

	/**
	 * Both stay null until doWork fills them, and startDownloads reads both, so they must be set
	 * before the superclass download work runs.
	 */
	private List<NameValuePair> _headers = null;
	private String _sharedResourceJsonUrl = null;

	private final Collection _collection;
	private final Article _article;
	private final SharedResource _sharedResource;
	private final String _sharedResourceId;

	public SharedResourceJsonDownloadOperation(Collection collection, Article article, SharedResource sharedResource, DpsDownloadManager downloadManager, ThreadUtils threadUtils, BackgroundExecutor backgroundExecutor,
											   SettingsService settingsService)
			throws IOException {
		super(true, sharedResource.getTempRoot(), sharedResource.getRoot(),null, downloadManager, threadUtils, backgroundExecutor, settingsService);
		// These flags are set after the superclass constructor, so they override whatever it set.
		_isCancelable = false;
		_isPausable = false;

		_collection = collection;
		_article = article;
		_sharedResource = sharedResource;
		_sharedResourceId = sharedResource.getId();
	}

	protected Purgeable getPurgeable() {
		return _sharedResource;
	}

	public void doWork() throws Throwable {
		_headers = new ArrayList<NameValuePair>();

		if (_article.getAccessState() == AccessState.PROTECTED) {
			// Collection product ids come first, then the article's; duplicates are kept.
			List<String> productIds = Lists.newArrayList();
			Iterables.addAll(productIds, _collection.getProductIds());
			Iterables.addAll(productIds, _article.getProductIds());
			Entitlement entitlement = _entitlementService.getExistingEntitlement(productIds);

			// Without an existing entitlement that passes isEntitlement, no entitlement headers
			// are added and the request is made with an empty header list.
			if(entitlement != null && entitlement.isEntitlement()) {
				_headers.add(new NameValuePair("x-es-signature", entitlement.getSignature()));
				_headers.add(new NameValuePair("x-es-signing-key-id", entitlement.getSigningKeyId()));
				// The access ticket is UTF-8 encoded and Base64-encoded with NO_WRAP, so the
				// header value contains no line breaks.
				_headers.add(new NameValuePair("x-es-ticket", Base64.encodeToString(entitlement.getAccessTicket().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));
			}
		}

		// The manifest's href is turned into a full delivery URL by the settings service.
		_sharedResourceJsonUrl = _settingsService.createDeliveryUrl(_sharedResource.getManifestJsonHref());

		super.doWork();
	}

	protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
		// Returning null here, together with the empty updateProgress, means this download reports
		// no progress.
		return null;
	}

	protected void updateProgress(OperationProgress progress) {
	}

	@Override
	protected boolean shouldDownload(String source) {
		// The download list holds only the manifest, so every source is accepted.
		return true;
	}

	protected void startDownloads() throws Exception {
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning json download for shared resource: %s", _sharedResourceId);

		// The file is saved under the name manifest.json, which is the exact path
		// SharedResourceJsonParseOperation opens under the resource root.
		prepareAndStartDownload(_sharedResourceJsonUrl, _sharedResource.getTempRoot(), _sharedResource.getRoot(),
				"manifest.json", null, _headers, true);
	}

	@Override
	protected void onOperationSuccess() {
		// The flag is recorded under this operation's key before being persisted to the database.
		_sharedResource.setDownloaded(_key, SharedResource.DownloadPart.JSON);
		try {
			_sharedResource.persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.SHARED_RESOURCE, e, "Failed to persist json download flag for shared resource: %s", _sharedResourceId);
		}
		DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful json download for shared resource: %s", _sharedResourceId);
	}

	@Override
	protected void onOperationFailure() {
		DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Failed json download for shared resource: %s", _sharedResourceId);
	}
}
