package pridanix.mirum.webview;

public interface JavascriptEventHandler {
    void onJSEvent(String eventType, int x, int y, int rawX, int rawY, boolean consumed);

    /**
     * Method that checks whether or not the {@link pridanix.mirum.webview.DpsSystemWebView} can scroll in the desired direction.
     *
     * @param scrollX the current scroll offset in the X direction.
     * @param scrollY the current scroll offset in the Y direction.
     * @param x       the movement delta in the X direction.
     * @param y       the movement delta in the Y direction.
     *
     * @return a {@code boolean} indicating whether the view can scroll or not.
     */
    boolean canScroll(int scrollX, int scrollY, int x, int y);
}
