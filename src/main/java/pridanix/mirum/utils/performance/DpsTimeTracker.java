/*
 * Times work between start() and end() with SystemClock.uptimeMillis() and logs the span under the
 * PERFORMANCE category once it reaches the threshold. Both calls do nothing while that category is
 * disabled, and each instance keeps one start time, so overlapping timings on the same instance
 * overwrite each other.
 */
package pridanix.mirum.utils.performance;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import android.os.Looper;
import android.os.SystemClock;

/**
 * Utility class to track performance of GUI initialization, viewport movement, among other events.
 * 
 * Controlled by Logging system via {@link DpsLogCategory#isEnabled()}
 *
 */
public class DpsTimeTracker
{
    private long _startTime = 0;

    private final String _description;
    private final boolean _uiThreadOnly;
    private final int _durThreshold;

    public DpsTimeTracker(String description, boolean uiThreadOnly, int durationThreshold)
    {
        _description = description;
        _uiThreadOnly = uiThreadOnly;
        _durThreshold = durationThreshold;
    }

    public void start()
    {
        if (DpsLogCategory.PERFORMANCE.isEnabled())
        {
            _startTime = SystemClock.uptimeMillis();
        }
    }

    public void end()
    {
        if (DpsLogCategory.PERFORMANCE.isEnabled())
        {
            boolean logIt = true;
            if (_uiThreadOnly)
            {
                // A thread without a Looper gets null here, so it never matches the main looper
                // and its timing is skipped.
                logIt = Looper.getMainLooper() == Looper.myLooper();
            }

            if (logIt)
            {
                final long dur = SystemClock.uptimeMillis() - _startTime;
                // The threshold is inclusive: with 17, a 16 ms span is dropped and a 17 ms span is
                // logged.
                if (dur >= _durThreshold)
                {
                    DpsLog.v(DpsLogCategory.PERFORMANCE, "DpsTimeTracker: %s = %d ms", _description, dur);
                }
            }
        }
    }
}
