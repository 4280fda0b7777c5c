/*
 * Lets an object report whether it is acting as visible.
 */
package pridanix.mirum.collectionview.gesture;

public interface VisibilityOverrider {
	boolean actingVisible();
}
