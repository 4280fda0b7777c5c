package pridanix.mirum.webview;

public interface IHtmlContract {
    /**
     * Used for informing the web view of the current state of the viewer, and whether or not it should receive certain messages.
     *
     * @return a {@code boolean} indicating whether the viewer is in a state that is good for receiving certain browser messages.
     */
    boolean isViewerNavigationEnabled();
}
