/*
 * Minimal queue contract for TaskScheduler: add() stores a task and poll() takes the next one.
 */
package pridanix.mirum.utils.concurrent;

public interface TaskQueue<T extends Runnable>
{
    boolean add(T task);
    T poll();
}
