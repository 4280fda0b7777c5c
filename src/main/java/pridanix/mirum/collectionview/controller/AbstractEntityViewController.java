package pridanix.mirum.collectionview.controller;

import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.browseview.view.UpdatePill;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.paywall.PaywallView;
import pridanix.mirum.collectionview.view.EntityView;
import pridanix.mirum.collectionview.view.SplashScreenView;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.ContentElement;
import pridanix.mirum.model.DynamicSizedImageHref;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * Controller of one collection element shown in a collection fragment (an article or a browse
 * page). It owns the entity view and the overlays above its content: the splash screen while the
 * entity is updated or downloaded, the paywall when it is not entitled, and the update pill.
 */
public abstract class AbstractEntityViewController {

    @Inject
    AuthenticationModel _authenticationModel;

    protected final CollectionContext _context;
    protected final CollectionElement _collectionElement;
    protected final ContentElement<?> _contentElement;
    protected final ViewFactory _viewFactory;
    protected final BackgroundExecutor _backgroundExecutor;
    protected final ThreadUtils _threadUtils;
    protected final DeviceUtils _deviceUtils;
    protected final SignalFactory _signalFactory;

    protected Dimension _maxDimension = null;
    protected boolean _preventContentLoading;

    private int _viewableElementIndex;
    private boolean _visibleToUser = false;

    private SplashScreenView _splashScreenView = null;
    private PaywallView _paywallView = null;

    private final SignalFactory.SignalImpl<AbstractEntityViewController> _loadStateChangedSignal;

    AbstractEntityViewController(CollectionContext context, CollectionElement collectionElement, ContentElement<?> contentElement,
                                 int distanceFromFocusElement, int viewableElementIndex, boolean preventContentLoading,
                                 ViewFactory viewFactory, BackgroundExecutor backgroundExecutor, ThreadUtils threadUtils,
                                 DeviceUtils deviceUtils, SignalFactory signalFactory) {
        _context = context;
        _collectionElement = collectionElement;
        _contentElement = contentElement;
        _viewableElementIndex = viewableElementIndex;
        _visibleToUser = distanceFromFocusElement == 0;
        _preventContentLoading = preventContentLoading;
        _viewFactory = viewFactory;
        _backgroundExecutor = backgroundExecutor;
        _threadUtils = threadUtils;
        _deviceUtils = deviceUtils;
        _signalFactory = signalFactory;
        _loadStateChangedSignal = signalFactory.createSignal();
    }

    public abstract EntityView getView();

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public int getViewableElementIndex() {
        return _viewableElementIndex;
    }

    void setViewableElementIndex(int viewableElementIndex) {
        _viewableElementIndex = viewableElementIndex;
    }

    public boolean isVisibleToUser() {
        return _visibleToUser;
    }

    /**
     * The largest size the content may take, and how many elements are visible side by side.
     */
    public void setMaxDimensions(Dimension maxDimension, int maxNumberOfVisibleColumns) {
        _maxDimension = maxDimension;
    }

    void setDistanceFromFocusCollectionElement(int collectionElementsFromFocus, boolean isVisible) {
        _visibleToUser = isVisible;
    }

    void setImmediateVisibility(boolean visibility) {
        _visibleToUser = visibility;
    }

    void setPreventContentLoading(boolean preventContentLoading) {
        _preventContentLoading = preventContentLoading;
    }

    /**
     * Whether the fragment of this element is in the activity (false while it sits in the back
     * stack). Content controllers react to it; the overlays do not.
     */
    public void setFragmentAdded(boolean fragmentAdded) {
        DpsLog.v(DpsLogCategory.VIEW_CONTROLLER, "%s fragment added: %b", DpsLog.getName(_contentElement), fragmentAdded);
    }

    /**
     * Tells an element how far it sits from the focus within its neighbours (negative before the
     * focus), so paged content can open at the matching end.
     */
    void updateFlattenedArticlePosition(int horizontalDistanceFromFocusElementInFlattenedElement) {
        DpsLog.v(DpsLogCategory.VIEW_CONTROLLER, "%s is %d from the focus", DpsLog.getName(_contentElement),
                horizontalDistanceFromFocusElementInFlattenedElement);
    }

    abstract void onLifecycleUpdateStarting();

    abstract void updateWindowSize(WindowSize windowSize);

    abstract boolean addMemoryEstimate(WindowLocation location);

    abstract void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state);

    abstract boolean hasFinishedDownloading();

    abstract boolean hasFinishedLoading();

    public abstract void setArticleScaleToDefault();

    /**
     * Releases the overlays. Subclasses release their content and call this.
     */
    public void unloadController() {
        if (_paywallView != null) {
            _paywallView.onDestroy();
            getView().removeOverlay(_paywallView);
            _paywallView = null;
        }
        if (_splashScreenView != null) {
            _splashScreenView.hide(SplashScreenView.AnimationType.IMMEDIATE, null);
            getView().removeOverlay(_splashScreenView);
            _splashScreenView = null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Loading notifications
    // ---------------------------------------------------------------------------------------

    /**
     * Dispatched when the content finished downloading and when it is displayed.
     */
    public Signal<AbstractEntityViewController> getLoadStateChangedSignal() {
        return _loadStateChangedSignal;
    }

    protected void onFinishedLoading() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "%s displayed", DpsLog.getName(_contentElement));
        _loadStateChangedSignal.dispatch(this);
    }

    protected void onFinishedDownloading() {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "%s downloaded", DpsLog.getName(_contentElement));
        _loadStateChangedSignal.dispatch(this);
    }

    // ---------------------------------------------------------------------------------------
    // Splash screen
    // ---------------------------------------------------------------------------------------

    protected abstract String getSplashScreenTitle();

    protected abstract String getAuthor();

    protected abstract DynamicSizedImageHref getThumbnailUrl();

    protected String getPaywallTitle() {
        return _contentElement.getTitle();
    }

    protected SplashScreenView getSplashScreenView() {
        return _splashScreenView;
    }

    /**
     * Covers the content with the splash screen, with or without the progress wheel.
     */
    protected void showSplashScreen(boolean showProgress) {
        if (_splashScreenView == null) {
            _splashScreenView = _viewFactory.createSplashScreenView(_context.getActivity(), getView());
            _splashScreenView.setTitle(getSplashScreenTitle());
            _splashScreenView.setAuthor(getAuthor());
            _splashScreenView.setThumbnail(_contentElement, getThumbnailUrl());
            getView().addOverlay(_splashScreenView);
        }
        _splashScreenView.show();
        _splashScreenView.setProgressVisible(showProgress);
        if (_paywallView != null) {
            getView().addOverlay(_paywallView);
        }
    }

    protected void hideSplashScreen(SplashScreenView.AnimationType animationType) {
        final SplashScreenView splash = _splashScreenView;
        if (splash != null) {
            _splashScreenView = null;
            splash.hide(animationType, new Runnable() {
                @Override
                public void run() {
                    getView().removeOverlay(splash);
                }
            });
        }
    }

    // ---------------------------------------------------------------------------------------
    // Paywall
    // ---------------------------------------------------------------------------------------

    /**
     * Puts the paywall over this entity. The content stays unloaded underneath; the caller
     * decides that the entity is not entitled.
     */
    protected void showPaywall() {
        hideSplashScreen(SplashScreenView.AnimationType.IMMEDIATE);
        if (_paywallView == null) {
            _paywallView = _viewFactory.createPaywallView(_context.getActivity(), getView(),
                    _context.getCollection(), _contentElement);
            _paywallView.setTitle(getPaywallTitle());
            _paywallView.setCustomGesturesEnabled(true);
            getView().addOverlay(_paywallView);
            _collectionElement.setPaywallShown(true);
            DpsLog.d(DpsLogCategory.PAYWALL, "Paywall shown for %s", DpsLog.getName(_contentElement));
        }
        _paywallView.updateAuthenticationState();
    }

    protected void hidePaywall() {
        if (_paywallView != null) {
            _paywallView.onDestroy();
            getView().removeOverlay(_paywallView);
            _paywallView = null;
            _collectionElement.setPaywallShown(false);
        }
    }

    protected boolean isPaywallShown() {
        return _paywallView != null;
    }

    // ---------------------------------------------------------------------------------------
    // Update pill
    // ---------------------------------------------------------------------------------------

    /**
     * The user asked for the newer version of this entity: it replaces the current one.
     */
    public void onUpdatePillTapped(final UpdatePill updatePill) {
        getView().removeOverlay(updatePill);
        _backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                _collectionElement.getUnversionedReference().update(true);
            }
        });
    }
}
