/*
 * Bundles what one queued article download needs: the task type, the collection element and
 * article, the article's index, and the operation that ArticleDownloadFutureTask resumes and waits
 * on.
 */
package pridanix.mirum.operation.article;

import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.signal.Signal;

class ArticleDownloadRequest {

    public final ArticleDownloadFutureTask.DownloadTaskType type;
    public final CollectionElement collectionElement;
    public final Article article;
    /**
     * Volatile and the only non-final public field, so an index written by one thread is seen by
     * other threads reading the request.
     */
    public volatile int viewableIndex;
    public final Operation<OperationProgress> operation;
    private Signal.Handler<Operation<OperationProgress>> stateChangedHandler;

    public ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType type, CollectionElement collectionElement, Article article, int viewableIndex, Operation<OperationProgress> operation) {
        this.type = type;
        this.collectionElement = collectionElement;
        this.article = article;
        this.viewableIndex = viewableIndex;
        this.operation = operation;
    }

    public void setStateChangedHandler(Signal.Handler<Operation<OperationProgress>> handler){
        // A second call throws IllegalStateException, so the handler can be set only once per
        // request.
        if (stateChangedHandler != null) {
            throw new IllegalStateException("Only set the state changed handler once");
        }
        stateChangedHandler = handler;
    }
}
