package pridanix.mirum.content.delegates;

import pridanix.mirum.collectionview.controller.WindowLocation;
import pridanix.mirum.content.IContent;
import pridanix.mirum.content.LoadPriority;
import pridanix.mirum.signal.Signal;

/**
 * Lifecycle of a piece of content: where it is relative to the viewport, whether it has focus, what
 * blocks it from being shown and how far its loading has come.
 */
public interface IContentLifecycle
{
    /**
     * Declaration order matters: LoadPriority ranks a later state lower.
     */
    enum LifecycleState
    {
        IN_VIEW,
        NEAR,
        FAR,
        OUTSIDE,
        EXIT_FAR
    }

    /**
     * How much of the content is loaded: nothing, a preview (e.g. a thumbnail), or all of it.
     */
    enum ReadyState
    {
        NONE,
        PARTIAL,
        FULL
    }

    LifecycleState getLifecycleState();

    void onInView();

    void onNear(int subPriority, WindowLocation location);

    void onFar(int subPriority, WindowLocation location);

    void onOutside();

    void onExitFar();

    void onFocus();

    void onUnfocus();

    boolean isFocused();

    /**
     * @return the priority to load the content with, from its content type, state and sub priority
     */
    LoadPriority getLoadPriority();

    ReadyState getReadyState();

    void setReadyState(ReadyState state);

    /**
     * The handler gets the content each time its ready state changes.
     */
    void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

    void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

    /**
     * Hides the content until every blocker is removed again.
     */
    void addVisibilityBlocker(Object blocker);

    /**
     * @return true if the content became visible because the last blocker was removed
     */
    boolean removeVisibilityBlocker(Object blocker);
}
