package pridanix.mirum.collectionview.gesture;

import android.content.Context;
import android.view.ScaleGestureDetector;

/**
 * Pinch detector fed by {@link DpsGestureDetector}. Quick scale (double tap and drag) is off,
 * because double taps are routed as taps by {@link DpsGestureListener}.
 */
public class DpsScaleGestureDetector extends ScaleGestureDetector {

    public DpsScaleGestureDetector(Context context, DpsGestureListener listener) {
        super(context, listener);
        setQuickScaleEnabled(false);
    }
}
