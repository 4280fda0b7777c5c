/*
 * Fans out over every shared resource listed in the article's parsed manifest, producing one
 * bucket item per resource. An item needs work only while its resource is not installed.
 * Submitting an item builds a SharedResourceDownloadOperationList through the injected
 * OperationFactory and starts it. The bucket reports no initial progress and does nothing extra on
 * success or failure.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.model.Article;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.joins.ArticleSharedResource;
import pridanix.mirum.operation.FileListDownloadOperation;
import pridanix.mirum.operation.FileListDownloadProgress;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationBucket;
import pridanix.mirum.operation.OperationFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SharedResourcesDownloadOperationBucket extends OperationBucket {

	@Inject
	OperationFactory _operationFactory;

	private final Collection _collection;
	private final Article _article;
	private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;

	public SharedResourcesDownloadOperationBucket(Collection collection, Article article, FileListDownloadOperation.DownloadTaskProgressListener progressListener) {
		_collection = collection;
		_article = article;
		_progressListener = progressListener;
	}

	protected OperationBucketItem[] getItems() {
		List<OperationBucketItem> itemList = new ArrayList<>();
		// The article's manifest must already be parsed, because getManifestJson() is dereferenced
		// without a null check. An empty map yields zero items.
		for (final ArticleSharedResource articleSharedResource : _article.getManifestJson().articleSharedResources.values()) {
			itemList.add(new OperationBucketItem() {

				@Override
				public boolean needsToPerformOperation() {
					// Installation state decides this, not the individual download flags that the
					// operation list checks for each step.
					return !articleSharedResource.getSharedResource().isInstalled();
				}

				@Override
				public Operation submitOperation(FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws Exception {
					Operation op = _operationFactory.createSharedResourceDownloadOperationList(_collection, articleSharedResource, _progressListener);
					// The list is started here, and each of its steps resumes its own operation as
					// it is submitted.
					op.start();
					return op;
				}
			});
		}
		// Copies the items into an array in the map's iteration order, because getItems must
		// return an array.
		OperationBucketItem[] items = new OperationBucketItem[itemList.size()];
		for(int i = 0; i < items.length; i++) {
			items[i] = itemList.get(i);
		}
		return items;
	}

	@Override
	protected FileListDownloadProgress getInitialDownloadProgress() {
		return null;
	}

	@Override
	protected void onOperationSuccess() {
	}

	@Override
	protected void onOperationFailure() {
	}

	@Override
	public String getThreadDescription() {
		// Threads running this bucket are described by the article id.
		return _article.getId();
	}
}
