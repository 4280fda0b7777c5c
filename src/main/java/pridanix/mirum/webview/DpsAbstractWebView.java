package pridanix.mirum.webview;

import pridanix.mirum.MainApplication;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.gesture.HasOnDoubleTapListener;
import pridanix.mirum.collectionview.gesture.HasOnGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;
import pridanix.mirum.collectionview.gesture.VisibilityOverrider;
import pridanix.mirum.content.IContent;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.content.delegates.IHtmlLifecycle;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.UriUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * Abstract base class of all web technology rendered content within the application.
 */
public abstract class DpsAbstractWebView implements HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider,
                                                    IContent
{

    /** Direction to inform client of scrolling position */
    public static enum Direction
    {
        NONE, LEFT, RIGHT, UP, DOWN;
    }

    /** Scroll Listener implemented by the client for direction feedback */
    public static interface ScrollListener
    {
        public void onScrollEnd(Direction direction);
    }

    @Inject
    protected ThreadUtils _threadUtils;
    @Inject
    protected BackgroundExecutor _backgroundExecutor;
    @Inject
    protected NetworkUtils _networkUtils;
    @Inject
    protected DpsCordovaWebViewFactory _dpsCordovaWebViewFactory;
    @Inject
    protected SignalFactory _signalFactory;

    /** Builtin WebView gesture handling */
    protected DpsWebViewGestureListener _localGestureListener = null;

    /**
     * The shared lifecycle delegate
     */
    protected IContentLifecycle _lifecycleDelegate = null;

    /** Scale content to fit the device size */
    protected boolean _scaleContentToFit = true;

    /** Set the HtmlBuilder to use a transparent background. */
    protected boolean _useTransparentBackground = false;

    /** If true, 'touch' events will be handled by the web client */
    protected boolean _userInteractionEnabled = true;

    /** The entire URI string that will be fetched and rendered */
    protected Uri _uri = null;

    /** Anchor holder where client can later 'scroll' or offset to this position */
    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);

    /** Has the load or reload request been issued */
    protected boolean _hasLoadRequested = false;

    /** URI loading has completed */
    protected volatile boolean _hasLoadCompleted = false;

    /** Lifecycle method onAppear's can only be called once, change between calls */
    protected AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);

    /** Local copy of actual rendering system */
    protected DpsCordovaWebView _dpsCordovaWebView = null;

    /** Framework injected context */
    protected final CollectionContext _context;
    protected final CollectionElement _collectionElement;
    protected final ContentElement _contentElement;
    protected final String _id;
    protected final boolean _isMigrated;

    /**
     * Injection runs before anything else, so injected fields are set before
     * postConstructInitialize uses the factory.
     */
    public DpsAbstractWebView(CollectionContext context, CollectionElement collectionElement, ContentElement contentElement, String id,
                              boolean isMigrated)
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Initialized: %s", DpsLog.getName(contentElement));
        _context = context;
        _collectionElement = collectionElement;
        _contentElement = contentElement;
        _id = id;
        _isMigrated = isMigrated;
    }

    /**
     * Must be called after the constructor, once _lifecycleDelegate is set, because it is
     * dereferenced here. The three flags are copied by value into the context, so changing them
     * later has no effect on the web view.
     */
    protected void postConstructInitialize()
    {
        final DpsWebViewContext dpsWebViewContext = new DpsWebViewContext(this, _context,
                _contentElement, _id, _isMigrated, _lifecycleDelegate, _scaleContentToFit, _useTransparentBackground,
                _userInteractionEnabled);
        _dpsCordovaWebView = _dpsCordovaWebViewFactory.createDpsCordovaWebView(dpsWebViewContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        _dpsCordovaWebView.setLayoutParams(layoutParams);
        // Until this runs, both gesture getters return null.
        _localGestureListener = new DpsWebViewGestureListener(this);

        // Set up to release the WebView when the fragment is destroyed.
        _context.getFragment().getDestroyedSignal().add(_fragmentDestroyedHandler);

        // Always start out blocked from rendering until load content is enabled
        _lifecycleDelegate.addVisibilityBlocker(this);
    }

    /**
     * Borrowed reference to the builtin Gesture interface. The parent {@link CollectionView} simply adds this object
     * to the proper dispatch list (or Map) and sends events once registered.
     */
    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _localGestureListener;
    }

    /**
     * Borrowed reference to the builtin Double tap interface. The parent {@link CollectionView}
     * simply adds this object to the proper dispatch list (or Map) and sends events once registered.
     */
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _localGestureListener;
    }

    /**
     * Get the concrete {@link View} reference for the rendering system being used.
     *
     * @return The View for this WebView.
     */
    @Override
    public View getView()
    {
        // Returns null before postConstructInitialize and after releaseWebView.
        return (_dpsCordovaWebView != null) ? _dpsCordovaWebView.getView() : null;
    }

    /**
     * Passing of shared delegate method to be used when Migration occurs and label and links must persist.
     *
     * @return The lifecycle delegate for this WebView
     */
    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        boolean result = true;
        // Only hardware and software layers are applied. LAYER_TYPE_NONE, any other value, or a
        // missing web view returns false and changes nothing.
        if ((_dpsCordovaWebView != null) && ((layerType == View.LAYER_TYPE_HARDWARE) || (layerType == View.LAYER_TYPE_SOFTWARE)))
            _dpsCordovaWebView.getView().setLayerType(layerType, null);
        else
            result = false;

        return result;
    }

    /**
     * Represents the total number of bytes needed by this particular object.
     *
     * @param state
     *            The current {@link IContentLifecycle.LifecycleState} of the
     *            object. For example, a DataProvider that handles both
     *            Low-Resolution and High-Resolution data can estimate which
     *            memory profile to use.
     * @return Always 0.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
    {
        return 0;
    }

    /**
     * If true, this will prevent the content from being forced into the
     * DESTROYED state when off screen.
     *
     * @return Acting Visibility. True if content is visible or being used.
     */
    @Override
    public boolean actingVisible()
    {
        return true;
    }

    public int getVisibility()
    {
        // Reports INVISIBLE when there is no web view to ask.
        return (_dpsCordovaWebView != null) ? _dpsCordovaWebView.getView().getVisibility() : View.INVISIBLE;
    }

    public boolean isUserInteractionEnabled()
    {
        return _userInteractionEnabled;
    }

    /**
     * WebView Helper method
     *
     * @return Active {@link DpsSystemWebViewClient}
     * associated with this object
     */
    public DpsSystemWebViewClient getWebViewClient()
    {
        // Returns null once the web view is released. The dispatch methods below call this without
        // a check, so they require a live web view.
        return (_dpsCordovaWebView != null) ? _dpsCordovaWebView.getWebViewClient() : null;
    }

    /**
     * WebView Helper method forwarder.
     */
    public void dispatchOnAppear()
    {
        // The flag makes appear and disappear alternate. It starts true, so the first call
        // dispatches. A second appear without a disappear in between is ignored.
        if (_canDispatchOnAppear.compareAndSet(true, false))
        {
            getWebViewClient().dispatchOnAppear((DpsSystemWebView) _dpsCordovaWebView.getView());
        }
    }

    /**
     * WebView Helper method forwarder.
     */
    public void dispatchOnDisappear()
    {
        // Dispatches only after an appear was dispatched. A disappear on its own is ignored.
        if (_canDispatchOnAppear.compareAndSet(false, true))
        {
            getWebViewClient().dispatchOnDisappear((DpsSystemWebView) _dpsCordovaWebView.getView());
        }
    }

    /**
     * WebView Helper method forwarder.
     */
    public void loadUrl(String url)
    {
        if (_dpsCordovaWebView != null)
            _dpsCordovaWebView.loadUrl(url);
    }

    /**
     * Request the creation and preparation of HTML contents to be loaded into the WebView. The load
     * process will make a single request for URI fetch, and only attempt to load it once. A
     * subsequent request to reload content via {@link reloadContent} should occur to retry. This
     * method should be called when the lifecycle state allows the object to become visible and
     * rendered. Latter load requests can be made but content wont be loaded.
     *
     * @return True if the load has begun, False represents a noop operation.
     */
    public boolean loadContent()
    {
        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",
                Boolean.valueOf(_hasLoadRequested), _uri);

        boolean result;

        // With no web view, nothing loads and the visibility blocker stays in place.
        if (_dpsCordovaWebView == null)
        {
            result = false;
        }
        else
        {
            // Only the first call after construction, forceNextReload or unloadContent issues a
            // request.
            if (!_hasLoadRequested)
            {
                // If the URI is not resolvable, _hasLoadRequested stays false, so the next call
                // tries again.
                if (UriUtils.isResolvableUri(_uri, _networkUtils))
                {
                    final Uri.Builder builder = _uri.buildUpon();
                    // The anchor is consumed, so it applies to this load only. For example,
                    // "index.html" with anchor "sec2" becomes "index.html#sec2".
                    builder.encodedFragment(_namedAnchor.getAndSet(null));

                    final String uri = builder.build().toString();

                    DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", uri);

                    // Load the url from the web view to begin the loading process.
                    _hasLoadRequested = _dpsCordovaWebView.loadContent(uri);
                }

                // The fragment is registered once here at the point of making the actual load request.
                _context.getFragment().getPausedSignal().add(_fragmentPausedHandler);
                // Paired with the removals in unloadContent.
                _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
            }

            // Allow content to be rendered on-screen.
            makeVisible();

            // A repeat call after a successful request returns true without loading again.
            result = _hasLoadRequested;
        }

        return result;
    }

    /**
     * Used to reload the content of the web view. Resets the load state via {@link forceNextReload}
     * and then loads the content again.
     */
    public void reloadContent()
    {
        DpsLog.d(DpsLogCategory.WEBVIEW, "reloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",
                Boolean.valueOf(_hasLoadRequested), _uri);
        // The order matters: the state must be reset first, or loadContent would see a request
        // already made and do nothing.
        forceNextReload(); // prepare the next load to force a reload
        loadContent(); // reload the html content from source.
    }

    /**
     * Resets the load and ready state so that the next call to loadContent makes a new load request.
     */
    public void forceNextReload()
    {
        DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",
                Boolean.valueOf(_hasLoadRequested), _uri);
        _hasLoadRequested = false;
        _hasLoadCompleted = false;
        // Re-arms onAppear so the reloaded page gets a fresh appear/disappear pair.
        _canDispatchOnAppear.set(true);

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    public void unloadContent()
    {
        DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s",
                Boolean.valueOf(_hasLoadRequested), _uri);

        // The blocker is re-added only when a web view exists. The state below is reset in every
        // case.
        if (_dpsCordovaWebView != null)
        {
            // Reblock rendering or page load content
            _lifecycleDelegate.addVisibilityBlocker(this);

            // Request the underlying system to unload contents
            _dpsCordovaWebView.unloadContent();
        }

        _hasLoadRequested = false;
        _hasLoadCompleted = false;
        _canDispatchOnAppear.set(true);
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);

        // The fragment is unregistered at this point, requests no longer being made.
        _context.getFragment().getPausedSignal().remove(_fragmentPausedHandler);
        _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
    }

    /**
     * Tells the {@link DpsCordovaWebViewFactory} to release the WebView for reuse,
     * destroys it and clears the local reference.
     */
    public void releaseWebView() {
        // The reference is cleared after release and destroy, so a second call, such as from the
        // destroyed handler, does nothing.
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebViewFactory.releaseWebView(_dpsCordovaWebView);
            _dpsCordovaWebView.handleDestroy();
            _dpsCordovaWebView = null;
        }
    }

    /**
     * WebView Helper method forwarder.
     */
    public void addScrollListener(ScrollListener listener)
    {
        if (_dpsCordovaWebView != null)
            _dpsCordovaWebView.addScrollListener(listener);
    }

    /**
     * WebView Helper method forwarder.
     */
    public void removeScrollListener(ScrollListener listener)
    {
        if (_dpsCordovaWebView != null)
            _dpsCordovaWebView.removeScrollListener(listener);
    }

    /**
     * Informational for the completion of WebView data fetching.
     */
    public void onPageFinished()
    {
        // The ready state and the HTML hook run before _hasLoadCompleted is set, so a true result
        // from hasLoadCompleted means both are done. The field is volatile, so other threads see
        // it.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);

        if (_lifecycleDelegate instanceof IHtmlLifecycle)
        {
            ((IHtmlLifecycle) _lifecycleDelegate).onPageFinished();
        }

        _hasLoadCompleted = true;
    }

    public boolean hasLoadCompleted()
    {
        return _hasLoadCompleted;
    }

    /**
     * Forwards the scroll request to the rendering system.
     *
     * @param x
     *            x coordinate of the upper-left corner of the scroll area
     * @param y
     *            y coordinate of the upper-left corner of the scroll area
     */
    public void scrollTo(int x, int y)
    {
        if (_dpsCordovaWebView != null)
            _dpsCordovaWebView.getView().scrollTo(x, y);
    }

    /**
     * Called in response to an internal scroll in the WebView. Does nothing by default.
     *
     * @param curHoriz
     *            Current horizontal scroll origin.
     * @param curVertical
     *            Current vertical scroll origin.
     * @param oldHoriz
     *            Previous horizontal scroll origin.
     * @param oldVertical
     *            Previous vertical scroll origin.
     */
    public void onScrollChanged(int curHoriz, int curVertical, int oldHoriz, int oldVertical)
    {

    }

	public boolean rejectOnTouchEvent(MotionEvent event)
	{
		// By default no touch event is rejected.
		return false;
	}

    // Render control of Blocking state.
    void makeVisible()
    {
        // Removes the blocker added in postConstructInitialize or unloadContent. Content can
        // render only once it is gone.
        _lifecycleDelegate.removeVisibilityBlocker(this);
    }

    // Event handling
    private final Signal.Handler<Void> _fragmentResumedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            // During a configuration change the activity is being recreated, so pause and resume
            // are not forwarded and the web view keeps running.
            if (!_context.getActivity().isChangingConfigurations())
            {
                if (_dpsCordovaWebView != null)
                {
                    _dpsCordovaWebView.onResume();
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void data)
        {
            // Same configuration-change rule as the resumed handler.
            if (!_context.getActivity().isChangingConfigurations())
            {
                if (_dpsCordovaWebView != null)
                {
                    _dpsCordovaWebView.onPause();
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentDestroyedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // Registered in postConstructInitialize, so the web view goes back to the factory when
            // the fragment is destroyed.
            releaseWebView();
        }
    };

}
