package pridanix.mirum.content.overlays.binding;

import pridanix.mirum.articlemodel.OnEventOverlayBinding;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs at most _maxSimultaneousTasks runnables on the executor at once and queues the rest in FIFO
 * order. Runnables are tracked by identity, so the same instance scheduled twice shares one
 * running entry, and the later wrapper replaces the earlier one.
 */
class OverlayActionTaskScheduler {
	private final Executor _executor;
	private final int _maxSimultaneousTasks;
	private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<QueuedRunnable>();
	private final Set<Runnable> _runningTasks = new LinkedHashSet<Runnable>();
	private boolean _isPaused = false;
	private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<Runnable, Wrapper>();
	
	//
	// Public methods
	//

	public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks) {
		// A limit of zero would queue every task and never start any.
		if (maxSimultaneousTasks < 1) {
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		}
		
		_executor = executor;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}
	
	/**
	 * Schedules the given runnable
	 * @param runnable The code to be executed
	 * @param scheduleId ID that is associated with the runnable (this can be used to conditionally cancel tasks)
	 * @param activatingEvent The event that is triggering the runnable
	 */
	public synchronized void schedule(Runnable runnable, String scheduleId, OnEventOverlayBinding.Type activatingEvent) {
	    // With a limit of 2 and two tasks running, a third is queued until one completes or is
	    // cancelled.
	    if (hasCapacityToRun() && !_isPaused) {
	        Wrapper wrapper = wrap(runnable, scheduleId, activatingEvent);
	        _runnableToWrapper.put(runnable, wrapper);
            _runningTasks.add(runnable);
            _executor.execute(wrapper.task);
        } else {
            // The queue is unbounded, so offer fails only at Integer.MAX_VALUE entries.
            if (!_queue.offer(new QueuedRunnable(runnable, scheduleId, activatingEvent))) {
                DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", scheduleId);
			}
		}
	}

	/**
	 * Cancels all tasks (runnables) that are associated with a schedule ID
	 * @param id The ID of the tasks to cancel
	 */
	public synchronized void cancelTasksById(String id) {
		// Cancel in queue
		Iterator<QueuedRunnable> queueIterator = _queue.iterator();
		while (queueIterator.hasNext()) {
			QueuedRunnable queuedRunnable = queueIterator.next();
			if (queuedRunnable.id.equals(id)) {
				queueIterator.remove();
			}
		}
		
		// Cancel running tasks
		Iterator<Runnable> runningIterator = new ArrayList<Runnable>(_runningTasks).iterator();
		while (runningIterator.hasNext()) {
			Runnable task = runningIterator.next();
			Wrapper wrapper = _runnableToWrapper.get(task);
			if (wrapper != null && wrapper.id.equals(id)) {
				_runnableToWrapper.remove(task);
				// Entries are removed before cancel(), because cancel() runs the completion
				// listener on this thread; onTaskComplete then finds nothing left to remove.
				_runningTasks.remove(task);
				wrapper.cancel();
			}
		}
	}
	
	/**
	 * Cancels all tasks (runnables) that are associated with a schedule ID and event
	 * @param id The ID of the tasks to cancel
	 * @param event The event that the task must be scheduled with (in order for it to be canceled)
	 */
	public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type event) {
		// Cancel in queue
		Iterator<QueuedRunnable> queueIterator = _queue.iterator();
		while (queueIterator.hasNext()) {
			QueuedRunnable queuedRunnable = queueIterator.next();
			if (queuedRunnable.id.equals(id) && queuedRunnable.event == event) {
				queueIterator.remove();
			}
		}
		
		// Cancel running tasks
		Iterator<Runnable> runningIterator = new ArrayList<Runnable>(_runningTasks).iterator();
		while (runningIterator.hasNext()) {
			Runnable task = runningIterator.next();
			Wrapper wrapper = _runnableToWrapper.get(task);
			if (wrapper != null && wrapper.id.equals(id) && wrapper.event == event) {
				_runnableToWrapper.remove(task);
				_runningTasks.remove(task);
				wrapper.cancel();
			}
		}
	}
	
	/**
	 * Cancels all tasks (runnables)
	 */
	public synchronized void cancelAll() {
		// The queue is emptied first, so the listeners that cancel() fires find nothing to start.
		_queue.clear();
		
		Iterator<Runnable> runningIterator = _runningTasks.iterator();
		while (runningIterator.hasNext()) {
			Wrapper wrapper = _runnableToWrapper.get(runningIterator.next());
			runningIterator.remove();
			if (wrapper != null) {
				wrapper.cancel();
			}
		}
		
		_runnableToWrapper.clear();
	}
	
	//
	// Private methods
	//
	
	private synchronized boolean hasCapacityToRun() {
	    return _runningTasks.size() < _maxSimultaneousTasks;
	}
	
	/**
	 * Runs on the thread that finished or cancelled the task. It frees the slot and then starts
	 * the next queued task.
	 */
	private synchronized void onTaskComplete(Runnable task, String id) {
		_runnableToWrapper.remove(task);
		_runningTasks.remove(task);
		
		runNextTask();
	}
	
	private synchronized Wrapper wrap(final Runnable task, final String id, OnEventOverlayBinding.Type event) {
        // Cancelling this future with true interrupts the task if it is running, and it still
        // fires the listener.
        ListenableFutureTask<Void> listenableTask = ListenableFutureTask.create(task, null);
        listenableTask.addListener(new Runnable() {
			@Override
			public void run() {
				onTaskComplete(task, id);
			}
		}, MoreExecutors.directExecutor());
        
        return new Wrapper(listenableTask, id, event);
	}
	
	private synchronized void runNextTask() {
		if(!_isPaused){
			// Only one queued task starts per completion, so running tasks never exceed the limit.
			QueuedRunnable queuedRunnable = _queue.poll();
			if (queuedRunnable != null) {
				schedule(queuedRunnable.runnable, queuedRunnable.id, queuedRunnable.event);
			}
		}
	}

	//
	// Private classes
	//
	
	private static final class QueuedRunnable {
		final Runnable runnable;
		final String id;
		final OnEventOverlayBinding.Type event;
		
		QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event) {
			this.runnable = runnable;
			this.id = id;
			this.event = event;
		}
	}
	
	private static final class Wrapper {
		final ListenableFutureTask<Void> task;
		final String id;
		final OnEventOverlayBinding.Type event;

		Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event) {
			this.task = task;
			this.id = id;
			this.event = event;
		}
		
		void cancel() {
			task.cancel(true);
		}
	}
}
