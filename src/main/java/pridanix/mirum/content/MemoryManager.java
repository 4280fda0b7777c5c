package pridanix.mirum.content;

import pridanix.mirum.collectionview.controller.WindowLocation;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tells the collection views when the lifecycle windows (which content is kept in view, near and
 * far) must be worked out again. When memory runs out it shrinks the windows: the far locations
 * are disabled first, then the near ones.
 */
@Singleton
public class MemoryManager
{
    private final SignalFactory.SignalImpl<Void> _lifecycleWindowsInvalidatedSignal;

    @Inject
    public MemoryManager(SignalFactory signalFactory)
    {
        _lifecycleWindowsInvalidatedSignal = signalFactory.createSignal();
    }

    /**
     * Dispatched when the windows must be computed again.
     */
    public Signal<Void> getLifecycleWindowsInvalidatedSignal()
    {
        return _lifecycleWindowsInvalidatedSignal;
    }

    public void onLifecycleWindowsInvalidated()
    {
        _lifecycleWindowsInvalidatedSignal.dispatch(null);
    }

    /**
     * @param source what was being loaded (an overlay, a file path...), for the log
     * @param state  the lifecycle state it was loaded for, or null if unknown
     */
    public void onOutOfMemory(Object source, IContentLifecycle.LifecycleState state)
    {
        DpsLog.w(DpsLogCategory.MEMORY, "Out of memory loading %s (state %s)", source, state);
        if (shrinkWindows(IContentLifecycle.LifecycleState.FAR) || shrinkWindows(IContentLifecycle.LifecycleState.NEAR))
        {
            onLifecycleWindowsInvalidated();
        }
    }

    private boolean shrinkWindows(IContentLifecycle.LifecycleState state)
    {
        boolean changed = false;
        for (WindowLocation location : WindowLocation.values())
        {
            if (location.getLifecycleState() == state && location.isEnabled())
            {
                location.setEnabled(false);
                changed = true;
            }
        }
        if (changed)
        {
            DpsLog.w(DpsLogCategory.MEMORY, "Lifecycle windows at %s disabled", state);
        }
        return changed;
    }
}
