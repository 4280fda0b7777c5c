/*
 * Runs each submitted Runnable on a cached thread pool with threads named through ThreadUtils, so
 * the pool adds threads on demand and reuses idle ones.
 */
package pridanix.mirum.utils.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BackgroundExecutor implements Executor
{
    private Executor _instance = Executors.newCachedThreadPool(ThreadUtils.getNamedThreadFactory("BackgroundExecutor"));
    
    @Inject
    public BackgroundExecutor()
    {
    }
    
    @Override
    public void execute(Runnable command)
    {
        _instance.execute(command);
    }
}
