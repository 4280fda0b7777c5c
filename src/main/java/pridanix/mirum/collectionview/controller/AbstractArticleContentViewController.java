/*
 * Base for controllers that show article content. It keeps a ready-to-display flag and tells
 * registered Boolean handlers when that flag actually changes. Subclasses call setReadyToDisplay
 * as their content loads or unloads. Callers subscribe through add and
 * removeReadyToDisplayHandler, and the abstract methods form the view, window and lifecycle
 * contract that subclasses implement.
 */
package pridanix.mirum.collectionview.controller;

import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;

import android.view.View;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for article content view controllers; tracks whether the content is ready to display.
 */
public abstract class AbstractArticleContentViewController {

    private final SignalFactory.SignalImpl<Boolean> _readyToDisplaySignal;
    /**
     * Mirrors the handlers added to the signal, so each handler is added to the signal at most
     * once. Removal is forwarded only for handlers registered through this class.
     */
    private final Set<Signal.Handler<Boolean>> _readyToDisplayHandlers = new HashSet<>();
    private final AtomicBoolean _isReadyToDisplay = new AtomicBoolean(false);
    /**
     * Stays -1 until setMaxDimensions is first called.
     */
    private int _viewableElementIndex = -1;

    protected final CollectionContext _context;
    protected boolean _visibleToUser = false;
    protected boolean _isFragmentAdded = true;

    public AbstractArticleContentViewController(CollectionContext context, SignalFactory signalFactory) {
        _context = context;
        _readyToDisplaySignal = signalFactory.createSignal();
    }

    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        _viewableElementIndex = viewableElementIndex;
    }

    public void setFragmentAdded(boolean isFragmentAdded) {
        _isFragmentAdded = isFragmentAdded;
    }

    public void addReadyToDisplayHandler(Signal.Handler<Boolean> handler) {
        if (_readyToDisplayHandlers.add(handler)) {
            _readyToDisplaySignal.add(handler);
        }
    }

    public void removeReadyToDisplayHandler(Signal.Handler<Boolean> handler) {
        if (_readyToDisplayHandlers.remove(handler)) {
            _readyToDisplaySignal.remove(handler);
        }
    }

    public boolean isReadyToDisplay() {
        return _isReadyToDisplay.get();
    }

    protected void setReadyToDisplay(boolean isReady) {
        // The compare-and-set only succeeds when the flag holds the opposite value, so handlers
        // fire only on a real transition. Calling setReadyToDisplay(true) twice dispatches once.
        // When two threads race to set the same value, only one of them dispatches.
        if (_isReadyToDisplay.compareAndSet(!isReady, isReady)) {
            _readyToDisplaySignal.dispatch(isReady);
        }
    }

    abstract View getView();

    abstract void unloadController();

    abstract void updateWindowSize(WindowSize windowSize);

    abstract void setImmediateVisibility(boolean isVisibleToUser);

    abstract void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser);

    abstract void onLifecycleUpdateStarting();

    public abstract void setContentScaleToDefault();

    abstract boolean addMemoryEstimate(WindowLocation windowLocation);

    abstract void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState state);
}
