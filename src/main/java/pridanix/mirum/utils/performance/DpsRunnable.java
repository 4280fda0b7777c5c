package pridanix.mirum.utils.performance;

/**
 * Utility class to track performance of a Runnable.
 * <p>
 * <b>NOTE:</b> this class will add overhead to the current thread if Logging is enabled.
 * </p>
 *
 */
public class DpsRunnable implements Runnable
{
    private final int EXECUTION_THRESHOLD = 17;

    private final Runnable _runnable;
    private final DpsTimeTracker _timeTracker;

    public DpsRunnable(Runnable runnable)
    {
        _runnable = runnable;
        // One tracker per wrapper: it logs only runs on the main thread that take at least 17 ms,
        // and only while PERFORMANCE logging is on.
        _timeTracker = new DpsTimeTracker("DpsRunnable: " + _runnable.getClass().getName(), true, EXECUTION_THRESHOLD);
    }

    @Override
    public void run()
    {
        // If the wrapped run() throws, end() is never reached and that run is not logged.
        _timeTracker.start();
        _runnable.run();
        _timeTracker.end();
    }
}
