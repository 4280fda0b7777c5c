/*
 * Scrolls and zooms its first child in two directions. The child is laid out unscaled and scaled
 * about its top left corner, and the scroll position is in scaled pixels. Drags, flings, double
 * taps and pinches arrive through the listeners it hands to DpsGestureDetector. While moving, the
 * view registers itself as in motion. Moves go through scrollTo or an OverScroller driven from
 * computeScroll, and the position is always clamped to the scaled content. After each step
 * notifyContent gives the scalable views inside their visible part: unsettled during motion,
 * settled once it stops. Snapping settles a drag on a chunk boundary.
 */
package pridanix.mirum.content;

import pridanix.mirum.MainApplication;
import pridanix.mirum.collectionview.gesture.DpsGestureDetector;
import pridanix.mirum.collectionview.gesture.HasOnDoubleTapListener;
import pridanix.mirum.collectionview.gesture.HasOnGestureListener;
import pridanix.mirum.collectionview.gesture.HasOnScaleGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.utils.factories.ScrollerFactory;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import javax.inject.Inject;

/**
 * A view that scrolls its content (the first child) in both directions and zooms it between
 * limits. The content is laid out unscaled at (0, 0); the scale is applied to it as a view
 * transform and the scroll position is in scaled pixels. Gestures come through the app's gesture
 * dispatch (DpsGestureListener). With snapping, the scroll position settles on whole chunks.
 * Content that implements IScalableContent is told its scale and visible part.
 */
public class ScrollView2D extends FrameLayout implements HasOnGestureListener, HasOnDoubleTapListener, HasOnScaleGestureListener {

    /**
     * CHUNK also turns flings off; see onFling.
     */
    public enum SnappingType {
        /** Free scrolling. */
        NONE,
        /** Settles on the nearest chunk. */
        CHUNK
    }

    /**
     * Taps on the scroll view; return true when handled.
     */
    public static class ScrollView2DGestureListener {
        /**
         * The defaults do not handle taps, so a double tap falls through to the zoom toggle.
         */
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }
    }

    @Inject ThreadUtils _threadUtils;
    @Inject DpsGestureDetector _gestureDetector;
    @Inject ScrollerFactory _scrollerFactory;

    /**
     * Created in the constructor from the injected factory; it drives flings and animated scrolls.
     */
    private final OverScroller _scroller;
    private SnappingType _snappingType = SnappingType.NONE;
    private int _chunkWidth = 0;
    private int _chunkHeight = 0;
    /**
     * Unscaled size, chunk size times count; counts may be fractional, so the last chunk may be
     * partial.
     */
    private float _contentWidth = 0;
    private float _contentHeight = 0;

    private boolean _scrollingEnabled = true;
    private boolean _scalingEnabled = false;
    private boolean _doubletapEnabled = true;
    private float _minScale = 1.0f;
    private float _maxScale = 1.0f;
    private float _defaultScale = 1.0f;
    private float _scale = 1.0f;
    private ScrollView2DGestureListener _gestureListener = null;
    /**
     * Reused buffer for getLocationOnScreen, so no array is allocated on each gesture event.
     */
    private final int[] _location = new int[2];

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Injection must come first: the next line uses the injected _scrollerFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _scroller = _scrollerFactory.createOverScroller(context);
    }

    /**
     * Sets the scrollable extent: chunkCount chunks of chunkWidth x chunkHeight at scale 1.
     *
     * @param scrollToStart true to go back to the top left corner
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float horizontalChunkCount,
                                                 int chunkHeight, float verticalChunkCount, boolean scrollToStart) {
        _snappingType = snappingType;
        _chunkWidth = chunkWidth;
        _chunkHeight = chunkHeight;
        // The maximum scroll is derived from these values at the current scale each time it is
        // needed.
        _contentWidth = chunkWidth * horizontalChunkCount;
        _contentHeight = chunkHeight * verticalChunkCount;
        if (scrollToStart) {
            // Jumps at once, clamped, and notifies the content as settled.
            scrollToScaledPosition(0, 0, false, true);
        }
    }

    public View getContentView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    public void setGestureListener(ScrollView2DGestureListener listener) {
        _gestureListener = listener;
    }

    public void setScrollingEnabled(boolean enabled) {
        _scrollingEnabled = enabled;
    }

    public void setScalingEnabled(boolean enabled) {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled) {
        _doubletapEnabled = enabled;
    }

    /**
     * @param applyDefaultScale true to show the content at defaultScale now
     */
    public void setScalingLimits(float minScale, float maxScale, float defaultScale, boolean applyDefaultScale) {
        _minScale = minScale;
        _maxScale = maxScale;
        _defaultScale = defaultScale;
        if (applyDefaultScale) {
            setScaleToDefault();
        } else {
            // Applying the current scale again clamps it into the new limits; focus (0, 0) keeps
            // the top left content point in place.
            setScale(_scale, 0, 0);
        }
    }

    public void setScaleToDefault() {
        setScale(_defaultScale, 0, 0);
        notifyContent(true);
    }

    /**
     * Stops a fling or snap and jumps to where it would have ended.
     */
    public void finishAnimation() {
        if (!_scroller.isFinished()) {
            _scroller.abortAnimation();
            // The final position was set when the fling or scroll began, so jumping there matches
            // where the animation would have stopped.
            scrollTo(_scroller.getFinalX(), _scroller.getFinalY());
            _gestureDetector.removeViewInMotion(this);
            notifyContent(true);
        }
    }

    /**
     * Scrolls to a position in scaled pixels.
     *
     * @param constrain true to keep the position within the content
     */
    public void scrollToScaledPosition(int x, int y, boolean animated, boolean constrain) {
        if (constrain) {
            x = clamp(x, 0, getMaxScrollX());
            y = clamp(y, 0, getMaxScrollY());
        }
        // Stops any running fling or animation so it does not override the new target.
        _scroller.forceFinished(true);
        if (animated) {
            // The animated path only starts the scroller; computeScroll moves the view on each
            // frame and notifies the content when it ends.
            _scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
            _gestureDetector.addViewInMotion(this);
            postInvalidateOnAnimation();
        } else {
            scrollTo(x, y);
            notifyContent(true);
        }
    }

    @Override
    public void computeScroll() {
        // While the scroller runs, each frame moves the view, notifies the content as unsettled
        // and asks for another frame; the last step unregisters the motion and notifies as
        // settled.
        if (_scroller.computeScrollOffset()) {
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            if (_scroller.isFinished()) {
                _gestureDetector.removeViewInMotion(this);
                notifyContent(true);
            } else {
                notifyContent(false);
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // The view size changed, so the maximum scroll may have shrunk; clamping keeps the
            // position inside the content.
            scrollTo(clamp(getScrollX(), 0, getMaxScrollX()), clamp(getScrollY(), 0, getMaxScrollY()));
            // The content hears of its new size after the layout pass.
            _threadUtils.post(this, _notifySettled);
        }
    }

    private final Runnable _notifySettled = new Runnable() {
        @Override
        public void run() {
            notifyContent(true);
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _onGestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _onGestureListener;
    }

    @Override
    public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener() {
        return _onScaleGestureListener;
    }

    private int getMaxScrollX() {
        // Example: content 1000 wide at scale 1.5 in an 800 wide view gives 1500 - 800 = 700;
        // content narrower than the view gives 0.
        return Math.max(0, Math.round(_contentWidth * _scale) - getWidth());
    }

    private int getMaxScrollY() {
        return Math.max(0, Math.round(_contentHeight * _scale) - getHeight());
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Scales the content, keeping the content point under (focusX, focusY), in view coordinates,
     * in place.
     */
    private void setScale(float scale, float focusX, float focusY) {
        // The clamp means pinches and taps can never leave [_minScale, _maxScale].
        scale = Math.max(_minScale, Math.min(_maxScale, scale));
        // Taken before _scale changes, so it is new over old scale; the max scroll below already
        // uses the new scale.
        float ratio = scale / _scale;
        _scale = scale;
        View content = getContentView();
        if (content != null) {
            // A pivot at (0, 0) makes a scaled content point at p*scale, matching scroll positions
            // in scaled pixels.
            content.setPivotX(0);
            content.setPivotY(0);
            content.setScaleX(scale);
            content.setScaleY(scale);
        }
        // The focused point sits at scroll + focus in scaled pixels and moves to that times ratio.
        // Example: scrollX 100, focusX 200, scale 1 to 2 gives 300*2 - 200 = 400.
        int x = Math.round((getScrollX() + focusX) * ratio - focusX);
        int y = Math.round((getScrollY() + focusY) * ratio - focusY);
        scrollTo(clamp(x, 0, getMaxScrollX()), clamp(y, 0, getMaxScrollY()));
    }

    /**
     * Tells the scalable views in the content (the content itself, or the views inside it) the
     * scale and the part of each that shows, in its own coordinates.
     */
    private void notifyContent(boolean settled) {
        View content = getContentView();
        // The _scale > 0 check guards the division below.
        if (content != null && _scale > 0) {
            // Divides the visible scaled rectangle by the scale. Example: scrollX 400, width 800,
            // scale 2 gives left 200, right 600 in content coordinates.
            Rect viewport = new Rect(Math.round(getScrollX() / _scale), Math.round(getScrollY() / _scale),
                    Math.round((getScrollX() + getWidth()) / _scale), Math.round((getScrollY() + getHeight()) / _scale));
            notifyScalable(content, viewport, settled);
        }
    }

    /**
     * @param viewport the visible part of view, in its parent's coordinates
     */
    private void notifyScalable(View view, Rect viewport, boolean settled) {
        Rect local = new Rect(viewport);
        // Moves the rectangle from the parent's coordinates into the view's own by subtracting its
        // left and top.
        local.offset(-view.getLeft(), -view.getTop());
        if (!local.intersect(0, 0, view.getWidth(), view.getHeight())) {
            // A view out of sight gets an empty rectangle instead of keeping the unclipped one.
            local.setEmpty();
        }
        // The walk stops at the first IScalableContent on each branch; views below it are not
        // visited.
        if (view instanceof IScalableContent) {
            // Only a settled notice passes the scale; during motion only the viewport changes.
            if (settled) {
                ((IScalableContent) view).setScalingFactor(1.0f, _scale, local, true);
            } else {
                ((IScalableContent) view).setViewportWhenScaled(local, true);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                notifyScalable(group.getChildAt(i), local, settled);
            }
        }
    }

    /**
     * Settles on the nearest chunk when snapping.
     */
    private void settle() {
        // Both chunk sizes must be positive, since they are divisors.
        if (_snappingType == SnappingType.CHUNK && _chunkWidth > 0 && _chunkHeight > 0) {
            float chunkW = _chunkWidth * _scale;
            float chunkH = _chunkHeight * _scale;
            // Rounds to the nearest whole chunk at the current scale. Example: chunk 1024, scale
            // 1, scrollX 1600: 1600/1024 is about 1.56, rounds to 2, giving 2048, then clamped to
            // the maximum scroll.
            int x = Math.round(Math.round(getScrollX() / chunkW) * chunkW);
            int y = Math.round(Math.round(getScrollY() / chunkH) * chunkH);
            scrollToScaledPosition(x, y, true, true);
        } else if (_scroller.isFinished()) {
            _gestureDetector.removeViewInMotion(this);
            notifyContent(true);
        }
    }

    private final OnGestureListener.SimpleOnGestureListener _onGestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling where it is.
            if (!_scroller.isFinished()) {
                _scroller.forceFinished(true);
                _gestureDetector.removeViewInMotion(ScrollView2D.this);
            }
            return _scrollingEnabled;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            // No scroll is taken while scaling is off-limits or a pinch is in progress.
            if (!_scrollingEnabled || _gestureDetector.isScaling()) {
                return null;
            }
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta = new Vector2D(delta);
            descriptor.consumed = allowScroll(delta);
            // Null also when delta is all blocked by the edges, so nothing is consumed here.
            return (descriptor.consumed.x != 0 || descriptor.consumed.y != 0) ? descriptor : null;
        }

        @Override
        public Vector2D allowScroll(Vector2D delta) {
            // Returns the part of delta that stays in bounds. Example: scrollX 650, max 700,
            // delta.x 100 gives 50.
            int x = clamp(getScrollX() + delta.x, 0, getMaxScrollX()) - getScrollX();
            int y = clamp(getScrollY() + delta.y, 0, getMaxScrollY()) - getScrollY();
            return new Vector2D(x, y);
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D offset, ScrollDescriptor descriptor) {
            _gestureDetector.addViewInMotion(ScrollView2D.this);
            // Scrolls by the offset given, which may be less than delta, and returns it as the
            // amount used.
            scrollBy(offset.x, offset.y);
            notifyContent(false);
            return offset;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // With snapping, a fling is refused so settle on the up event picks a chunk instead.
            if (!_scrollingEnabled || _snappingType != SnappingType.NONE) {
                return false;
            }
            // Velocities are negated: a finger moving right scrolls toward smaller x. The fling is
            // bounded to the scroll range.
            _scroller.fling(getScrollX(), getScrollY(), Math.round(-velocityX), Math.round(-velocityY), 0, getMaxScrollX(), 0, getMaxScrollY());
            _gestureDetector.addViewInMotion(ScrollView2D.this);
            postInvalidateOnAnimation();
            return true;
        }

        @Override
        public boolean onUp(MotionEvent event) {
            settle();
            return false;
        }

        @Override
        public void onCancel() {
            settle();
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // The listener gets the first chance; the zoom toggle runs only if it does not handle
            // the tap.
            if (_gestureListener != null && _gestureListener.onDoubleTap(e)) {
                return true;
            }
            if (_doubletapEnabled && _scalingEnabled) {
                // Toggles between the default scale and the largest one, around the tap.
                getLocationOnScreen(_location);
                // Below the maximum it zooms to the maximum; at the maximum it returns to the
                // default scale.
                float target = _scale < _maxScale ? _maxScale : _defaultScale;
                // Raw screen coordinates minus the view's on-screen position give the focus in
                // view coordinates.
                setScale(target, e.getRawX() - _location[0], e.getRawY() - _location[1]);
                notifyContent(true);
                return true;
            }
            return false;
        }
    };

    private final ScaleGestureDetector.OnScaleGestureListener _onScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Stops a fling so it does not fight the pinch; a false return refuses the pinch.
            if (_scalingEnabled) {
                _scroller.forceFinished(true);
                _gestureDetector.addViewInMotion(ScrollView2D.this);
            }
            return _scalingEnabled;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            getLocationOnScreen(_location);
            // The detector's factor is relative to the last event, so it multiplies the current
            // scale; setScale clamps the result.
            setScale(_scale * detector.getScaleFactor(), detector.getFocusX() - _location[0], detector.getFocusY() - _location[1]);
            notifyContent(false);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Ends the motion and sends the settled scale so the content can render sharply at it.
            _gestureDetector.removeViewInMotion(ScrollView2D.this);
            notifyContent(true);
        }
    };
}
