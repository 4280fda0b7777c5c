/*
 * Gives TaskScheduler a thread-safe TaskQueue whose poll() returns the task that the supplied
 * comparator ranks first.
 */
package pridanix.mirum.utils.concurrent;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

public class PrioritizedTaskQueue<T extends Runnable> extends PriorityBlockingQueue<T> implements TaskQueue<T>
{
    private static final long serialVersionUID = 6380105380615106434L;

    /**
     * Initializes a new instance of the {@link PrioritizedTaskQueue} class.
     */
    public PrioritizedTaskQueue(int priorityQueueInitialCapacity, Comparator<Runnable> priorityComparator)
    {
        // The capacity only sizes the initial array, and the queue then grows without limit.
        super(priorityQueueInitialCapacity, priorityComparator);
    }
}
