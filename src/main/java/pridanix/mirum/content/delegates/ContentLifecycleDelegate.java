/*
 * Tracks one content's place in the scroll window (its lifecycle state), its focus, its ready
 * state and the set of objects hiding it. It turns these into a load priority and into the
 * visibility of the content's view. Each on* transition records a state and a sub priority through
 * setState, and onExitFar also drops focus. setReadyState fires the ready-to-display signal only
 * on a real change. The blocker methods hide the view when the first blocker arrives and show it
 * again when the last one leaves.
 */
package pridanix.mirum.content.delegates;

import pridanix.mirum.collectionview.controller.WindowLocation;
import pridanix.mirum.content.IContent;
import pridanix.mirum.content.LoadPriority;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the lifecycle state, focus, ready state and visibility blockers of one content. Subclasses
 * override the transitions to load and unload the content; they call super first.
 */
public class ContentLifecycleDelegate implements IContentLifecycle
{
    protected final IContent _content;
    protected final LoadPriority.ContentType _contentType;
    /**
     * Starts at EXIT_FAR, the last state in declaration order, the same state a content returns to
     * when it leaves the window.
     */
    protected volatile LifecycleState _state = LifecycleState.EXIT_FAR;
    protected volatile boolean _isFocused = false;
    /**
     * Guarded by synchronizing on the set itself. Each object counts once, so adding the same
     * blocker twice needs only one removal to clear it.
     */
    protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
    /**
     * Written together with _state in setState. The in-view, outside and exit transitions reset it
     * to 0; near and far keep the value the caller gives.
     */
    protected int _subPriority = 0;

    private volatile ReadyState _readyState = ReadyState.NONE;
    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;

    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType, SignalFactory signalFactory)
    {
        _content = content;
        _contentType = contentType;
        _readyToDisplaySignal = signalFactory.createSignal();
    }

    @Override
    public LifecycleState getLifecycleState()
    {
        return _state;
    }

    @Override
    public void onInView()
    {
        setState(LifecycleState.IN_VIEW, 0);
    }

    @Override
    public void onNear(int subPriority, WindowLocation location)
    {
        setState(LifecycleState.NEAR, subPriority);
    }

    @Override
    public void onFar(int subPriority, WindowLocation location)
    {
        setState(LifecycleState.FAR, subPriority);
    }

    @Override
    public void onOutside()
    {
        setState(LifecycleState.OUTSIDE, 0);
    }

    @Override
    public void onExitFar()
    {
        setState(LifecycleState.EXIT_FAR, 0);
        _isFocused = false;
    }

    @Override
    public void onFocus()
    {
        _isFocused = true;
    }

    @Override
    public void onUnfocus()
    {
        _isFocused = false;
    }

    @Override
    public boolean isFocused()
    {
        return _isFocused;
    }

    @Override
    public LoadPriority getLoadPriority()
    {
        // Builds a new LoadPriority on each call from the current fields. For example, onNear(3,
        // location) followed by getLoadPriority() gives (contentType, NEAR, 3).
        return new LoadPriority(_contentType, _state, _subPriority);
    }

    @Override
    public ReadyState getReadyState()
    {
        return _readyState;
    }

    @Override
    public void setReadyState(ReadyState state)
    {
        // Setting the same state again, for example FULL twice, dispatches nothing, so handlers
        // hear only of changes; they get the content and read its new state from it.
        if (state != _readyState)
        {
            _readyState = state;
            _readyToDisplaySignal.dispatch(_content);
        }
    }

    @Override
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler)
    {
        _readyToDisplaySignal.add(handler);
    }

    @Override
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler)
    {
        _readyToDisplaySignal.remove(handler);
    }

    @Override
    public void addVisibilityBlocker(Object blocker)
    {
        boolean wasVisible;
        synchronized (_visibilityBlockers)
        {
            // Emptiness is checked under the lock before adding, so only the blocker that makes
            // the set non-empty hides the view; a second blocker changes nothing visible.
            wasVisible = _visibilityBlockers.isEmpty();
            _visibilityBlockers.add(blocker);
        }
        if (wasVisible)
        {
            applyVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker)
    {
        boolean setVisible;
        synchronized (_visibilityBlockers)
        {
            // The && short-circuits, so removing a blocker that was never added returns false
            // without checking emptiness. Example: with blockers {a, b}, removing a returns false
            // and removing b returns true and shows the view.
            setVisible = _visibilityBlockers.remove(blocker) && _visibilityBlockers.isEmpty();
        }
        if (setVisible)
        {
            applyVisibility(View.VISIBLE);
        }
        return setVisible;
    }

    private void applyVisibility(int visibility)
    {
        // A content whose getView() returns null is left as it is, although the blocker set has
        // still changed.
        View view = _content.getView();
        if (view != null)
        {
            view.setVisibility(visibility);
        }
    }

    private void setState(LifecycleState state, int subPriority)
    {
        // Only real changes are logged, but the sub priority is stored on every call, so a
        // repeated onNear with a new sub priority still changes the load priority.
        if (_state != state)
        {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "%s: %s -> %s", _content.getClass().getSimpleName(), _state, state);
        }
        _state = state;
        _subPriority = subPriority;
    }
}
