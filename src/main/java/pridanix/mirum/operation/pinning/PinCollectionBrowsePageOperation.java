/*
 * Fetches the images a collection's browse page needs into the collection's root directory. doWork
 * marks the collection as download-initiated, then builds one image URL for the background, when
 * the layout uses one, and one for each card. A card's image is sized to its card template's
 * distilled image when one exists for the current matrix and orientation. Images found in the
 * Glide disk cache are copied straight into place; the rest become DownloadRequest entries that
 * startDownloads hands to prepareAndStartDownload. On success the collection is marked with the
 * BROWSE_PAGE download part and persisted.
 */
package pridanix.mirum.operation.pinning;

import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.downloadmanager.DpsDownloadManager;
import pridanix.mirum.downloadmanager.DpsDownloadTask;
import pridanix.mirum.glide.DpsDiskLruCacheWrapper;
import pridanix.mirum.glide.DpsGlideUrl;
import pridanix.mirum.glide.DpsOriginalKey;
import pridanix.mirum.glide.DpsSafeKeyGenerator;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.CardMatrix;
import pridanix.mirum.model.CardTemplate;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.DistilledCardTemplate;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.Layout;
import pridanix.mirum.model.Purgeable;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.model.joins.LayoutCardTemplate;
import pridanix.mirum.operation.FileListDownloadOperation;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.operation.purge.PurgeManager;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.util.SparseArray;

import com.bumptech.glide.signature.EmptySignature;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class PinCollectionBrowsePageOperation extends FileListDownloadOperation {

	/**
	 * Static, so directory creation is serialized across all instances of this operation, not just
	 * within one.
	 */
	private static final Object DIRECTORY_LOCK_FINAL = new Object();

	@Inject
	DpsSafeKeyGenerator _safeKeyGenerator;

	@Inject
	PurgeManager _purgeManager;

	/**
	 * Filled by doWork and read by startDownloads; images copied from the Glide cache never enter
	 * it.
	 */
	private final ArrayList<DownloadRequest> _downloadRequests = new ArrayList<>();

	private final FilteredCollection _collection;
	private final String _collectionId;

	private final DeviceUtils _deviceUtils;

	public PinCollectionBrowsePageOperation(final FilteredCollection collection,
			final DownloadTaskProgressListener progressListener,
			final DpsDownloadManager downloadManager,
			final BackgroundExecutor backgroundExecutor,
			final ThreadUtils threadUtils,
			final SettingsService settingsService,
			final DeviceUtils deviceUtils) throws IOException {
		super(true, collection.getTempRoot(), collection.getRoot(), progressListener, downloadManager, threadUtils, backgroundExecutor, settingsService);

		_collection = collection;
		_collectionId = _collection.getId();
		_deviceUtils = deviceUtils;
	}

	@Override
	protected Purgeable getPurgeable() {
		return _collection;
	}

	@Override
	protected void startDownloads() throws Exception {
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Initializing download for browse page: %s", _collectionId);

		for (final DownloadRequest downloadRequest : _downloadRequests) {
			DpsLog.v(DpsLogCategory.PINNING, "PinCollectionBrowsePageOperation: initiate download %s",downloadRequest.url);
			// Each request carries temp and destination roots taken from the collection, plus the
			// file name derived from the Glide cache key.
			prepareAndStartDownload(downloadRequest.url, downloadRequest.tempRoot, downloadRequest.destRoot, downloadRequest.fileName, null, null, true);
		}
	}

	@Override
	protected boolean shouldDownload(final String path) {
		// Every path is accepted; the choice of files was already made while the requests were
		// built.
		return true;
	}

	@Override
	public void doWork() throws Throwable {
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Beginning download for browse page: %s", _collectionId);

		// The collection is registered as its own purge blocker before anything is written into
		// its directories.
		_purgeManager.registerPurgeBlocker(_collection, _collection, true);

		// Marked and persisted first, so the stored collection shows the download as started even
		// if the rest of doWork throws.
		_collection.setDownloaded(_key, FilteredCollection.DownloadPart.DOWNLOAD_INITIATED);
		_collection.persist();

		final Layout layout = _collection.getLayout();
		//Directly handle background image downloads
		if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null) {
			final String backgroundImageUrl = _settingsService.createDeliveryUrl(_collection.getId(), _collection.getBackgroundHref().getDefaultHref());
			final DpsGlideUrl glideUrl = new DpsGlideUrl(_collection, backgroundImageUrl, null);
			// The cache key uses an empty signature. The safe key derived from it serves both for
			// the Glide cache lookup and as the destination file name.
			final DpsOriginalKey cacheKey = new DpsOriginalKey(glideUrl.getCacheKey(), EmptySignature.obtain());
			String fileName = _safeKeyGenerator.getSafeKey(cacheKey);

			if (!getImageFromGlide(cacheKey, fileName)) {
				final DownloadRequest downloadRequest = new DownloadRequest();
				downloadRequest.url = backgroundImageUrl;
				downloadRequest.tempRoot = _collection.getTempRoot();
				downloadRequest.destRoot = _collection.getRoot();
				downloadRequest.fileName = fileName;
				_downloadRequests.add(downloadRequest);	
			}
		}

		// Maps card template index to its distilled template, or to null when the template has
		// none for the current matrix and orientation.
		final SparseArray<DistilledCardTemplate> distilledTemplates = new SparseArray<>();

		final CardMatrix cardMatrix = _collection.getMatrix();
		for(final LayoutCardTemplate layoutCardTemplate : _collection.getLayout().getCardTemplates()) {
			final CardTemplate cardTemplate = layoutCardTemplate.getCardTemplate();
			if(cardTemplate.hasDistilled(cardMatrix, _deviceUtils.getCurrentOrientation())) {
				distilledTemplates.put(cardTemplate.getIndex(), cardTemplate.getDistilled(cardMatrix, _deviceUtils.getCurrentOrientation()));
			} else {
				distilledTemplates.put(cardTemplate.getIndex(), null); // No distilled template for this matrix; the default image is used
			}
		}

		final List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
		//Create urls for all files that are needed to be downloaded for this collection.
		for (final ISignalingPagedChunk chunk : chunks) {
			final List<CollectionElement> collectionElements = chunk.getElementsClone();
			for (final CollectionElement collectionElement : collectionElements) {
				checkForInterruption();

				// Download everything except for Articles that we don't want showing on the BrowsePage
				final ContentElement contentElement = collectionElement.getContentElement();
				if (contentElement instanceof Article && ((Article) contentElement).hideFromBrowsePage())
					continue;

				// For images, download the best fit for the CardTemplate
				final DistilledCardTemplate dct = distilledTemplates.get(collectionElement.getCardTemplate().getIndex());
				final String url;
				if (dct != null) {
					// The requested size comes from the distilled image's width and height
					// together with the device's image size percent.
					url = _settingsService.createDeliveryUrl(contentElement.getId(), contentElement.getDynamicThumbnailHref().getHrefForSize(dct.image.width, dct.image.height, _deviceUtils.getImageSizePercent()));
				} else {
					url = _settingsService.createDeliveryUrl(contentElement.getId(), contentElement.getDynamicThumbnailHref().getDefaultHref());
				}
				//Directly handle image downloads
				final DpsGlideUrl glideUrl = new DpsGlideUrl(contentElement, url, null);
				final DpsOriginalKey cacheKey = new DpsOriginalKey(glideUrl.getCacheKey(), EmptySignature.obtain());
				String fileName = _safeKeyGenerator.getSafeKey(cacheKey);
				
				//If the image is already available in Glide cache then just get it from there
				if (!getImageFromGlide(cacheKey, fileName)) {
					final DownloadRequest downloadRequest = new DownloadRequest();
					downloadRequest.url = url;
					downloadRequest.tempRoot = _collection.getTempRoot();
					downloadRequest.destRoot = _collection.getRoot();
					downloadRequest.fileName = fileName;
					_downloadRequests.add(downloadRequest);
				}
			}
		}

		// Runs the base download work only after _downloadRequests holds every request that
		// startDownloads will read.
		super.doWork();
	}

	@Override
	public boolean cancel() {
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Cancelling download for browse page: %s", _collectionId);
		return super.cancel();
	}

	@Override
	public boolean pause() {
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Pausing download for browse page: %s", _collectionId);
		return super.pause();
	}

	@Override
	public boolean resume() {
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Resuming download for browse page: %s", _collectionId);
		return super.resume();
	}

	@Override
	protected void onOperationSuccess() {
		DpsLog.d(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Successful download for browse page: %s", _collectionId);
		// A failed persist is logged and not rethrown, so success handling finishes even when the
		// flag is not stored.
		_collection.setDownloaded(_key, FilteredCollection.DownloadPart.BROWSE_PAGE);
		try {
			_collection.persist();
		} catch (final SQLException e) {
			DpsLog.e(DpsLogCategory.PINNING, e, "Failed to persist Collection changes");
		}
	}

	@Override
	protected void onOperationFailure() {
		DpsLog.w(DpsLogCategory.BROWSE_PAGE_DOWNLOAD, "Failed download for browse page: %s", _collectionId);
	}

	@Override
	protected OperationProgress getOperationProgress(final HashMap<File, DpsDownloadTask> pendingDownloads) {
		// This override returns null, so no progress object is built from the pending download
		// map.
		return null;
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}

	/**
	 * Returns true only when a file for the key is found in the Glide disk cache and copied to the
	 * collection root under fileName. A missing cache wrapper, a cache miss or any exception
	 * returns false, and the caller then queues a download instead.
	 */
	private boolean getImageFromGlide(final DpsOriginalKey cacheKey, String fileName) {
		boolean status = false;
		try {
			File glideCachedFile = null;
			if (DpsDiskLruCacheWrapper.get() != null) {
				glideCachedFile = DpsDiskLruCacheWrapper.get().get(cacheKey);
			}
			if (glideCachedFile != null) {
				File destFile = new File(_collection.getRoot(), fileName);
				// Only mkdirs on the parent directory runs under the class-wide lock; the copy
				// itself is not locked.
				synchronized (DIRECTORY_LOCK_FINAL) {
					destFile.getParentFile().mkdirs();
				}
				// The copy goes directly into the collection root, not through the temp root used
				// by queued downloads.
				Files.copy(glideCachedFile, destFile);
				status = true;
				DpsLog.v(DpsLogCategory.PINNING, "PinCollectionBrowsePageOperation: retrieved from Glide %s",cacheKey);
			}
		} catch (Exception e) {
			//Do nothing. Fallback to downloading the image
		}
		return status;
	}
	
	/**
	 * Holds what prepareAndStartDownload needs for one image: the source URL, the temp and
	 * destination roots, and the target file name.
	 */
	private class DownloadRequest {
		public String url;
		public File tempRoot;
		public File destRoot;
		public String fileName;
	}
}
