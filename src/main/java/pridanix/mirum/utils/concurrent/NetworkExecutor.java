/*
 * Runs submitted Runnables on at most five named threads, and extra tasks wait in an unbounded
 * FIFO queue instead of being rejected.
 */
package pridanix.mirum.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkExecutor implements Executor
{
    private ThreadPoolExecutor _instance =
        new ThreadPoolExecutor(5, 5, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                               ThreadUtils.getNamedThreadFactory("NetworkExecutor"));
    
    @Inject
    public NetworkExecutor()
    {
        // Lets even the five core threads exit after one idle second, so an unused executor holds
        // no threads.
        _instance.allowCoreThreadTimeOut(true);
    }
    
    @Override
    public void execute(Runnable command)
    {
        _instance.execute(command);
    }
}
