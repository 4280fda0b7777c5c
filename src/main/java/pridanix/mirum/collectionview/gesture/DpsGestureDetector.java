package pridanix.mirum.collectionview.gesture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared instance, so the pointer and scaling flags are common to every view using it.
 */
@Singleton
public class DpsGestureDetector extends GestureDetector {
    private boolean _dpsHandlingPointer = false; //If DPS is handling a pointer action.
    private boolean _isScaling = false;
    private DpsScaleGestureDetector _scaleGestureDetector;
    private DpsGestureListener _gestureListener;
    private final Set<View> _viewsInMotion = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    // One handler, so that a pending reset posted on ACTION_UP can be removed again on the next ACTION_DOWN.
    private final Handler _uiHandler = new Handler(Looper.getMainLooper());

    @Inject
    public DpsGestureDetector(Context context, DpsGestureListener listener) {
        super(context, listener);
        // The super call must come first, so this check can only follow it.
        if (listener == null) {
            throw new IllegalArgumentException("Listener must not be null.");
        }

        setIsLongpressEnabled(false);
        _gestureListener = listener;

        _scaleGestureDetector = new DpsScaleGestureDetector(context, _gestureListener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean handled = false;
        // Fed every event first so isInProgress() reflects this event before the branch below.
        _scaleGestureDetector.onTouchEvent(e);

        //If this event results in a scale and there are two pointers on the screen, then assume it is a scaling event, otherwise we assume it is a shitty multi-touch gesture event.
        if (_scaleGestureDetector.isInProgress() && e.getPointerCount() == 2) {
            //If the scale detector is in progress, return true;
            handled = true;
            _isScaling = true;
        } else {
            //Else, let the gesture detector handle the event first.
            //This will call the onFling/onScroll methods in the DpsGestureListener.
            handled |= super.onTouchEvent(e);
        }

        // Masked, so pointer-index bits are stripped; ACTION_POINTER_DOWN/UP match none of the
        // branches.
        int action = e.getActionMasked();
        Handler uiHandler = _uiHandler;
        if (action == MotionEvent.ACTION_DOWN) {
            //DPS is handling the event from the beginning.
            _dpsHandlingPointer = true;
            _isScaling = false;
            uiHandler.removeCallbacks(_resetIsScaling);
        } else if (action == MotionEvent.ACTION_UP) {
            handled |= _gestureListener.onUp(e);
            _dpsHandlingPointer = false;
            // isScaling() keeps reporting true for 100 ms after the last finger lifts.
            uiHandler.postDelayed(_resetIsScaling, 100);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // Cancel skips onUp and leaves isScaling() untouched until the next ACTION_DOWN.
            _dpsHandlingPointer = false;
        }
        return handled;
    }

    private Runnable _resetIsScaling = new Runnable() {
        @Override
        public void run() {
            _isScaling = false;
        }
    };

    /**
     * Returns whether DPS is handling the current pointer action.
     */
    public boolean isDpsHandlingPointer() {
        return _dpsHandlingPointer;
    }

    public void setDpsHandlingPointer(boolean newValue) {
        _dpsHandlingPointer = newValue;
    }

    public boolean isScaling() {
        return _isScaling;
    }

    /**
     * Weak keys let views that are garbage-collected drop out without an explicit remove.
     */
    public void addViewInMotion(View view) {
        synchronized (_viewsInMotion) {
            _viewsInMotion.add(view);
        }
    }

    public void removeViewInMotion(View view) {
        synchronized (_viewsInMotion) {
            _viewsInMotion.remove(view);
        }
    }

    public void reset() {
        _viewsInMotion.clear();
        _gestureListener.reset();
    }
}
