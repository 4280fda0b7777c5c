/*
 * Lets an object hand out a listener for ScaleGestureDetector pinch-scale gestures.
 */
package pridanix.mirum.collectionview.gesture;

import android.view.ScaleGestureDetector;

public interface HasOnScaleGestureListener {
	public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener();
}
