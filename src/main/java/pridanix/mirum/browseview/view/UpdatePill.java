/*
 * Provides a tappable frame that forwards taps to an entity view controller. Plain clicks go
 * through the click listener added in the constructor, while the custom gesture listener turns a
 * single tap into performClick. Both paths end at onUpdatePillTapped, and taps made before
 * setViewController are dropped.
 */
package pridanix.mirum.browseview.view;

import pridanix.mirum.MainApplication;
import pridanix.mirum.collectionview.controller.AbstractEntityViewController;
import pridanix.mirum.collectionview.gesture.HasOnGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import javax.inject.Inject;

public class UpdatePill extends FrameLayout implements HasOnGestureListener {

    @Inject
    BackgroundExecutor  _executor;

    private AbstractEntityViewController _viewController;

    private OnGestureListener   _gestureListener;

    public UpdatePill(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Fills _executor from the application graph before any listener is set up.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        addOnClickListener();
        // Returning true from each callback marks these events as handled by this pill.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Sends the tap through the standard click path, which runs the listener set by
                // addOnClickListener.
                performClick();
                return true;
            }

            @Override
            public boolean onUp(MotionEvent ev) {
                return true;
            }
        };
    }

    public void setViewController(AbstractEntityViewController viewController) {
        _viewController = viewController;
    }

    private void addOnClickListener() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(_viewController != null) {
                    _viewController.onUpdatePillTapped(UpdatePill.this);
                }
            }
        });
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }
}
