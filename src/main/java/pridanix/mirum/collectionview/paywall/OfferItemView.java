package pridanix.mirum.collectionview.paywall;

import pridanix.mirum.MainApplication;
import pridanix.mirum.collectionview.gesture.HasOnGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.Offer;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.utils.DpsActivity;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class OfferItemView extends LinearLayout implements HasOnGestureListener {

    private Offer _offer = null;
    private ContentElement _element = null;
    // Track how the view is being used so we can allow nested scrolling of the offer lists.
    private boolean _customGesturesEnabled = true;
    private BackgroundExecutor _executor = null;

    public OfferItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                final Activity activity = MainApplication.getCurrentActivity();

                // A tap before init, or while the current activity is not a DpsActivity, only logs
                // an error and purchases nothing.
                if (_offer != null && _element != null && activity instanceof DpsActivity) {
                    // The purchase runs on the background executor, not the click thread.
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // _element and _offer are read when the runnable runs, so a rebind
                            // through init in between changes what is purchased.
                            _element.purchase(_offer.id, (DpsActivity) activity);
                        }
                    });
                } else {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Missing required data for purchase.");
                }
            }
        });
    }

    // Initialize the OffersAdapter data. This view is recycled in the adapter so we need a
    // mechanism of initializing it rather than setting instance data in the constructor.
    public void init(ContentElement element, Offer offer, boolean customGesturesEnabled, BackgroundExecutor executor) {
        _element = element;
        _offer = offer;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // This is necessary so it gets triggered.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // A tap is routed to the click listener set in the constructor.
            return performClick();
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * Returning false leaves the touch unconsumed, so the enclosing gesture handling receives it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With custom gestures enabled, taps are handled by the gesture listener instead.
        return _customGesturesEnabled ? false : super.onTouchEvent(event);
    }
}
