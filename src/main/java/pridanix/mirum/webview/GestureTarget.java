/*
 * Names which handler owns the current touch gesture, or UNKNOWN.
 */
package pridanix.mirum.webview;

public enum GestureTarget {
    WEBVIEW,
    CENTRAL,
    UNKNOWN
}
