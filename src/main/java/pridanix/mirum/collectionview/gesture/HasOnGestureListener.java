/*
 * Lets an object hand out its OnGestureListener from this package.
 */
package pridanix.mirum.collectionview.gesture;

public interface HasOnGestureListener {
	public OnGestureListener getOnGestureListener();
}
