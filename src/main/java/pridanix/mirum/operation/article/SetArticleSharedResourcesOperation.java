/*
 * Copies the shared resource entries from the article's manifest JSON onto the article once. It
 * then marks SHARED_RESOURCE_OBJECTS as downloaded and persists the article. Because of the
 * downloaded-part check, later runs do nothing.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.model.Article;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;

import java.util.ArrayList;

import static pridanix.mirum.debug.log.DpsLogCategory.SHARED_RESOURCE;

public class SetArticleSharedResourcesOperation extends Operation<OperationProgress> {

    private final Article _article;

    public SetArticleSharedResourcesOperation(Article article) {
        super(true);
        _isCancelable = true;
        _article = article;
    }

    @Override
    public void doWork() throws Throwable {
        if (!_article.isDownloaded(Article.DownloadPart.SHARED_RESOURCE_OBJECTS)) {
            DpsLog.d(SHARED_RESOURCE, "Beginning set shared resource operation for article %s",
                    _article.getId());
            // The map values are copied into a new list, so the article does not hold a live view
            // of the manifest map.
            _article.setArticleSharedResources(_key, new ArrayList(_article.getManifestJson().articleSharedResources.values()));
            _article.setDownloaded(_key, this, Article.DownloadPart.SHARED_RESOURCE_OBJECTS);
            // Persist runs after both the list and the flag are set, so they are saved together.
            _article.persist();
            DpsLog.d(SHARED_RESOURCE, "Completed set shared resource operation for article %s",
                    _article.getId());
        }
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
