package pridanix.mirum.utils.concurrent;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

/**
 * Schedules a number of tasks with the specified priority queue and executor.
 */
public class TaskScheduler<T extends Runnable>
{
    private final Executor _executor;
    private final TaskQueue<T> _queue; 
    /**
     * Counts against the limit until completion, cancellation or clearRunningTasks.
     */
    private final Set<T> _runningTasks = new LinkedHashSet<T>();
    private final int _maxSimultaneousTasks;
    private boolean _isPaused = false;
    
    /**
     * Only started tasks have an entry here, so cancel reaches only those.
     */
    private Map<T, ListenableFuture<Void>> _taskToWrapper =
        new LinkedHashMap<T, ListenableFuture<Void>>();
    
    /**
     * Initializes a new instance of the {@link TaskScheduler} class with the specified executor and priority queue.
     * @param executor the executor
     * @param queue the task queue
     * @param maxSimultaneousTasks the maximum number of tasks which can be executed simultaneously
     * @throws IllegalArgumentException if maxSimultaneousTasks is < 1
     */
    public TaskScheduler(Executor executor, TaskQueue<T> queue, int maxSimultaneousTasks)
    {
        if (maxSimultaneousTasks < 1)
        {
            throw new IllegalArgumentException("Must be able to run at least 1 task!");
        }
        
        _executor = executor;
        _queue = queue;
        _maxSimultaneousTasks = maxSimultaneousTasks;
    }
    
    /**
     * Schedules the specified task to run with the specified executor.
     * @param task the task to run
     * @throws NullPointerException if the runnable argument is <code>null</code>
     */
    public synchronized void schedule(T task)
    {
        // Tasks are never dropped. When paused or full, they wait in the queue.
        if (hasCapacityToRun() && !_isPaused)
        {
            ListenableFutureTask<Void> wrapper = wrap(task);
            // Tracking happens before execute. The completion listener may fire at once, and it
            // must find these entries to remove them.
            _taskToWrapper.put(task, wrapper);

            _runningTasks.add(task);
            _executor.execute(wrapper);
        }
        else
        {
            _queue.add(task); 
        }
    }
    
    /**
     * Unpauses the task scheduler.
     */
    public synchronized void resume()
    {
        if (_isPaused)
        {
            _isPaused = false;
            
            if (hasCapacityToRun())
            {
                // Starts queued tasks until the free slots are filled.
                runNextTask();
            }
        }
    }

    /**
     * Pauses the task scheduler, but will not interrupt tasks that are already executing.
     */
    public synchronized void pause()
    {
        _isPaused = true;
    }
    
    /**
     * Indicates whether the task scheduler is paused.
     * @returns <code>true</code> if the scheduler is paused; otherwise <code>false</code>
     */
    public synchronized boolean isPaused()
    {
        return _isPaused;
    }

    /**
     * Cancels a runnable executed or queued by the task scheduler.
     * @param runnable the runnable which should be canceled
     */
    public synchronized void cancel(Runnable runnable)
    {
        ListenableFuture<Void> task = _taskToWrapper.get(runnable);
        if(task != null)
        {
            // Interrupts the task if it is running. The completion listener then removes it and
            // starts the next one.
            task.cancel(true);
        }
    }

    /**
     * Clears a list of currently running tasks, considering them complete
     * so that the next queued task can run.  Takes no action if no tasks are running.
     */
    public synchronized void clearRunningTasks()
    {
        // Cleared tasks may still be executing, because the limit counts only tracked tasks.
        for (T task : _runningTasks)
        {
            _taskToWrapper.remove(task);
        }
        
        _runningTasks.clear();
        runNextTask();
    }
    
    /**
     * Gets a list of currently running tasks.
     */
    public synchronized Set<T> getRunningTasks()
    {
        // Returns a copy, so callers can iterate without holding the lock.
        return new LinkedHashSet<T>(_runningTasks);
    }

    synchronized boolean hasCapacityToRun()
    {
        return _runningTasks.size() < _maxSimultaneousTasks ;
    }
    
    private synchronized void onTaskComplete(Runnable task)
    {
        _taskToWrapper.remove(task);
        _runningTasks.remove(task);
        
        runNextTask();
    }
    
    private synchronized ListenableFutureTask<Void> wrap(final Runnable task)
    {
        // The listener runs on whichever thread completes the future. That covers normal ends,
        // exceptions and cancellation alike.
        ListenableFutureTask<Void> wrapper = ListenableFutureTask.create(task, null);
        
        wrapper.addListener(new Runnable()
        {
            @Override
            public void run()
            {
                onTaskComplete(task);
            }
        },
        MoreExecutors.directExecutor());
        
        return wrapper;
    }
    
    private synchronized void runNextTask()
    {
        if (!_isPaused)
        {
            T task;
            
            while (!_isPaused && hasCapacityToRun() && (task = _queue.poll()) != null)
            {
                // Re-enters schedule under the same reentrant lock, so capacity and pause are
                // checked again.
                schedule(task);
            }
        }
    }
}
