package pridanix.mirum.operation.article;

import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Future task for enqueued article downloads.
 */
public class ArticleDownloadFutureTask
extends FutureTask<Operation<OperationProgress>> implements Cloneable {

    /**
     * Types for Article download tasks
     */
    public static enum DownloadTaskType {
        ARTICLE,
    }

    public final ArticleDownloadRequest request;

    /**
     * Private constructor; instances are built through {@link #create(ArticleDownloadRequest)}.
     */
    private ArticleDownloadFutureTask(ArticleDownloadRequest request, Callable<Operation<OperationProgress>> callable) {
        super(callable);
        this.request = request;
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append("[");
        buffer.append("article:");
        buffer.append(request.article.getId());
        buffer.append(", articleIndex:");
        // The index is printed as chunk id and viewable index joined by a dot, for example "3.7".
        buffer.append(request.collectionElement.getChunkId()).append(".").append(request.viewableIndex);
        buffer.append(", type:");
        buffer.append(request.type);
        buffer.append("]");
        return buffer.toString();
     }

    /**
     * Initializes a new instance of a Article Download task
     * @param request the download request whose operation is resumed and awaited
     */
    public static ArticleDownloadFutureTask create(final ArticleDownloadRequest request) {

        // Create the FutureTask callable.
        Callable<Operation<OperationProgress>> callable = new Callable<Operation<OperationProgress>>() {

			// Resumes the request's operation and blocks this worker until it finishes. If the
			// wait is interrupted, the operation is still returned and may be unfinished.
			@Override
			public Operation<OperationProgress> call() throws Exception {
				try {
					request.operation.resume();
					request.operation.waitForCompletion();
				} catch(InterruptedException e) {
				}
				return request.operation;
			}
        };
        return new ArticleDownloadFutureTask(request, callable);
    }

    @Override
    public ArticleDownloadFutureTask clone() {
        // A FutureTask runs only once, so a clone is a new task around the same request. The
        // request and its operation are shared with the original, not copied.
        return ArticleDownloadFutureTask.create(request);
    }
}
