/*
 * Hosts HTML content for the viewer in a Cordova system web view, splitting touch input between
 * the page and a shared central gesture detector. The constructor pulls services from the
 * application graph, setContext must then supply the collection, content and flags, and initEngine
 * builds the client, JavaScript bridge and navigation contract that the rest of the class relies
 * on. loadContent starts a load, and onPageFinished sets _loadCompleted, which onTouchEvent
 * requires before it handles touches at all. For each touch, onTouchEvent keeps copies of the
 * latest down and up events and sends the event to routeEvent, to the page itself, or to the
 * central detector. routeEvent hands the gesture over to the page when the host view, dragged by
 * the central detector, crosses back over its start position while the page can still scroll
 * horizontally. Every down event resets the shared gesture state.
 */
package pridanix.mirum.webview;

import pridanix.mirum.MainApplication;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.gesture.DpsGestureDetector;
import pridanix.mirum.collectionview.gesture.HasOnDoubleTapListener;
import pridanix.mirum.collectionview.gesture.HasOnGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;
import pridanix.mirum.collectionview.gesture.VisibilityOverrider;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.web.WebViewUtils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebView;

/**
 * Wrapper for an underlying Android Webview used to render HTML content into the Viewer.
 * <p/>
 * This class contains specific functionality for the Android Webview used in our viewer.
 */
@SuppressWarnings("deprecation")
public class DpsSystemWebView extends SystemWebView implements
        HasOnDoubleTapListener, HasOnGestureListener,
        VisibilityOverrider {

    /**
     * These stay null until the constructor's injection call, so the superclass constructor must
     * not rely on them.
     */
    @Inject protected SignalFactory _signalFactory;
    @Inject protected DpsGestureDetector _centralGestureDetector;
    @Inject protected BackgroundExecutor _backgroundExecutor;
    @Inject protected NetworkUtils _networkUtils;
    @Inject protected ThreadUtils _threadUtils;
    @Inject protected WebViewUtils _webViewUtils;

    /**
     * Set in initEngine; onTouchEvent and isViewerNavigationEnabled use it, so both must wait
     * until initEngine has run.
     */
    private IHtmlContract _contract = null;

    protected DpsSystemWebViewClient _webViewClient = null;

    protected CollectionContext _context;
    protected DpsAbstractWebView _dpsAbstractWebView;
    private String _id;
    protected ContentElement _contentElement;
    protected IContentLifecycle _lifecycleDelegate;
    private DpsSystemWebViewEngine _engine;
    protected boolean _isMigrated;
    protected boolean _scaleContentToFit;
    protected boolean _useTransparentBackground;
    protected boolean _userInteractionEnabled;

    protected Uri _uri = null;
    /**
     * Stays false until onPageFinished; until then onTouchEvent drops every touch.
     */
    protected boolean _loadCompleted = false;
    protected boolean _hasSentDownToWebView = false;

    /**
     * Which side owns the current gesture; each down event resets it to UNKNOWN, and routeEvent
     * only feeds the central detector while it is CENTRAL.
     */
    protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
    /**
     * Both hold copies made by MotionEvent.obtain that this view owns; when one is replaced,
     * resetDownEvent or resetGestureState recycles the old copy.
     */
    private MotionEvent _latestDownEvent = null;
    private MotionEvent _latestUpEvent = null;

    private float _latestX;
    private float _latestY;

    /**
     * Guards the viewer config and file-URL setting in initViews so they are applied only once.
     */
    private boolean _hasInitializedViews = false;
    private DpsWebViewContext _dpsWebViewContext;

    /**
     * Represents the latest motion state for this view.
     */
    private final GestureMotionState _gestureMotionState = new GestureMotionState();
    /**
     * Scratch buffer that getLocationOnScreen fills in routeEvent and GestureMotionState.reset,
     * reused so move events allocate nothing.
     */
    private final int[] _viewLocation = new int[2];

    /**
     * Set by cancelCurrentGestureForWebView and cleared on the next down; while it is true,
     * onTouchEvent sends events to the central detector instead of the page.
     */
    protected boolean _webViewNavigationCancelled = false;
    /**
     * Makes sure the stored down event is replayed to the central detector only once after a
     * cancel.
     */
    private boolean _hasSentDownToCentral = false;

    /**
     * Told of the vertical scroll direction when a page-owned gesture ends with an up event.
     */
    private ArrayList<DpsAbstractWebView.ScrollListener> _scrollListeners =
            new ArrayList<DpsAbstractWebView.ScrollListener>();

    /**
     * @param context The Activity's context.
     */
    public DpsSystemWebView(Context context) {
        super(context, null);
        DpsLog.d(DpsLogCategory.PERFORMANCE, "DpsSystemWebView Init");

        // Dependency injection
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Initialize with the context object passed as parameter.
     *
     * @param webViewContext Context to initialize with.
     */
    void setContext(DpsWebViewContext webViewContext) {
        _dpsWebViewContext = webViewContext;
        _dpsAbstractWebView = webViewContext.getDpsAbstractWebView();
        _context = webViewContext.getCollectionContext();
        _contentElement = webViewContext.getContentElement();
        _id = webViewContext.getId();
        _isMigrated = webViewContext.getIsMigrated();
        _lifecycleDelegate = webViewContext.getContentLifecycle();
        _scaleContentToFit = webViewContext.getScaleContentToFit();
        _useTransparentBackground = webViewContext.getUseTransparentBackground();
        _userInteractionEnabled = webViewContext.getUserInteractionEnabled();
    }

    public void initEngine(DpsSystemWebViewEngine engine) {
        _engine = engine;
        // Depends on _contentElement and _context, so setContext must be called before initEngine.
        _webViewClient = new DpsSystemWebViewClient(engine, _contentElement, _context, false);

        // Initializing views requires the engine to be set for the web view client.
        initViews(_id);

        // The migrated flag from setContext decides which contract answers
        // isViewerNavigationEnabled for touch routing.
        if (_isMigrated) {
            _contract = new MigratedHtmlContract(this);
        } else {
            _contract = new JupiterHtmlContract(this, _context);
        }
    }

    public DpsWebViewContext getWebViewContext() {
        return _dpsWebViewContext;
    }

    /**
     * @return the owning web view's actingVisible() if it is a VisibilityOverrider; else false.
     */
    @Override
    public boolean actingVisible() {
        // Delegates only when the owner implements the interface; otherwise the view reports that
        // it is not acting visible.
        if (_dpsAbstractWebView instanceof VisibilityOverrider) {
            return _dpsAbstractWebView.actingVisible();
        } else {
            return false;
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        if (_dpsAbstractWebView instanceof HasOnGestureListener) {
            return _dpsAbstractWebView.getOnGestureListener();
        } else {
            return null;
        }
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        if (_dpsAbstractWebView instanceof HasOnDoubleTapListener) {
            return _dpsAbstractWebView.getOnDoubleTapListener();
        } else {
            return null;
        }
    }

    /**
     * Called whenever the web view would like to start an input connection. While in view and
     * the keyboard is accepting text, the layer type is toggled from software to hardware.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The layer is reset only while the content is in view and the input method is accepting
        // text; otherwise the superclass connection is returned unchanged.
        if (IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState()) {
            InputMethodManager imm = (InputMethodManager) getContext().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isAcceptingText()) {
                DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview" +
                        " with URI: %s.", _uri);

                // Reset layer type
                setLayerType(LAYER_TYPE_SOFTWARE, null);
                // Switching to software and then to hardware rebuilds the layer, and it ends up
                // hardware no matter what it was before.
                setLayerType(LAYER_TYPE_HARDWARE, null);
            }
        }

        return super.onCreateInputConnection(outAttrs);
    }

    @Override
    public void scrollBy(int x, int y) {
        // Scrolling is ignored while the central detector reports a pinch scale, so the page does
        // not move during a zoom gesture.
        if (!_centralGestureDetector.isScaling()) {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        if (!_centralGestureDetector.isScaling()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        // Do nothing if the owning web view tells us not to use the event.
        if (!_dpsAbstractWebView.rejectOnTouchEvent(event)) {
            // Touches are ignored until the page has finished loading and user interaction is
            // enabled; the method then returns false.
            if (_userInteractionEnabled && _loadCompleted) {
                int action = event.getActionMasked();

                // Reject any down touch events when DPS is already handling another pointer or event
                if (!_centralGestureDetector.isDpsHandlingPointer() || action != MotionEvent.ACTION_DOWN) {

                    // Screen position of this view; a left edge at x 0 means the view is not
                    // shifted horizontally.
                    int[] loc = new int[2];
                    getLocationOnScreen(loc);

                    // A second finger while the view sits at x 0 gives the rest of the gesture to
                    // the page, for example for pinch zoom.
                    if (action == MotionEvent.ACTION_POINTER_DOWN && loc[0] == 0) {
                        // This is a second finger down action, so set the gesture target
                        // to WEBVIEW so we send all succeeding events to the webview.
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }

                    // A down event claims the shared pointer flag so other views reject their own
                    // down events, and it clears the gesture state; up and cancel release the
                    // flag.
                    if (action == MotionEvent.ACTION_DOWN) {
                        _centralGestureDetector.setDpsHandlingPointer(true);
                        resetGestureState(event, loc);
                    } else if (action == MotionEvent.ACTION_UP) {
                        _centralGestureDetector.setDpsHandlingPointer(false);
                        // A copy is kept because the framework may reuse the event object once
                        // this method returns.
                        setLatestUpEvent(MotionEvent.obtain(event));

                        // Fire onScrollEnd event for webview html scrolling.
                        if (_gestureTarget == GestureTarget.WEBVIEW &&
                                _gestureMotionState.yDirection != DpsAbstractWebView.Direction.NONE) {
                            // yDirection is only updated in routeEvent's non-CENTRAL branch, so
                            // these listeners fire only after the page itself scrolled vertically.
                            for (DpsAbstractWebView.ScrollListener scrollListener : _scrollListeners) {
                                scrollListener.onScrollEnd(_gestureMotionState.yDirection);
                            }
                        }
                    } else if (action == MotionEvent.ACTION_CANCEL) {
                        _centralGestureDetector.setDpsHandlingPointer(false);
                    }

                    // Screen coordinates of the latest event, read back through getLatestX and
                    // getLatestY.
                    _latestX = event.getRawX();
                    _latestY = event.getRawY();

                    DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT" +
                                    "=%s", action, event.getRawX(), event.getRawY()
                            , _gestureTarget);

                    // Three routes: with viewer navigation on and no cancel, routeEvent decides;
                    // with navigation off, the page handles events itself; after a cancel, the
                    // central detector takes over.
                    if (_contract.isViewerNavigationEnabled() && !_webViewNavigationCancelled) {
                        DpsLog.d(DpsLogCategory.WEBVIEW,
                                "Found navigation enabled && web view nav has not been relinquished.");

                        routeEvent(event);
                        handled = true;
                    } else if (!_webViewNavigationCancelled) {
                        // web view is handling events itself, so hand over to super
                        DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav NOT canceled, so sending to web view");
                        handled = super.onTouchEvent(event);
                    } else {
                        // web view cancelled its navigation, so we need to handle it
                        DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav canceled, so sending to central");
                        // The central detector never saw the original down event, so it is
                        // replayed once before the current event to give the detector a full
                        // gesture.
                        if (!_hasSentDownToCentral) {
                            _hasSentDownToCentral = true;
                            sendToCentral(_latestDownEvent);
                        }

                        sendToCentral(event);
                        handled = true;
                    }
                }
            } else {
                DpsLog.d(DpsLogCategory.WEBVIEW,
                        "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s",
                        _userInteractionEnabled, _loadCompleted);
            }
        }
        return handled;
    }

    /**
     * Forwards scroll changes to the owning DpsAbstractWebView.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        _dpsAbstractWebView.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Always false, so the web view never navigates backwards.
     */
    @Override
    public boolean canGoBack() {
        return false;
    }

    public MotionEvent retrieveLatestDownEventForConsumption() {
        MotionEvent retVal = getLatestDownEvent();
        setLatestDownEvent(null);
        return retVal;
    }

    /**
     * Retrieves the latestUpEvent and clears it.
     *
     * @return null if no longer available; else the latestUpEvent.
     */
    public MotionEvent retrieveLatestUpEventForConsumption() {
        // Disable up retrieval interpretation when the following conditions hold true:
        // 1. The SDK level is < 21.
        // 2. The current activity is a CollectionActivity
        // 3. The CollectionActivity reports an active support action mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // This block only returns null and leaves the stored up event in place, so a later
            // call can still retrieve it.
            Activity activity = _context.getActivity();
            if (activity instanceof CollectionActivity) {
                CollectionActivity collectionActivity = (CollectionActivity) activity;
                if (collectionActivity.isSupportActionModeActive()) {
                    return null;
                }
            }
        }
        // Clearing the field hands the event to the caller, and this view will no longer recycle
        // it on the next down.
        MotionEvent retVal = getLatestUpEvent();
        setLatestUpEvent(null);
        return retVal;
    }

    public float getLatestX() {
        return _latestX;
    }

    public float getLatestY() {
        return _latestY;
    }

    /**
     * Passes the event straight to the page, skipping the routing in this class's onTouchEvent.
     */
    public void consumeTouchEvent(MotionEvent event) {
        if (event != null) {
            super.onTouchEvent(event);
        } else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    /**
     * True once the page is scrolled right of its left edge; isOffsetY works the same way for the
     * top edge.
     */
    public boolean isOffsetX() {
        return getScrollX() > 0;
    }

    public boolean isOffsetY() {
        return getScrollY() > 0;
    }

    public DpsSystemWebViewClient getWebViewClient() {
        return _webViewClient;
    }

    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    public void setGestureTarget(GestureTarget newGestureTarget) {
        _gestureTarget = newGestureTarget;
    }

    public boolean loadContent(String url) {
        _uri = Uri.parse(url);
        // Saved so the layer type can be restored after loadUrl when software rendering was not
        // forced for transparency.
        int priorLayerType = getLayerType();
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView loadContent: %s",
                DpsLog.getName(_contentElement));
        getSettings().setSupportZoom(true);
        getSettings().setBuiltInZoomControls(true);
        getSettings().setDisplayZoomControls(false);

        if (_scaleContentToFit) {
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setUseWideViewPort(true);
        }

        if (_useTransparentBackground) {
            // The background is fully transparent, and it stays on a software layer because the
            // prior layer type is not restored in this case.
            setBackgroundColor(0x00000000);

            // Force software rendering to achieve transparency.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);

        super.loadUrl(url);

        // Always returns true, whether or not the load later succeeds.
        if (!_useTransparentBackground) {
            setLayerType(priorLayerType, null);
        }

        return true;
    }

    public void unloadContent() {
        // Replaces the content with a blank page; _loadCompleted is not cleared here.
        loadUrl("about:blank");
    }

    public void onPageFinished() {
        // From here on onTouchEvent accepts touches, and the owner is then told that the page
        // finished loading.
        _loadCompleted = true;
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Load Complete: %s",
                DpsLog.getName(_contentElement));

        _dpsAbstractWebView.onPageFinished();
    }

    public void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        if (scrollListener != null) {
            _scrollListeners.add(scrollListener);
        }
    }

    public void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        if (scrollListener != null) {
            _scrollListeners.remove(scrollListener);
        }
    }

    void initViews(String id) {
        // The JavaScript interface and both clients below are installed again on every call, but
        // the viewer config runs only on the first.
        if (!_hasInitializedViews) {
            _hasInitializedViews = true;
            _webViewUtils.applyViewerConfig(this);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
        // Lets page scripts reach the viewer under this name, with gesture events passed through
        // JavascriptEventToViewerGesture for this view.
        addJavascriptInterface(
                new DpsWebViewJavascriptInterface(_context, _contentElement,
                        new JavascriptEventToViewerGesture(this), id),
                "_adobedps_native_overlay"
        );

        setWebViewClient(_webViewClient);
        setWebChromeClient(new DpsSystemWebChromeClient(_engine));
    }

    public boolean isViewerNavigationEnabled() {
        return _contract.isViewerNavigationEnabled();
    }

    public void cancelCurrentGestureForWebView() {
        // From now on onTouchEvent sends events to the central detector until the next down event
        // clears this flag.
        _webViewNavigationCancelled = true;

        // Notify web view that the previous received events should be considered canceled.
        MotionEvent e = MotionEvent.obtain(_latestDownEvent);
        // A copy of the stored down event turned into a cancel tells the page to drop the gesture
        // it has seen so far; the stored down event stays intact for replay.
        e.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(e);
    }

    public MotionEvent getLatestDownEvent() {
        return _latestDownEvent;
    }

    public void setLatestDownEvent(MotionEvent event) {
        _latestDownEvent = event;
    }

    public MotionEvent getLatestUpEvent() {
        return _latestUpEvent;
    }

    public void setLatestUpEvent(MotionEvent event) {
        _latestUpEvent = event;
    }

    private void routeEvent(MotionEvent event) {
        // While CENTRAL, horizontal movement of the view on screen decides whether the page takes
        // over; in any other state events go to the page and only the vertical direction is
        // tracked.
        if (_gestureTarget == GestureTarget.CENTRAL) {
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                getLocationOnScreen(_viewLocation);

                // The direction comes from the view's own screen position, which moves as the
                // central detector drags the container, not from the finger position.
                if (_viewLocation[0] < _gestureMotionState.prevXPos) {
                    _gestureMotionState.xDirection = DpsAbstractWebView.Direction.LEFT;
                } else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
                    _gestureMotionState.xDirection = DpsAbstractWebView.Direction.RIGHT;
                }

                // Example: the view starts at offset 0, is dragged right to 20, then moves left to
                // -5. The move is LEFT, 20 > 0 and -5 <= 0, so if willWebViewScroll finds more
                // content to the right, the page gets the gesture.
                if (_gestureMotionState.xDirection == DpsAbstractWebView.Direction.LEFT &&
                        _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos &&
                        _viewLocation[0] <= _gestureMotionState.offsetXPos &&
                        willWebViewScroll(_gestureMotionState)) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                } else if (_gestureMotionState.xDirection == DpsAbstractWebView.Direction.RIGHT &&
                        _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos &&
                        _viewLocation[0] >= _gestureMotionState.offsetXPos &&
                        willWebViewScroll(_gestureMotionState)) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                }

                // Stored on every move so the next move is compared with this one.
                _gestureMotionState.prevXPos = _viewLocation[0];
            }

            // While still targeting CENTRAL, events go to the central detector; up and cancel
            // events also reach the web view.
            if (_gestureTarget == GestureTarget.CENTRAL) {
                // Up and cancel also reach the page so it can end the gesture it saw start with
                // the down event.
                sendToCentral(event);

                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    super.onTouchEvent(event);
                }
            } else {
                super.onTouchEvent(event);
            }
        } else {
            // Equal Y values keep the previous direction, so a pause in the drag does not reset it
            // to NONE.
            if (event.getRawY() < _gestureMotionState.prevYPos) {
                _gestureMotionState.yDirection = DpsAbstractWebView.Direction.UP;
            } else if (event.getRawY() > _gestureMotionState.prevYPos) {
                _gestureMotionState.yDirection = DpsAbstractWebView.Direction.DOWN;
            }

            _gestureMotionState.prevYPos = event.getRawY();

            super.onTouchEvent(event);
        }
    }

    private void sendToCentral(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // The central detector gets screen coordinates, then the view-local ones are restored so
        // the same event can still be passed to the page afterwards.
        event.setLocation(event.getRawX(), event.getRawY());
        _centralGestureDetector.onTouchEvent(event);
        event.setLocation(x, y);
    }

    /**
     * The previous up copy is recycled and a new down copy replaces the old one, so at most one of
     * each stays alive between gestures.
     */
    private void resetGestureState(MotionEvent event, int[] loc) {
        MotionEvent latestUpEvent = getLatestUpEvent();
        setLatestUpEvent(null);

        if (latestUpEvent != null) {
            latestUpEvent.recycle();
        }
        resetDownEvent(event);
        _hasSentDownToWebView = false;
        // Every new gesture starts with no target, no cancel and nothing sent to the central
        // detector.
        setGestureTarget(GestureTarget.UNKNOWN);
        _webViewNavigationCancelled = false;
        _hasSentDownToCentral = false;

        _gestureMotionState.reset(event);
    }

    /**
     * Example: content range 2500, width 1000, scrollX 1500 gives 1500 + 1000 == 2500, so a LEFT
     * move returns false because the page is already at its right end. A RIGHT move returns false
     * only at scrollX 0.
     */
    private boolean willWebViewScroll(GestureMotionState gestureMotionState) {
        boolean retVal = false;
        int webContentWidth = computeHorizontalScrollRange();
        int webViewWidth = getWidth();
        int webViewScrollXPos = getScrollX();

        if (gestureMotionState.xDirection == DpsAbstractWebView.Direction.LEFT) {
            // The comparison is an exact equality, so any scroll position that does not exactly
            // reach the content end counts as able to scroll.
            if (webViewScrollXPos + webViewWidth != webContentWidth) {
                retVal = true;
            }
        } else if (gestureMotionState.xDirection == DpsAbstractWebView.Direction.RIGHT) {
            if (webViewScrollXPos != 0) {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Takes its own copy of the event before recycling the earlier copy.
     */
    private void resetDownEvent(MotionEvent event) {
        MotionEvent retVal = getLatestDownEvent();
        setLatestDownEvent(MotionEvent.obtain(event));

        if (retVal != null) {
            retVal.recycle();
        }
    }

    //// NESTED TYPES ////
    private class GestureMotionState {
        /**
         * The X fields hold the view's on-screen left edge and the Y fields hold the finger's raw
         * Y; offsets are taken at the down event and prev values at the latest move.
         */
        public int offsetXPos = 0;
        public int prevXPos = 0;
        public float offsetYPos = 0;
        public float prevYPos = 0;
        public DpsAbstractWebView.Direction yDirection = DpsAbstractWebView.Direction.NONE;
        public DpsAbstractWebView.Direction xDirection = DpsAbstractWebView.Direction.NONE;

        public void reset(MotionEvent event) {
            // Being an inner class, this writes through the outer view's shared
            // _gestureMotionState, which is this same object, so both directions start at NONE for
            // the new gesture.
            getLocationOnScreen(_viewLocation);
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];
            _gestureMotionState.offsetYPos = event.getRawY();
            _gestureMotionState.prevYPos = event.getRawY();
            xDirection = DpsAbstractWebView.Direction.NONE;
            yDirection = DpsAbstractWebView.Direction.NONE;
        }
    }
}
