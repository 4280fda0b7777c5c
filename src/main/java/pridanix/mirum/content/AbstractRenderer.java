package pridanix.mirum.content;

import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.articlemodel.HorizontalJustification;
import pridanix.mirum.articlemodel.ScalingBehavior;
import pridanix.mirum.articlemodel.VerticalJustification;
import pridanix.mirum.image.RefCountedBitmap;
import pridanix.mirum.utils.concurrent.PrioritizedTaskScheduler;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Base for renderers. render() works synchronously, while renderAsync() keeps at most one pending
 * task, scheduled by LoadPriority. The view-related setters do nothing unless overridden.
 */
public abstract class AbstractRenderer {
    private LoadPriority _loadPriority = null;
    private ListenableFutureTask<RefCountedBitmap> _renderTask = null;
    private final PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> _taskScheduler;

    public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority, ListenableFutureTask<?>> taskScheduler) {
        _taskScheduler = taskScheduler;
    }

    abstract public RefCountedBitmap render()
            throws
                InterruptedException,
                ExecutionException,
                OutOfMemoryError;

    /**
     * Requests that the renderer's {@link #render()} method be invoked asynchronously. Multiple invocations
     * of this method before the pending render finishes or is cancelled will not schedule additional renders,
     * simply returning the pending render's result.
     *
     * NOTE: renders are scheduled based on priority. Consequently, invoke
     *       {@link #setLoadPriority(LoadPriority)} before calling this method.
     *
     * @throws java.lang.IllegalStateException if {@link #setLoadPriority(LoadPriority)} has never been called
     * @return the result of the {@link #render()} method's invocation that was executed asynchronously
     */
    public synchronized ListenableFuture<RefCountedBitmap> renderAsync(FutureCallback<RefCountedBitmap> callback) {
        if (_loadPriority == null) {
            throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
        }

        ListenableFutureTask<RefCountedBitmap> task;
        // Reuses the pending task. A callback passed on this path is not attached; only the
        // callback given when the task was created is registered.
        if (_renderTask != null) {
            task = _renderTask;
        } else {
            final ListenableFutureTask<RefCountedBitmap> created = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
                @Override
                public RefCountedBitmap call() throws Exception {
                    return render();
                }
            });
            task = created;

            // when async renders complete (just completed, cancelled, or error),
            // we don't keep a reference nor intend for the reference to be called again
            Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {
                @Override
                public void onFailure(Throwable throwable) {
                    clearRenderTaskIf(created);
                }

                @Override
                public void onSuccess(RefCountedBitmap bitmap) {
                    clearRenderTaskIf(created);
                }
            });

            if (callback != null) {
                Futures.addCallback(task, callback);
            }

            // If the task finishes at once, the clearing callback blocks on this object's lock
            // until this method returns. The clear therefore runs after the assignment below and
            // is not lost.
            _taskScheduler.schedule(task, _loadPriority);
            _renderTask = task;
        }
        return task;
    }

    /**
     * Synchronous setter LoadPriority. Takes scheduling and rendering into account (e.g., ensure in-flight
     * current asynchronous renders take on the new LoadPriority).
     * @param priority the new LoadPriority for this renderer
     */
    public synchronized void setLoadPriority(LoadPriority priority) {
        if (priority != _loadPriority) {
            // Passing the pending task again with the new priority is how an in-flight render
            // takes it on. Setting the same priority again does nothing.
            if (_renderTask != null) {
                _taskScheduler.schedule(_renderTask, priority);
            }
            _loadPriority = priority;
        }
    }

    /**
     * Synchronous method that cancels any scheduled renders. If a current render is in progress,
     * it is canceled even if it has already started.
     *
     * May be called multiple time without issue.
     */
    public synchronized void cancel() {
        if (_renderTask != null) {
            // cancel(true) interrupts the render if it is already running. The completion callback
            // then clears the field again, which does no harm.
            _renderTask.cancel(true);
        }
        _renderTask = null;
    }

    /**
     * Synchronized so it cannot interleave with renderAsync, setLoadPriority or cancel.
     */
    private synchronized void clearRenderTask() {
        _renderTask = null;
    }

    private synchronized void clearRenderTaskIf(ListenableFutureTask<?> task) {
        if (_renderTask == task) {
            clearRenderTask();
        }
    }

    /**
     * @return true if this renderer supports setting viewports and scaling, otherwise false (default)
     */
    public boolean isViewportScalable() {
        // Subclasses returning true are expected to override the viewport and scaling setters
        // below.
        return false;
    }

    public void setScalingFactor(float anchorScalingFactor, float scalingFactor) {
        // Override for functionality
    }

    /**
     * Set the viewport for an already rendered content.
     * @param viewport The new viewport for the already rendered content expressed as a rectangle in pixels
     */
    public void setViewport(Rect viewport) {
        // Override for functionality
    }

    /**
     * Gets the renderer's viewport.
     *
     * @return the renderer's viewport, or null if not supported (default)
     */
    public Rect getViewport() {
        // Override for functionality
        return null;
    }

    public void setContentDeclaredSize(Dimension dimension) {
        // Override for functionality
    }

    public void setScalingBehavior(ScalingBehavior scalingBehavior) {
        // Override for functionality
    }

    public void setHorizontalJustification(HorizontalJustification horizontalJustification) {
        // Override for functionality
    }

    public void setVerticalJustification(VerticalJustification verticalJustification) {
        // Override for functionality
    }

    /**
     * Clears renderer of loaded content, if applicable.
     */
    public void unload() {
        // Override for functionality
    }

    /**
     * Notifies the renderer of the window's dimensions.
     */
    public void setWindowSize(Dimension dimension) {
        // Override for functionality
    }
}
