/*
 * Drives one article page inside a collection view, choosing on the main thread between a splash
 * screen, a paywall and the real article content. updateArticleDisplay holds that decision. It
 * starts an article-update operation list or a download-and-parse request when needed, and once
 * the article is installed and parsed it creates an AbstractArticleContentViewController and adds
 * its view to the ArticleView. Signal handlers for operation removal, access-state, sign-in and
 * entitlement changes, and the content-loading switch all re-run that decision by posting
 * _updateArticleContentRunnable. After content exists, focus, visibility, window, memory and
 * lifecycle calls are forwarded to the content controller. The constructor registers handlers and
 * a purge blocker, and unloadController takes them back down.
 */
package pridanix.mirum.collectionview.controller;

import pridanix.mirum.MainApplication;
import pridanix.mirum.R;
import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.articlemodel.LayoutType;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.view.ArticleView;
import pridanix.mirum.collectionview.view.EntityView;
import pridanix.mirum.collectionview.view.SplashScreenView;
import pridanix.mirum.content.MemoryManager;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.DynamicSizedImageHref;
import pridanix.mirum.model.enums.AccessState;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationBucket;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.OperationList;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.operation.OperationState;
import pridanix.mirum.operation.purge.PurgeManager;
import pridanix.mirum.placeholder.peekaboo.PeekabooManager;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.PerformanceLogger;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.CalledFromWrongThreadException;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.utils.factories.ViewFactory;

import android.content.res.Resources;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public class ArticleViewController extends AbstractEntityViewController {

    /**
     * Splash-screen text for each download operation state. ACTIVE and COMPLETED share the
     * "downloading" string, PAUSED gets its own, and other states have no entry. The static block
     * reads application resources, so the application context must exist before this class is
     * loaded.
     */
    private static final HashMap<OperationState, String> _splashScreenDownloadingTextMap = new HashMap<>();

    static {
        Resources resources = MainApplication.getAppContext().getResources();
        String downloading = resources.getString(R.string.downloading);
        _splashScreenDownloadingTextMap.put(OperationState.ACTIVE, downloading);
        _splashScreenDownloadingTextMap.put(OperationState.COMPLETED, downloading);
        _splashScreenDownloadingTextMap.put(OperationState.PAUSED, resources.getString(R.string.download_paused));
    }

    /**
     * These fields are filled by the inject call in the constructor, not by constructor arguments,
     * and are null until that call returns.
     */
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    PurgeManager _purgeManager;
    @Inject
    PeekabooManager _peekabooManager;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    CollectionEvents _collectionEvents;

    private final Article _article;
    private final ArticleView _articleView;
    private AbstractArticleContentViewController _contentController = null;
    private int _distanceFromFocusElement = Integer.MAX_VALUE;
    private boolean _visibleToUser = false;
    /**
     * Non-null while an article-update list is running, which stops updateArticleDisplay from
     * starting a second one; the removed handler clears it once the operation is done.
     */
    private OperationList _articleUpdateOperation = null;
    /**
     * Non-null while a download-and-parse request is outstanding. It is read and written under
     * synchronized(this) because the removed handler may clear it off the main thread.
     */
    private OperationBucket _downloadAndParseOperation = null;
    /**
     * Volatile because signal handlers set it from whichever thread dispatches, while
     * updateArticleDisplay reads it on the main thread.
     */
    private volatile boolean _needsArticleUpdate = true;

    ArticleViewController(CollectionContext context, final CollectionElement collectionElement, Article article,
                          int distanceFromFocusElement, int viewableElementIndex, boolean visibleToUser, boolean preventContentLoading,
                          ViewFactory viewFactory, BackgroundExecutor backgroundExecutor, ThreadUtils threadUtils,
                          DeviceUtils deviceUtils, SignalFactory signalFactory, ArticleViewUtils articleViewUtils) {
        super(context, collectionElement, article, distanceFromFocusElement, viewableElementIndex, preventContentLoading,
                viewFactory, backgroundExecutor, threadUtils, deviceUtils, signalFactory);

        if (collectionElement == null) {
            throw new IllegalArgumentException("Article must not be null");
        }

        // Injection has to happen before the lines below, which use _purgeManager,
        // _entitlementService and _networkUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _distanceFromFocusElement = distanceFromFocusElement;
        _visibleToUser = visibleToUser;
        // _viewFactory and _context come from the superclass constructor.
        _articleView = _viewFactory.createArticleView(_context.getActivity());

        // Keeps the article's content from being purged while this controller is alive;
        // unloadController removes the block.
        _purgeManager.registerPurgeBlocker(_article, this, false);
        _article.getChangedSignal().add(_articleChangeHandler);
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);

        // Initial decision on whether the article must be refreshed before display; the sign-in
        // and entitlement handlers can set it back to true later.
        _needsArticleUpdate = articleViewUtils.needsUpdateOperation(_article, _collectionElement.getCollection());

        _entitlementService.getPreviewsDepletedSignal().add(_previewsDepletedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);

        // The first display pass runs on the constructing thread, so construction off the main
        // thread throws CalledFromWrongThreadException.
        updateArticleDisplay();
    }

    @Override
    public void setMaxDimensions(Dimension maxDims, int maxNumberOfVisibleColumns) {
        // _maxDimension is updated by the super call, so it must run before the value is
        // forwarded.
        super.setMaxDimensions(maxDims, maxNumberOfVisibleColumns);
        if (_contentController != null) {
            _contentController.setMaxDimensions(_maxDimension, maxNumberOfVisibleColumns);
        }
    }

    /**
     * Returns true only when this call created the content controller; the runnable then
     * invalidates memory windows. Once a content controller exists, every later call does nothing
     * and returns false.
     */
    boolean updateArticleDisplay() {
        boolean displaysUpdated = false;
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must update display on main thread");
        }

        if (_contentController == null) {
            // A shell article always takes the update path, even offline. A non-shell article that
            // is marked stale but offline falls through and is judged on local data.
            if (_article.isShell() || (_needsArticleUpdate && _networkUtils.isOnline())) {
                // If an update is already in flight, this pass only waits; its removed handler
                // posts the next pass.
                if (_articleUpdateOperation == null) {
                    showSplashScreen(true);
                    _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                    _articleUpdateOperation = _operationFactory.createArticleUpdateOperationList(_article, _collectionElement.getCollection());
                    if (getSplashScreenView() != null) {
                        getSplashScreenView().setOperation(_articleUpdateOperation, null);
                    }
                    // The handler is attached before start, so it is in place however quickly the
                    // operation ends.
                    _articleUpdateOperation.getRemovedSignal().add(_articleUpdateRemovedHandler);
                    try {
                        _articleUpdateOperation.start(_backgroundExecutor);
                    } catch (Operation.DoubleStartException e) {
                        DpsLog.wtf(DpsLogCategory.ARTICLE_UPDATE, e, "We just created this Operation, it should not be possible to double start it.");
                    }
                }
            } else {
                AccessState accessState = _article.getAccessState();
                // The paywall shows only when neither the collection nor the article is entitled,
                // and access is PROTECTED, or METERED with no preview left. For example, an
                // unentitled METERED article whose canPreview is true still loads, and a FREE
                // article never reaches the paywall.
                if (!_collectionElement.getCollection().isEntitled() && !_article.isEntitled() && (
                        accessState == AccessState.PROTECTED || (accessState == AccessState.METERED && !_article.canPreview()))) {
                    showPaywall();
                    // A paywalled element is not counted for metering dwell time.
                    _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                } else {
                    hidePaywall();
                    // A pending upgrade forces a new download even when the article is already
                    // installed and parsed.
                    if (_article.isUpgradePending()) {
                        showSplashScreen(true);
                        downloadAndParseArticle();
                    } else if (!_article.isInstalled(true) || !_article.isParsed() || _preventContentLoading) {
                        if ((!_article.isParsed() || !_article.isInstalled(true))) {
                            if (!_article.isInstalled(true)) {
                                showSplashScreen(true);
                            }
                            downloadAndParseArticle();
                        }
                    } else {
                        _contentController = _controllerFactory
                            .createArticleContentViewController(_context, _collectionElement, _distanceFromFocusElement, _visibleToUser);

                        if (_contentController instanceof HtmlArticleContentViewController){
                            showSplashScreen(false);
                        }

                        // After subscribing, the handler is called directly with the current
                        // readiness, so content that is already ready is handled at once; the
                        // handler unsubscribes itself once it sees ready.
                        _contentController.addReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
                        _articleContentReadyToDisplayHandler.onDispatch(_contentController.isReadyToDisplay());
                        _contentController.setMaxDimensions(_maxDimension, getViewableElementIndex());
                        // Index 0 draws the content beneath any children the ArticleView already
                        // has.
                        _articleView.addView(_contentController.getView(), 0);
                        displaysUpdated = true;
                    }
                }
            }
        }
        return displaysUpdated;
    }

    /**
     * Does nothing while content loading is prevented. The field check runs under the lock, so
     * concurrent calls start at most one request.
     */
    private void downloadAndParseArticle() {
        if (!_preventContentLoading) {
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download started: %s", DpsLog.getName(_article));
            if (MainApplication.isPerformance()) {
                PerformanceLogger.startTimeStamp("ARTICLE_DOWNLOAD", "Article download for " + DpsLog
                        .getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
            }

            synchronized (this) {
                if (_downloadAndParseOperation == null) {
                    _downloadAndParseOperation = (OperationBucket) _context.getCollectionDownloadManager()
                            .requestArticleDownload(_context.getCollection(), _collectionElement, _article, getViewableElementIndex(),
                                    false);
                    _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                    if (getSplashScreenView() != null) {
                        getSplashScreenView().setOperation(_downloadAndParseOperation, _splashScreenDownloadingTextMap);
                    }
                    _downloadAndParseOperation.getRemovedSignal().add(_downloadAndParseRemovedHandler);
                    // The handler is invoked once immediately, so a returned operation that is
                    // already done still triggers the display pass and clears the field.
                    _downloadAndParseRemovedHandler.onDispatch(_downloadAndParseOperation);
                }
            }
        }
    }

    private void cancelDownloadAndParse() {
        synchronized (this) {
            if (_downloadAndParseOperation != null) {
                // The handler is detached first, so a cancellation does not post a display pass or
                // call onFinishedDownloading.
                _downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
                // Only unfinished requests are cancelled with the download manager; in both cases
                // the field is cleared.
                if (!_downloadAndParseOperation.isDone()) {
                    _context.getCollectionDownloadManager().cancelDownloadRequest(_collectionElement);
                }
                _downloadAndParseOperation = null;
            }
        }
    }

    @Override
    public void unloadController() {
        // Marks the element not ready so hasFinishedLoading turns false. It then removes the article,
        // auth and entitlement handlers, stops any download and unloads content, and lifts the purge
        // block last.
        super.unloadController();
        CollectionElement collectionElement = getCollectionElement();
        if (collectionElement != null) {
            collectionElement.setReady(false);
        }
        _article.getChangedSignal().remove(_articleChangeHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getPreviewsDepletedSignal().remove(_previewsDepletedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
        _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
        cancelDownloadAndParse();

        if (_contentController != null) {
            _contentController.unloadController();
        }

        _purgeManager.unregisterPurgeBlocker(_article, this, false, true);
    }

    @Override
    void setDistanceFromFocusCollectionElement(int collectionElementsFromFocus, boolean isVisible) {
        // While no content controller exists, a focus change can make the article eligible to
        // load, so a display pass is posted.
        super.setDistanceFromFocusCollectionElement(collectionElementsFromFocus, isVisible);
        _distanceFromFocusElement = collectionElementsFromFocus;
        _visibleToUser = isVisible;
        if (_contentController != null) {
            _contentController.setDistanceFromFocusArticle(collectionElementsFromFocus, isVisible);
        } else {
            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
        }
    }

    @Override
    public void setFragmentAdded(boolean fragmentAdded) {
        super.setFragmentAdded(fragmentAdded);
        if (_contentController != null) {
            _contentController.setFragmentAdded(fragmentAdded);
        }
    }

    @Override
    void updateFlattenedArticlePosition(final int horizontalDistanceFromFocusElementInFlattenedElement) {
        // Applies only to horizontally laid out articles away from focus. A negative distance
        // (before the focus) opens at the LAST boundary and a positive one at the FIRST. For
        // example, -1 gives LAST, so moving back enters the article at its end.
        if (horizontalDistanceFromFocusElementInFlattenedElement != 0 && _article.getLayoutPolicy() == LayoutType.HORIZONTAL) {
            NavigationController controller = _context.getNavigationController();
            NavigationController.ArticleBoundary boundary = horizontalDistanceFromFocusElementInFlattenedElement < 0 ?
                    NavigationController.ArticleBoundary.LAST :
                    NavigationController.ArticleBoundary.FIRST;
            controller.setArticlePosition(_collectionElement, boundary);
        }
    }

    @Override
    void setImmediateVisibility(boolean visibility) {
        super.setImmediateVisibility(visibility);
        // The new visibility is forwarded only when it actually changes.
        if (_visibleToUser != visibility) {
            _visibleToUser = visibility;
            if(_contentController != null) {
                _contentController.setImmediateVisibility(visibility);
            }
        }
    }

    @Override
    void onLifecycleUpdateStarting() {
        if (_contentController != null) {
            _contentController.onLifecycleUpdateStarting();
        }
    }

    @Override
    void updateWindowSize(WindowSize windowSize) {
        if (_contentController == null) {
            // With no content yet, the element takes up a single vertical slice of the window.
            windowSize.consumeVerticalSlice();
        } else {
            _contentController.updateWindowSize(windowSize);
        }
    }

    @Override
    boolean addMemoryEstimate(WindowLocation location) {
        // With no content controller, this reports true without adding an estimate.
        return _contentController == null || _contentController.addMemoryEstimate(location);
    }

    @Override
    void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) {
        if (_contentController != null) {
            _contentController.setContentLifecycle(location, state);
        }
    }

    @Override
    boolean hasFinishedDownloading() {
        // "Downloaded" here means a content controller exists, which needs the article to be
        // installed and parsed.
        return _contentController != null;
    }

    @Override
    boolean hasFinishedLoading() {
        // The element becomes ready in the ready-to-display handler and unready again in
        // unloadController.
        return _collectionElement != null && _collectionElement.isReady();
    }

    @Override
    void setPreventContentLoading(boolean preventContentLoading) {
        boolean wasPreventingContentLoading = _preventContentLoading;
        super.setPreventContentLoading(preventContentLoading);
        // Only a true-to-false change posts a display pass; any other change just updates the flag
        // in the superclass.
        if (wasPreventingContentLoading && !preventContentLoading) {
            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
        }
    }

    @Override
    protected String getSplashScreenTitle() {
        return _article.getTitle();
    }

    @Override
    protected String getPaywallTitle() {
        return _article.getTitle();
    }

    @Override
    protected String getAuthor() {
        return _article.getAuthor();
    }

    @Override
    protected DynamicSizedImageHref getThumbnailUrl() {
        return _article.getDynamicThumbnailHref();
    }

    @Override
    public void setArticleScaleToDefault() {
        if (_contentController != null) {
            _contentController.setContentScaleToDefault();
        }
    }

    @Override
    public EntityView getView() {
        return _articleView;
    }

    /**
     * Shared entry point that every handler posts, so display decisions always run on the UI
     * thread. Memory windows are invalidated only when a content controller was just created.
     */
    private final Runnable _updateArticleContentRunnable = new Runnable() {
        @Override
        public void run() {
            boolean updatesCompleted = updateArticleDisplay();
            if (updatesCompleted) {
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        }
    };

    /**
     * On COMPLETED the stale flag is cleared and the display is re-run; on FAILED the splash shows
     * the operation's throwable. Other states only take part in the cleanup below.
     */
    private final Signal.Handler<Operation<OperationProgress>> _articleUpdateRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            OperationState currentState = operation.getState();
            if (currentState == OperationState.COMPLETED) {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Article (%s) is updated.", _article.getId());
                _needsArticleUpdate = false;
                _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
            } else if (currentState == OperationState.FAILED) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSplashScreenView() != null) {
                            getSplashScreenView().setThrowable(operation.getThrowable());
                        }
                    }
                });
            }

            synchronized (ArticleViewController.this) {
                // The check uses the field rather than the argument, and the field is released
                // only once that operation is done, which lets updateArticleDisplay start a new
                // update.
                if (_articleUpdateOperation != null && _articleUpdateOperation.isDone()) {
                    _articleUpdateOperation.getRemovedSignal().remove(_articleUpdateRemovedHandler);
                    _articleUpdateOperation = null;
                }
            }
        }
    };

    /**
     * Same pattern as the update handler, for download-and-parse. It also runs synchronously from
     * downloadAndParseArticle, and it calls onFinishedDownloading only when it was the one to
     * clear a finished operation.
     */
    private final Signal.Handler<Operation<OperationProgress>> _downloadAndParseRemovedHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(final Operation<OperationProgress> operation) {
            boolean sendCompleteMessage = false;
            final OperationState currentState = operation.getState();
            if (currentState == OperationState.COMPLETED) {
                DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download completed: %s", DpsLog.getName(_article));
                DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Article (%s) is parsed and installed.", _article.getId());
                if (MainApplication.isPerformance()) {
                    PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD",
                            "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
                }
                _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
            } else if (currentState == OperationState.FAILED) {
                DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download failed: %s", DpsLog.getName(_article));
                if (MainApplication.isPerformance()) {
                    PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD",
                            "Article download for " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
                }
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getSplashScreenView() != null) {
                            getSplashScreenView().setThrowable(operation.getThrowable());
                        }
                    }
                });
            }

            synchronized (ArticleViewController.this) {
                sendCompleteMessage = _downloadAndParseOperation != null && _downloadAndParseOperation.isDone();
                if (sendCompleteMessage) {
                    _downloadAndParseOperation.getRemovedSignal().remove(_downloadAndParseRemovedHandler);
                    _downloadAndParseOperation = null;
                }
            }

            // The superclass notification is made after the lock is released.
            if (sendCompleteMessage){
               ArticleViewController.this.onFinishedDownloading();
            }
        }
    };

    private final Signal.Handler<Boolean> _articleContentReadyToDisplayHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(final Boolean readyToDisplay) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Content counts as ready when it reports ready or when no splash screen
                    // exists to hide. The element is then marked ready, the splash fades, dwell
                    // metering starts and the handler unsubscribes, so this completes once per
                    // content controller.
                    if (readyToDisplay || getSplashScreenView() == null) {
                        getCollectionElement().setReady(true);

                        DpsLog.i(DpsLogCategory.PERFORMANCE, "Article Rendered: %s", _article.getTitle());
                        if (MainApplication.isPerformance()) {
                            PerformanceLogger.timeStamp("ARTICLE_RENDER",
                                    "Render of " + DpsLog.getName(_article) + PerformanceLogger.ENTITY_ID + _article.getEntityId());
                        }

                        hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
                        _context.getMeteringDwellManager().registerDisplayedElement(_collectionElement);
                        _contentController.removeReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
                        onFinishedLoading();
                    }
                }
            });
        }
    };

    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> data) {
            // Only accessState changes trigger a pass; each matching change in the batch posts the
            // runnable.
            for (PropertyChange<Article> change : data) {
                if ("accessState".equals(change.getPropertyName())) {
                    _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                }
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> change : data) {
                // A sign-in change refreshes collection metrics. It marks the article stale only
                // when the user is now signed in and the article is not FREE, since signing in can
                // unlock protected content.
                if ("isSignedIn".equals(change.getPropertyName())) {
                    _collectionEvents.updateMetrics(_context.getCollection());

                    if (_authenticationModel.isSignedIn() && _article.getAccessState() != AccessState.FREE) {
                        _needsArticleUpdate = true;
                        _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                    }
                } else if ("hasAuthentication".equals(change.getPropertyName())) {
                    _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
                }
            }
        }
    };

    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
        @Override
        public void onDispatch(List<String> data) {
            // Product IDs of the article and its collection are merged and compared with the
            // changed IDs. For example, changed [A], article [B] and collection [A] overlap on A,
            // so the article is marked stale and re-evaluated.
            List<String> products = new ArrayList<>(_article.getProductIds());
            products.addAll(_collectionElement.getCollection().getProductIds());
            if (!Collections.disjoint(data, products)) {
                _needsArticleUpdate = true;
                _collectionEvents.updateMetrics(_context.getCollection());
                _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0, true);
            }
        }
    };

    private final Signal.Handler<Boolean> _previewsDepletedHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(final Boolean previewsDepleted) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Teardown happens only once previews run out and this article itself cannot
                    // be previewed. The pending download is cancelled, and the content view is
                    // removed and unloaded.
                    if (previewsDepleted && !_article.canPreview()) {
                        cancelDownloadAndParse();
                        if (_contentController != null) {
                            View contentControllerView = _contentController.getView();
                            _articleView.removeView(contentControllerView);
                            _context.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);
                            _contentController.unloadController();
                            // Nulling the controller lets a later display pass start over and
                            // reach the paywall branch; memory windows are invalidated because the
                            // content is gone.
                            _contentController = null;
                            _memoryManager.onLifecycleWindowsInvalidated();
                        }
                    }
                }
            });
        }
    };

}
