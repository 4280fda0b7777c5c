package pridanix.mirum.utils.performance;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import android.os.Looper;

/**
 * Utility class to identify suspect methods which should not run on the UI thread.
 * Logging is controlled by Logging system via {@link DpsLogCategory#isEnabled()}
 *
 */
public class DpsUIThreadCatcher
{
    private static int STACK_DEPTH = 4;
    private static int STACK_BEGIN_INDEX = 3;

    /**
     * Call this at the top of a method that should not run on the UI thread. On the main thread it
     * warns with the caller and the frames above it. Otherwise it does nothing.
     */
    public static void catchMeIfYouCan()
    {
        if (DpsLogCategory.PERFORMANCE.isEnabled())
        {
            final Thread currentThread = Thread.currentThread();
            final boolean onUIThread = Looper.getMainLooper() == Looper.myLooper();
            if (onUIThread)
            {
                // e[3] is logged as the caller. The loop then logs e[4] to e[6], because the end
                // index is 3 + 4 = 7. The stack must hold at least 7 frames.
                int stackIndex = STACK_BEGIN_INDEX;
                final int stackEndIndex = STACK_BEGIN_INDEX + STACK_DEPTH;

                final StackTraceElement[] e = currentThread.getStackTrace();
                // The first logged element is the caller of this method
                final StackTraceElement callerInfo = e[stackIndex++];

                final String methodName = callerInfo.getMethodName();
                final String className = callerInfo.getClassName();
                DpsLog.w(DpsLogCategory.PERFORMANCE, "DpsUIThreadCatcher.catchMeIfYouCan: %s.%s is called on UI thread", className,
                        methodName);

                for (int i = stackIndex; i < stackEndIndex; i++)
                {
                    DpsLog.w(DpsLogCategory.PERFORMANCE, e[i].toString());
                }
            }
        }
    }
}
