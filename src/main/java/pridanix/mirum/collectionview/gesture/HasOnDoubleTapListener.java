/*
 * Lets an object hand out a double-tap listener for gesture detection.
 */
package pridanix.mirum.collectionview.gesture;

import android.view.GestureDetector;

public interface HasOnDoubleTapListener {
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
