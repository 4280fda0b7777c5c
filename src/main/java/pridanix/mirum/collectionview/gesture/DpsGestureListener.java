package pridanix.mirum.collectionview.gesture;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Central gesture router. The views of the collection screen leave their touches unconsumed; the
 * activity feeds them to {@link DpsGestureDetector}, which calls this listener. On each down the
 * listener collects, from the root view, the views under the pointer that expose a gesture,
 * double tap or scale listener (innermost first) and routes the gesture to them:
 * <ul>
 * <li>down and up go to every collected listener; the first that accepts the down owns the taps;</li>
 * <li>a scroll is offered innermost first: each listener that can scroll gets the part of the
 * delta that the listeners before it left over;</li>
 * <li>a fling goes to the listeners that scrolled, innermost first, until one takes it;</li>
 * <li>a pinch goes to the innermost scale listener that accepts its begin.</li>
 * </ul>
 * The external listener (set by the activity) sees a down first and may consume the gesture; it
 * gets single taps that no view took.
 */
@Singleton
public class DpsGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    private final int[] _location = new int[2];

    private View _root = null;
    private OnGestureListener.SimpleOnGestureListener _externalListener = null;

    /** Listeners under the pointer of the current gesture, innermost first. */
    private final List<OnGestureListener> _gestureListeners = new ArrayList<>();
    private final List<GestureDetector.OnDoubleTapListener> _doubleTapListeners = new ArrayList<>();
    private final List<ScaleGestureDetector.OnScaleGestureListener> _scaleListeners = new ArrayList<>();
    /** Listeners that took part of a scroll in the current gesture. */
    private final List<OnGestureListener> _scrollingListeners = new ArrayList<>();

    private OnGestureListener _tapTarget = null;
    private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;
    private boolean _consumedByExternal = false;
    private boolean _tapHandled = false;

    @Inject
    public DpsGestureListener() {
    }

    public void setRoot(View root) {
        _root = root;
    }

    public void setExternalOnGestureListener(OnGestureListener.SimpleOnGestureListener listener) {
        _externalListener = listener;
    }

    /**
     * Forgets the current gesture.
     */
    public void reset() {
        _gestureListeners.clear();
        _doubleTapListeners.clear();
        _scaleListeners.clear();
        _scrollingListeners.clear();
        _tapTarget = null;
        _scaleTarget = null;
        _consumedByExternal = false;
        _tapHandled = false;
    }

    // ---------------------------------------------------------------------------------------
    // Hit testing
    // ---------------------------------------------------------------------------------------

    private void collectTargets(float rawX, float rawY) {
        if (_root != null) {
            collect(_root, rawX, rawY);
        }
    }

    /**
     * Walks down through the topmost visible child under the point, then adds the listeners on
     * the way back up, so the innermost view comes first.
     */
    private void collect(View view, float rawX, float rawY) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (isActingVisible(child) && contains(child, rawX, rawY)) {
                    collect(child, rawX, rawY);
                    break;
                }
            }
        }
        if (view instanceof HasOnGestureListener) {
            OnGestureListener listener = ((HasOnGestureListener) view).getOnGestureListener();
            if (listener != null) {
                _gestureListeners.add(listener);
            }
        }
        if (view instanceof HasOnDoubleTapListener) {
            GestureDetector.OnDoubleTapListener listener = ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
            if (listener != null) {
                _doubleTapListeners.add(listener);
            }
        }
        if (view instanceof HasOnScaleGestureListener) {
            ScaleGestureDetector.OnScaleGestureListener listener = ((HasOnScaleGestureListener) view).getOnScaleGestureListener();
            if (listener != null) {
                _scaleListeners.add(listener);
            }
        }
    }

    private static boolean isActingVisible(View view) {
        if (view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible()) {
            return true;
        }
        return view.getVisibility() == View.VISIBLE;
    }

    private boolean contains(View view, float rawX, float rawY) {
        view.getLocationOnScreen(_location);
        // The location is where the view shows; its size shows scaled by its own and its
        // parents' scale (a zoomed page).
        float scaleX = 1, scaleY = 1;
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            scaleX *= v.getScaleX();
            scaleY *= v.getScaleY();
        }
        return rawX >= _location[0] && rawX < _location[0] + view.getWidth() * scaleX
                && rawY >= _location[1] && rawY < _location[1] + view.getHeight() * scaleY;
    }

    // ---------------------------------------------------------------------------------------
    // GestureDetector.OnGestureListener
    // ---------------------------------------------------------------------------------------

    @Override
    public boolean onDown(MotionEvent e) {
        reset();
        if (_externalListener != null && _externalListener.onDown(e)) {
            _consumedByExternal = true;
            return true;
        }
        collectTargets(e.getRawX(), e.getRawY());
        boolean handled = false;
        for (OnGestureListener listener : _gestureListeners) {
            if (listener.onDown(e) && _tapTarget == null) {
                _tapTarget = listener;
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (_tapTarget != null) {
            _tapTarget.onShowPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (_tapTarget != null && _scrollingListeners.isEmpty()) {
            _tapHandled = _tapTarget.onSingleTapUp(e);
        }
        return _tapHandled;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (_consumedByExternal || _scaleTarget != null) {
            return _consumedByExternal;
        }
        OnGestureListener.Vector2D remaining =
                new OnGestureListener.Vector2D(Math.round(distanceX), Math.round(distanceY));
        OnGestureListener.Vector2D offset = new OnGestureListener.Vector2D(0, 0);
        boolean handled = false;
        for (OnGestureListener listener : _gestureListeners) {
            if (remaining.x == 0 && remaining.y == 0) {
                break;
            }
            OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(new OnGestureListener.Vector2D(remaining));
            if (descriptor == null) {
                continue;
            }
            OnGestureListener.Vector2D allowed = listener.allowScroll(new OnGestureListener.Vector2D(remaining));
            if (allowed == null) {
                continue;
            }
            OnGestureListener.Vector2D scrolled = listener.doScroll(new OnGestureListener.Vector2D(remaining), allowed, descriptor);
            if (scrolled != null) {
                if (!_scrollingListeners.contains(listener)) {
                    _scrollingListeners.add(listener);
                }
                remaining.offset(-scrolled.x, -scrolled.y);
                offset.offset(scrolled.x, scrolled.y);
                handled = true;
            }
        }
        DpsLog.v(DpsLogCategory.GESTURE, "scroll [%f, %f] consumed [%d, %d]", distanceX, distanceY, offset.x, offset.y);
        return handled;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (_tapTarget != null && _scrollingListeners.isEmpty() && _scaleTarget == null) {
            _tapTarget.onLongPress(e);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (_consumedByExternal) {
            return true;
        }
        for (OnGestureListener listener : _scrollingListeners) {
            if (listener.onFling(e1, e2, velocityX, velocityY)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by {@link DpsGestureDetector} for every ACTION_UP.
     */
    public boolean onUp(MotionEvent e) {
        boolean handled = _consumedByExternal;
        if (_externalListener != null) {
            handled |= _externalListener.onUp(e);
        }
        if (!_consumedByExternal) {
            for (OnGestureListener listener : _gestureListeners) {
                handled |= listener.onUp(e);
            }
        }
        return handled;
    }

    // ---------------------------------------------------------------------------------------
    // GestureDetector.OnDoubleTapListener
    // ---------------------------------------------------------------------------------------

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (_consumedByExternal || !_scrollingListeners.isEmpty()) {
            return _consumedByExternal;
        }
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapListeners) {
            if (listener.onSingleTapConfirmed(e)) {
                return true;
            }
        }
        for (OnGestureListener listener : _gestureListeners) {
            if (listener instanceof GestureDetector.OnDoubleTapListener
                    && !_doubleTapListeners.contains(listener)
                    && ((GestureDetector.OnDoubleTapListener) listener).onSingleTapConfirmed(e)) {
                return true;
            }
        }
        // A tap a view already took as a click does not reach the external listener.
        return !_tapHandled && _externalListener != null && _externalListener.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (_consumedByExternal) {
            return true;
        }
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapListeners) {
            if (listener.onDoubleTap(e)) {
                return true;
            }
        }
        return _externalListener != null && _externalListener.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapListeners) {
            if (listener.onDoubleTapEvent(e)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------------------
    // ScaleGestureDetector.OnScaleGestureListener
    // ---------------------------------------------------------------------------------------

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (_consumedByExternal) {
            return false;
        }
        if (_scaleListeners.isEmpty() && _gestureListeners.isEmpty()) {
            // A pinch that started without a down of its own (second finger first) hit-tests at
            // its focus point.
            collectTargets(detector.getFocusX(), detector.getFocusY());
        }
        for (ScaleGestureDetector.OnScaleGestureListener listener : _scaleListeners) {
            if (listener.onScaleBegin(detector)) {
                _scaleTarget = listener;
                for (OnGestureListener scrolling : _scrollingListeners) {
                    scrolling.onCancel();
                }
                _scrollingListeners.clear();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return _scaleTarget != null && _scaleTarget.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_scaleTarget != null) {
            _scaleTarget.onScaleEnd(detector);
            _scaleTarget = null;
        }
    }
}
