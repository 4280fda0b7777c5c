/*
 * Shows one HTML article inside a collection view. It resolves the article URI once, keeps one
 * fixed container view, and creates the HTML web view lazily on any lifecycle state other than
 * EXIT_FAR, which tears the web view down. Three signal handlers are added in the constructor:
 * fragment resume, collection element changes and named anchor changes. unloadController removes
 * them, and they are added back when the web view is created again, with _handlersRemoved tracking
 * which state they are in. Reaching distance 0 reports open and view analytics, leaving it
 * persists the element in the background, and vertical scroll ends are tracked.
 */
package pridanix.mirum.collectionview.controller;

import pridanix.mirum.MainApplication;
import pridanix.mirum.analytics.ArticleEvents;
import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.content.ContentFactory;
import pridanix.mirum.content.HtmlAssetView;
import pridanix.mirum.content.IContent;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.ChangeSignalMessage;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.webview.DpsAbstractWebView;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import javax.inject.Inject;

/**
 * View controller for HTML articles
 */
public class HtmlArticleContentViewController extends AbstractArticleContentViewController implements DpsAbstractWebView.ScrollListener {

    @Inject
    ArticleViewUtils _articleViewUtils;

    @Inject
    ContentFactory _contentFactory;
    /**
     * 0 means this controller is the focused article. Reaching 0 calls onFocus, both here and when
     * the fragment resumes.
     */
    protected int _distanceFromFocusArticle = Integer.MAX_VALUE;

    /**
     * Non-null only while the content is loaded. setContentLifecycle creates it and
     * unloadController clears it.
     */
    private HtmlAssetView _webView = null;

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final Uri _webViewUri;
    private final HtmlAssetViewContainer _webViewContainer;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;

    /**
     * Held in a field so the same instance can be removed in unloadController and added again
     * later.
     */
    private final Signal.Handler<Void> _fragmentResumedHandler;

    /**
     * Set once unloadController has removed the three handlers. It is checked before the web view
     * is recreated so the handlers are added back only once.
     */
    private boolean _handlersRemoved = false;

    public HtmlArticleContentViewController(CollectionContext context, CollectionElement collectionElement, int distanceFromFocusArticle, SignalFactory signalFactory, CollectionEvents collectionEvents, ArticleEvents articleEvents) {
        super(context, signalFactory);
        // Injection has to happen here, before _articleViewUtils is used to build the URI below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionElement = collectionElement;
        // Assumes the element's content is an Article; any other type fails this cast.
        _article = (Article) _collectionElement.getContentElement();
        _distanceFromFocusArticle = distanceFromFocusArticle;

        _webViewUri = _articleViewUtils.getHtmlArticleUri(_article);

        _webViewContainer = new HtmlAssetViewContainer(context.getActivity());

        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;

        _fragmentResumedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void o) {
                // Resuming the fragment while focused reports the open and view events again.
                if (_distanceFromFocusArticle == 0) onFocus();
            }
        };

        _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
        _collectionElement.getChangedSignal().add(_positionChangedHandler);

        _article.getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);

        // A controller created already in focus reports its analytics at once.
        if (_distanceFromFocusArticle == 0) onFocus();
    }

    @Override
    public View getView() {
        return _webViewContainer;
    }

    @Override
    public void setMaxDimensions(Dimension dimension, int targetScreen) {
        super.setMaxDimensions(dimension, targetScreen);

        // Jupiter HTML articles fill the parent. Any other article is scaled to fit inside the
        // given dimension while keeping its aspect ratio. For example, a 1024x768 maximum and a
        // 768x1024 article give ratios 1.333 and 0.75; the smaller one, 0.75, yields 576x768.
        if (_articleViewUtils.isJupiterHtmlArticle(_article)) {
            _webViewContainer.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // A null dimension leaves the current layout params unchanged.
            if (dimension != null) {
                Dimension articleDimensions = _article.getDimensions();

                float widthRatio = (float) dimension.width / articleDimensions.width;
                float heightRatio = (float) dimension.height / articleDimensions.height;

                float ratio = Math.min(widthRatio, heightRatio);

                ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                        (int) (articleDimensions.width * ratio),
                        (int) (articleDimensions.height * ratio));
                _webViewContainer.setLayoutParams(params);
            }
        }
    }

    @Override
    public void setImmediateVisibility(boolean becomingVisible) {
        // NOOP
    }

    @Override
    public void onLifecycleUpdateStarting() {
        // NOOP
    }

    @Override
    public boolean addMemoryEstimate(WindowLocation location) {
        // No estimate is computed here; the method always returns true.
        return true;
    }

    @Override
    public void updateWindowSize(WindowSize maxSize) {
        maxSize.consumeCenterLocation();
    }

    @Override
    public void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState lifecycleState) {


        // EXIT_FAR does a full unload, removing the web view and the handlers; every other state
        // first makes sure a web view exists.
        if (lifecycleState == IContentLifecycle.LifecycleState.EXIT_FAR) {
            unloadController();
        } else {
            // Lazily create the web view and add it to the container
            if (_webView == null) {
                // Handlers removed by an earlier unload are restored before the web view is
                // recreated.
                if (_handlersRemoved) {
                    _context.getFragment().getResumedSignal().add(_fragmentResumedHandler);
                    _collectionElement.getChangedSignal().add(_positionChangedHandler);
                    _article.getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);
                    _handlersRemoved = false;
                }
                _webView = _contentFactory.getContentForHtmlUri(_context, _collectionElement, _webViewUri, _article.isMigrated());

                _webView.getView().setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                _webView.addScrollListener(this);

                _webViewContainer.addView(_webView.getView());
                // The handler is registered first and then called directly, so a web view that is
                // already FULL becomes ready to display without waiting for a signal.
                _webView.getLifecycleDelegate().addReadyToDisplayHandler(_readyHandler);
                _readyHandler.onDispatch(_webView);
            }

            switch (lifecycleState) {
                case IN_VIEW:
                    _webView.getLifecycleDelegate().onInView();
                    break;
                case NEAR:
                    _webView.getLifecycleDelegate().onNear(0, location);
                    break;
                case FAR:
                    _webView.getLifecycleDelegate().onFar(0, location);
                    break;
                case OUTSIDE:
                    _webView.getLifecycleDelegate().onOutside();
                    break;
                // EXIT_FAR is handled above, so this throws only for a state that none of the four
                // cases covers.
                default:
                    throw new IllegalStateException("Unhandled lifecycle state: " + lifecycleState);
            }
        }

    }

    @Override
    public void setContentScaleToDefault() {
        // no-op for html asset content
    }

    @Override
    public void unloadController() {
        // Runs even when no web view is loaded.
        _collectionElement.backgroundPersist();

        if (_webView != null) {
            _webView.removeScrollListener(this);
            // The view is detached from the container before the lifecycle delegate receives
            // onExitFar.
            _webViewContainer.removeAllViews();
            _webView.getLifecycleDelegate().onExitFar();
            _webView = null;
        }

        _context.getFragment().getResumedSignal().remove(_fragmentResumedHandler);
        _collectionElement.getChangedSignal().remove(_positionChangedHandler);
        _article.getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
        _handlersRemoved = true;
    }

    /**
     * Only FULL readiness marks the controller ready to display and restores the saved scroll
     * position.
     */
    private final Signal.Handler<IContent> _readyHandler = new Signal.Handler<IContent>() {

        @Override
        public void onDispatch(IContent o) {
            if (o.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL) {
                setReadyToDisplay(true);
                _webView.scrollToLastSavedPosition();
            }
        }
    };

    /**
     * Set how far the viewController is from the screen rendering an article controller. 0 represents
     * a controller is already on the screen, while 1 represents a controller will be on the screen,
     * etc.
     *
     * @param distanceFromFocusArticle The ordered index of the controller, starting with 0
     * @param visibleToUser true if the webview is visible to the user
     */
    @Override
    public void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
        // Leaving focus persists the element; entering focus from another distance reports
        // analytics. For example, 0 to 2 persists, 3 to 0 calls onFocus, and 0 to 0 does neither.
        if (_distanceFromFocusArticle == 0 && distanceFromFocusArticle != 0) {
            _collectionElement.backgroundPersist();
        } else if (_distanceFromFocusArticle != distanceFromFocusArticle && distanceFromFocusArticle == 0) {
            onFocus();
        }
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
    }

    @Override
    public void setFragmentAdded(boolean add) {
        // onDisappear is sent only when the fragment goes from added to removed while visible and
        // after loading has finished.
        if (_isFragmentAdded && !add && _visibleToUser && _webView.hasLoadCompleted()) {
            _webView.dispatchOnDisappear();
        }

        // The superclass is updated after the check, so _isFragmentAdded still holds the old value
        // during it.
        super.setFragmentAdded(add);
    }

    private void onFocus() {
        CollectionElement parentCE = _context.getCollectionElement();

        // When there is no parent element, only the article view is tracked, not the collection
        // open.
        if (parentCE != null)
            _collectionEvents.trackOpen(parentCE, _context);

        _articleEvents.trackView(_collectionElement);
    }

    @Override
    public void onScrollEnd(DpsAbstractWebView.Direction direction) {
        // Only vertical scroll ends count as a scroll event.
        if (direction == DpsAbstractWebView.Direction.DOWN || direction == DpsAbstractWebView.Direction.UP) {
            _articleEvents.trackScroll(_collectionElement);
        }
    }

    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {

        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> data) {
            for(PropertyChange<CollectionElement> change: data){
                // Reacts only to scrollPosition changes. When the web view itself caused the
                // change, it is skipped so that view is not scrolled a second time.
                if ("scrollPosition".equals(change.getPropertyName())){
                    NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) change.getOrigin();
                    if (desc.caller != _webView)
                        _webView.scrollToLastSavedPosition();
                }
            }
        }
    };

    private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler = new Signal.Handler<ChangeSignalMessage<String>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<String> msg) {
            Object sender = msg.getSender();
            // The anchor is read with getAndResetNamedAnchor so it is applied once. It is applied
            // only while a web view is loaded.
            if (sender instanceof Article && _webView != null) {
                Article article = (Article) sender;
                String anchor = article.getAndResetNamedAnchor();
                _webView.navToNamedAnchor(anchor);
            }
        }
    };

    /**
     * Takes whatever size its parent offers. Each child is measured at most that size and then
     * laid out to cover it completely.
     */
    private static class HtmlAssetViewContainer extends ViewGroup {
        public HtmlAssetViewContainer(Activity activity) {
            super(activity);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // The size from each spec is used as-is, whatever its mode.
            setMeasuredDimension(width, height);

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = getWidth();
            int height = getHeight();

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                // GONE children take no layout; each other child is placed at the full container
                // bounds.
                if (child.getVisibility() == View.GONE)
                    continue;
                child.layout(0, 0, width, height);
            }
        }
    }
}
