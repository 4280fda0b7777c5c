package pridanix.mirum.collectionview.view;

import pridanix.mirum.collectionview.gesture.HasOnGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import java.util.HashMap;
import java.util.Map;

/**
 * Root of a collection fragment: a horizontal strip of pages, one entity view per collection
 * element, of which one (the focus) fills the screen. Horizontal swipes move between pages and
 * snap to the nearest one; the listener hears when the focus changes. A transition view above
 * the pages covers the fragment during a shared-element transition.
 */
public class CollectionView extends FrameLayout implements HasOnGestureListener {

    public interface Listener {
        /**
         * The page at newFocusIndex settled in view.
         */
        void onFocusIndexChanged(int newFocusIndex);
    }

    private static final int SNAP_DURATION_MS = 300;
    private static final int TRANSITION_FADE_MS = 200;

    private final PageStrip _strip;
    private final View _transitionView;
    private final OverScroller _scroller;

    private Listener _listener = null;
    private int _pageCount = 0;
    private int _focusIndex = 0;
    private boolean _pagingEnabled = true;

    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        private boolean _axisChosen = false;
        private boolean _horizontal = false;
        private boolean _dragged = false;
        private boolean _flung = false;

        @Override
        public boolean onDown(MotionEvent e) {
            _axisChosen = false;
            _horizontal = false;
            _dragged = false;
            _flung = false;
            if (!_scroller.isFinished()) {
                _scroller.forceFinished(true);
            }
            return false;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D delta) {
            if (!_pagingEnabled || _pageCount < 2 || getWidth() == 0) {
                return null;
            }
            if (!_axisChosen) {
                _axisChosen = true;
                _horizontal = Math.abs(delta.x) > Math.abs(delta.y);
            }
            if (!_horizontal) {
                return null;
            }
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta.set(delta.x, delta.y);
            descriptor.consumed.set(delta.x, 0);
            return descriptor;
        }

        @Override
        public Vector2D doScroll(Vector2D delta, Vector2D allowed, ScrollDescriptor descriptor) {
            int current = _strip.getScrollX();
            int target = Math.max(0, Math.min(maxScrollX(), current + allowed.x));
            _strip.scrollTo(target, 0);
            _dragged = true;
            return new Vector2D(target - current, 0);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!_horizontal || !_dragged) {
                return false;
            }
            _flung = true;
            int width = getWidth();
            int current = _strip.getScrollX();
            // The page the drag started from, nudged one page in the direction of the fling.
            int page = velocityX < 0 ? (current / width) + 1 : (current + width - 1) / width - 1;
            snapTo(Math.max(0, Math.min(_pageCount - 1, page)), true);
            return true;
        }

        @Override
        public boolean onUp(MotionEvent event) {
            if (_dragged && !_flung) {
                int width = getWidth();
                snapTo(Math.round((float) _strip.getScrollX() / width), true);
            }
            _dragged = false;
            return false;
        }

        @Override
        public void onCancel() {
            if (_dragged) {
                snapTo(_focusIndex, true);
            }
            _dragged = false;
        }
    };

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _scroller = new OverScroller(context);
        _strip = new PageStrip(context);
        addView(_strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _transitionView = new View(context);
        _transitionView.setBackgroundColor(0xFF000000);
        _transitionView.setVisibility(GONE);
        addView(_transitionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(Listener listener) {
        _listener = listener;
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        _pagingEnabled = pagingEnabled;
    }

    public void setPageCount(int pageCount) {
        _pageCount = pageCount;
        _strip.requestLayout();
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    /**
     * Places the view as the page at the given index, replacing what was there.
     */
    public void setPage(int index, View page) {
        _strip.setPage(index, page);
    }

    public void removePage(View page) {
        _strip.removePage(page);
    }

    public void removeAllPages() {
        _strip.removeAllViews();
        _strip.clearIndices();
    }

    /**
     * Moves to the page, animated or at once. The listener is told once the page settles.
     */
    public void setFocusIndex(int index, boolean animate) {
        if (getWidth() == 0) {
            // Not laid out yet: remembered and applied by the first layout.
            _focusIndex = index;
            return;
        }
        snapTo(index, animate);
    }

    private int maxScrollX() {
        return Math.max(0, (_pageCount - 1) * getWidth());
    }

    private void snapTo(int index, boolean animate) {
        int target = index * getWidth();
        int current = _strip.getScrollX();
        _scroller.forceFinished(true);
        if (!animate || target == current) {
            _strip.scrollTo(target, 0);
            onSettled(index);
        } else {
            _scroller.startScroll(current, 0, target - current, 0, SNAP_DURATION_MS);
            _strip.postInvalidateOnAnimation();
        }
    }

    private void onSettled(int index) {
        if (index != _focusIndex) {
            _focusIndex = index;
            if (_listener != null) {
                _listener.onFocusIndexChanged(index);
            }
        }
    }

    public View getTransitionView() {
        return _transitionView;
    }

    public void hideTransitionView() {
        // Not VISIBLE while the shared-element move draws it as a ghost; the move's end shows it again.
        if (_transitionView.getVisibility() != GONE) {
            AlphaAnimation fade = new AlphaAnimation(1f, 0f);
            fade.setDuration(TRANSITION_FADE_MS);
            fade.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    _transitionView.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            _transitionView.startAnimation(fade);
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * Lays each page out one screen width after the previous one and scrolls between them.
     */
    private class PageStrip extends ViewGroup {
        private final Map<View, Integer> _indices = new HashMap<>();

        PageStrip(Context context) {
            super(context);
        }

        void setPage(int index, View page) {
            for (Map.Entry<View, Integer> entry : new HashMap<>(_indices).entrySet()) {
                if (entry.getValue() == index && entry.getKey() != page) {
                    removePage(entry.getKey());
                }
            }
            if (page.getParent() != this) {
                if (page.getParent() instanceof ViewGroup) {
                    ((ViewGroup) page.getParent()).removeView(page);
                }
                addView(page);
            }
            _indices.put(page, index);
            requestLayout();
        }

        void removePage(View page) {
            _indices.remove(page);
            removeView(page);
        }

        void clearIndices() {
            _indices.clear();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = r - l;
            int height = b - t;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Integer index = _indices.get(child);
                if (index != null) {
                    child.layout(index * width, 0, (index + 1) * width, height);
                }
            }
            if (changed && _scroller.isFinished()) {
                // Keeps the focus page in view across size changes (and the first layout).
                scrollTo(_focusIndex * width, 0);
            }
        }

        @Override
        public void computeScroll() {
            if (_scroller.computeScrollOffset()) {
                scrollTo(_scroller.getCurrX(), 0);
                postInvalidateOnAnimation();
                if (_scroller.isFinished() && getWidth() > 0) {
                    onSettled(Math.round((float) _scroller.getFinalX() / getWidth()));
                }
            }
        }
    }
}
