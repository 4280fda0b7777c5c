/*
 * Brings one shared resource used by an article to a downloaded state in three steps: download its
 * manifest.json, parse it, then download the resources it lists. Each step is an
 * OperationListItem. Its needsToPerformOperation check reads state stored on the SharedResource,
 * so a step whose result is already present is skipped. The items are returned in that fixed order
 * because the parse step reads the manifest.json file that the first step writes into the
 * resource's root directory.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.model.Article;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.SharedResource;
import pridanix.mirum.model.joins.ArticleSharedResource;
import pridanix.mirum.operation.FileListDownloadOperation;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationList;
import pridanix.mirum.operation.OperationProgress;

public class SharedResourceDownloadOperationList extends OperationList {

	private final Collection _collection;
	private final Article _article;
	private final SharedResource _sharedResource;
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

	/**
	 * Unpacks the article-to-resource join once, so the step items can read the article and the
	 * resource directly.
	 */
	public SharedResourceDownloadOperationList(Collection collection, ArticleSharedResource articleSharedResource, FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
		_collection = collection;
		_article = articleSharedResource.getArticle();
		_sharedResource = articleSharedResource.getSharedResource();
		_progressListener = progressListener;
	}

	protected OperationListItem[] getItems() {
		OperationListItem jsonDownload = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				// The JSON flag is set and persisted by SharedResourceJsonDownloadOperation when
				// its download succeeds.
				return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				Operation op = _sharedResource.getOrCreateSharedResourceJsonDownloadOperation(_collection, _article);
				op.resume();
				return op;
			}
		};
		OperationListItem jsonParse = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				// A null manifest means no parse result has been stored yet;
				// SharedResourceJsonParseOperation stores one through setManifestJson.
				return _sharedResource.getManifestJson() == null;
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				Operation op = _sharedResource.getOrCreateSharedResourceJsonParseOperation();
				op.resume();
				return op;
			}
		};

		OperationListItem primaryDownload = new OperationListItem() {

			@Override
			public boolean needsToPerformOperation() {
				return !_sharedResource.isDownloaded(SharedResource.DownloadPart.JSON_RESOURCES);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Exception {
				// Only this last step receives the caller's progress listener.
				Operation op = _sharedResource.getOrCreateSharedResourceDownloadOperation(_progressListener);
				op.resume();
				return op;
			}
		};
		return new OperationListItem[] { jsonDownload, jsonParse, primaryDownload };
	}
}
