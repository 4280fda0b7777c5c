package pridanix.mirum.collectionview.view;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Root of the collection activity. The drawer only takes touches that start at the left edge
 * (within {@link #SWIPE_OPEN_THRESHOLD} pixels) or while it is open; every other touch stays
 * unconsumed so that it reaches the central gesture detector of the activity.
 */
public class CollectionDrawerLayout extends DrawerLayout {

    /**
     * Width in screen pixels of the left edge strip where a swipe opens the drawer (20dp).
     */
    public static final int SWIPE_OPEN_THRESHOLD = (int) (20 * Resources.getSystem().getDisplayMetrics().density);

    private boolean _drawerGesture = false;

    public CollectionDrawerLayout(Context context) {
        super(context);
    }

    public CollectionDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean isDrawerShown() {
        return isDrawerVisible(GravityCompat.START) || isDrawerOpen(GravityCompat.START);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            _drawerGesture = isDrawerShown() || ev.getRawX() < SWIPE_OPEN_THRESHOLD;
        }
        return _drawerGesture && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            _drawerGesture = isDrawerShown() || ev.getRawX() < SWIPE_OPEN_THRESHOLD;
        }
        return _drawerGesture && super.onTouchEvent(ev);
    }
}
