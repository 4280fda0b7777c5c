package pridanix.mirum.utils.concurrent;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * A {@link TaskScheduler} whose waiting tasks run in order of priority: the greatest priority
 * (by {@link Comparable#compareTo}) first. Scheduling a task that is already waiting again only
 * changes its priority; scheduling one that is running does nothing.
 *
 * @param <P> the priority type
 * @param <T> the task type
 */
public class PrioritizedTaskScheduler<P extends Comparable<P>, T extends Runnable> extends TaskScheduler<T>
{
    private static final int INITIAL_QUEUE_CAPACITY = 16;

    private final Map<Runnable, P> _priorities;
    private final PrioritizedTaskQueue<T> _queue;

    public PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks)
    {
        this(executor, maxSimultaneousTasks, new HashMap<Runnable, P>());
    }

    private PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, Map<Runnable, P> priorities)
    {
        this(executor, maxSimultaneousTasks, priorities, createQueue(priorities));
    }

    private PrioritizedTaskScheduler(Executor executor, int maxSimultaneousTasks, Map<Runnable, P> priorities,
                                     PrioritizedTaskQueue<T> queue)
    {
        super(executor, queue, maxSimultaneousTasks);
        _priorities = priorities;
        _queue = queue;
    }

    /**
     * Runs the task now if there is capacity, otherwise queues it with the given priority.
     */
    public synchronized void schedule(T task, P priority)
    {
        if (getRunningTasks().contains(task))
        {
            return;
        }
        boolean waiting = _queue.remove(task);
        synchronized (_priorities)
        {
            _priorities.put(task, priority);
        }
        if (waiting)
        {
            _queue.add(task);
        }
        else
        {
            schedule(task);
        }
    }

    /**
     * Greater priorities sort first; a task leaving the queue forgets its priority.
     */
    private static <P extends Comparable<P>, T extends Runnable> PrioritizedTaskQueue<T> createQueue(final Map<Runnable, P> priorities)
    {
        Comparator<Runnable> comparator = new Comparator<Runnable>()
        {
            @Override
            public int compare(Runnable a, Runnable b)
            {
                synchronized (priorities)
                {
                    P first = priorities.get(a);
                    P second = priorities.get(b);
                    if (first == null || second == null)
                    {
                        return first == second ? 0 : (first == null ? 1 : -1);
                    }
                    return second.compareTo(first);
                }
            }
        };
        return new PrioritizedTaskQueue<T>(INITIAL_QUEUE_CAPACITY, comparator)
        {
            private static final long serialVersionUID = 1L;

            @Override
            public T poll()
            {
                T task = super.poll();
                if (task != null)
                {
                    synchronized (priorities)
                    {
                        priorities.remove(task);
                    }
                }
                return task;
            }
        };
    }
}
