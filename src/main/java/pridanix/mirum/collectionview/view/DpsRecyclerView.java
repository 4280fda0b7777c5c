package pridanix.mirum.collectionview.view;

import pridanix.mirum.collectionview.gesture.HasOnGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * RecyclerView driven by the central gesture detector: it leaves raw touches unconsumed and
 * scrolls vertically through its gesture listener, so that horizontal swipes, taps on its
 * children and pulls past the top reach the other listeners. With custom gestures disabled (for
 * example inside a dialog, which the central detector does not see) it handles touches itself.
 */
public class DpsRecyclerView extends RecyclerView implements HasOnGestureListener {

    private boolean _customGesturesEnabled = true;

    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

        private boolean _axisChosen = false;
        private boolean _vertical = false;
        private boolean _scrolled = false;

        @Override
        public boolean onDown(MotionEvent e) {
            stopScroll();
            _axisChosen = false;
            _vertical = false;
            _scrolled = false;
            // Taps belong to the children (cards), so the down is not claimed here.
            return false;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            if (!canScrollVertically()) {
                return null;
            }
            if (!_axisChosen) {
                _axisChosen = true;
                _vertical = Math.abs(delta.y) >= Math.abs(delta.x);
            }
            if (!_vertical || delta.y == 0 || !DpsRecyclerView.this.canScrollVertically(delta.y > 0 ? 1 : -1)) {
                return null;
            }
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta.set(delta.x, delta.y);
            descriptor.consumed.set(0, delta.y);
            return descriptor;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D allowed, ScrollDescriptor descriptor) {
            int before = computeVerticalScrollOffset();
            scrollBy(0, allowed.y);
            int consumed = computeVerticalScrollOffset() - before;
            _scrolled |= consumed != 0;
            return new Vector2D(0, consumed);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!_vertical) {
                return false;
            }
            _scrolled = true;
            return fling(0, (int) -velocityY);
        }

        @Override
        public boolean onUp(MotionEvent event) {
            if (_scrolled) {
                _scrolled = false;
                trackScroll();
            }
            return false;
        }
    };

    public DpsRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Whether this view scrolls vertically at all; by default its layout manager decides.
     */
    protected boolean canScrollVertically() {
        return getLayoutManager() != null && getLayoutManager().canScrollVertically();
    }

    /**
     * Called once per gesture that scrolled this view.
     */
    protected void trackScroll() {
        DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Scrolled to offset %d", computeVerticalScrollOffset());
    }

    public void setCustomGesturesEnabled(boolean customGesturesEnabled) {
        _customGesturesEnabled = customGesturesEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return !_customGesturesEnabled && super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return !_customGesturesEnabled && super.onTouchEvent(e);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _customGesturesEnabled ? _gestureListener : null;
    }
}
