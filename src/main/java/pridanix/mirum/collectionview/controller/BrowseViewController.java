/*
 * Shows one collection as a browse page. It builds the page from the view factory, listens to the
 * element's version reference, and binds a CardAdapter only when the collection, its layout and
 * its leading chunk are all present and no visibility answer is still owed. Until then the splash
 * stays up and at most one refresh operation runs: a layout refresh, a visibility check or a
 * collection refresh. Its completion is moved to the UI thread and leads back into showCollection.
 * A new current version on the reference clears the refresh flag and runs the same path again.
 * Pull to refresh runs an update check in the background and then updates the pill. Lifecycle
 * states from the collection controller release and rebind the cards. unloadController detaches
 * the listeners, adapter, pin view and purge blocker before the base class drops its overlays.
 */
package pridanix.mirum.collectionview.controller;

import pridanix.mirum.R;
import pridanix.mirum.analytics.ArticleEvents;
import pridanix.mirum.analytics.BannerEvents;
import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.analytics.SearchEvents;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.browseview.BrowseViewLayoutManager;
import pridanix.mirum.browseview.CardAdapter;
import pridanix.mirum.browseview.view.BrowseView;
import pridanix.mirum.browseview.view.UpdatePill;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.pinning.PinManager;
import pridanix.mirum.collectionview.pinning.PinView;
import pridanix.mirum.collectionview.view.DpsSwipeRefreshView;
import pridanix.mirum.collectionview.view.EntityView;
import pridanix.mirum.collectionview.view.SplashScreenView;
import pridanix.mirum.configuration.SettingsService;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.DynamicSizedImageHref;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.Layout;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.model.joins.UnversionedReference;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.purge.PurgeManager;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.DeviceUtils;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.utils.factories.ViewFactory;

import com.google.common.base.Strings;

import java.util.List;

/**
 * Controller of a collection shown as a browse page: its cards on the layout's grid, pull to
 * refresh (an update check), the update pill when a newer version exists, and the pin button.
 * A shell collection, or one without its layout yet, is refreshed first behind the splash.
 */
public class BrowseViewController extends AbstractEntityViewController {

    private final SettingsService _settingsService;
    private final NetworkUtils _networkUtils;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;
    private final OperationFactory _operationFactory;
    private final PurgeManager _purgeManager;
    private final SearchEvents _searchEvents;
    private final PinManager _pinManager;

    private final EntityView _entityView;
    private final DpsSwipeRefreshView _swipeRefreshView;
    private final BrowseView _browseView;
    private PinView _pinView = null;
    /**
     * Non-null exactly while the pill is an overlay of the entity view; updateUpdatePill and
     * onUpdatePillTapped keep the two in step.
     */
    private UpdatePill _updatePill = null;
    private CardAdapter _adapter = null;
    /**
     * The collection now shown; when it is a FilteredCollection it is registered as a purge
     * blocker until showCollection swaps it or the controller unloads.
     */
    private Collection _collection;
    /**
     * The single pending refresh. It is set by refreshCollection and cleared by onRefreshDone or
     * unloadController, and while it is set setContentLifecycle does not rebind cards.
     */
    private Operation<?> _refreshOperation = null;
    /**
     * True while the lifecycle window holds this element far away; showCollection then skips
     * binding, and setContentLifecycle binds again once the element comes back.
     */
    private boolean _contentReleased = false;
    /**
     * Set when a refresh starts for the current version. If the collection is still incomplete
     * afterwards, showCollection logs an error and stops instead of refreshing again. A
     * currentVersion change on the reference clears it.
     */
    private boolean _refreshed = false;
    /**
     * Set once a visibility check has started. After that needsVisibility ignores the auto-update
     * and search flags, and showCollection does not start a second check.
     */
    private boolean _visibilityChecked = false;
    /** The element's version reference; transient elements (search results) have none. */
    private final UnversionedReference _reference;

    /**
     * State changes may arrive on any thread; only the done state is acted on, and it is handed to
     * the UI thread before views are touched.
     */
    private final Signal.Handler<Operation<?>> _refreshStateHandler = new Signal.Handler<Operation<?>>() {
        @Override
        public void onDispatch(final Operation<?> operation) {
            if (operation.isDone()) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onRefreshDone(operation);
                    }
                });
            }
        }
    };

    /**
     * Each batch of reference changes is handled on the UI thread. A currentVersion change clears
     * _refreshed, so the new version may refresh once, and re-shows the element's content element.
     * The pill is checked again for every batch.
     */
    private final Signal.Handler<List<PropertyChange<UnversionedReference<Collection>>>> _referenceChangedHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<Collection>>>>() {
                @Override
                public void onDispatch(final List<PropertyChange<UnversionedReference<Collection>>> changes) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (PropertyChange<?> change : changes) {
                                if ("currentVersion".equals(change.getPropertyName())) {
                                    _refreshed = false;
                                    showCollection((Collection) _collectionElement.getContentElement());
                                }
                            }
                            updateUpdatePill();
                        }
                    });
                }
            };

    /**
     * While the refresh spinner shows, the HUD is locked shown; the lock is released when the
     * spinner goes, including the early exits of checkForUpdate.
     */
    private final DpsSwipeRefreshView.OnDpsRefreshListener _refreshListener = new DpsSwipeRefreshView.OnDpsRefreshListener() {
        @Override
        public void onRefresh() {
            checkForUpdate();
        }

        @Override
        public void refreshUiShown() {
            _context.getHudViewController().lockShown();
        }

        @Override
        public void refreshUiHidden() {
            _context.getHudViewController().unlock();
        }
    };

    BrowseViewController(CollectionContext context, CollectionElement element, int distanceFromRootElement, int pinnedIndex,
                         boolean preventNewDownloads, ThreadUtils threadUtils, BackgroundExecutor executor,
                         SettingsService settingsService, DeviceUtils deviceUtils, ViewFactory viewFactory,
                         NetworkUtils networkUtils, CollectionEvents collectionEvents, ArticleEvents articleEvents,
                         BannerEvents bannerEvents, SignalFactory signalFactory, OperationFactory operationFactory,
                         PurgeManager purgeManager, AuthenticationModel authenticationModel, SearchEvents searchEvents,
                         PinManager pinManager) {
        // The focus distance decides the initial visibility in the base class (0 means visible),
        // and pinnedIndex becomes the viewable element index.
        super(context, element, element.getContentElement(), distanceFromRootElement, pinnedIndex, preventNewDownloads,
                viewFactory, executor, threadUtils, deviceUtils, signalFactory);
        // Filled from the constructor argument, so the base class field is set without injection.
        _authenticationModel = authenticationModel;
        _settingsService = settingsService;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _operationFactory = operationFactory;
        _purgeManager = purgeManager;
        _searchEvents = searchEvents;
        _pinManager = pinManager;

        // The browse layout must hold both views under these ids; the casts and the listener setup
        // depend on it.
        _entityView = _viewFactory.createBrowseView(context.getActivity());
        _swipeRefreshView = (DpsSwipeRefreshView) _entityView.findViewById(R.id.browse_swipe_refresh);
        _browseView = (BrowseView) _entityView.findViewById(R.id.browse_view);
        _swipeRefreshView.setOnRefreshListener(_refreshListener);
        // Only the element at distance 0 starts focused; bindAdapter records a view only for a
        // focused page.
        _browseView.setIsOnFocus(distanceFromRootElement == 0);

        // Subscribed before the first showCollection, so a version change raised by the first
        // refresh reaches the handler.
        _reference = _collectionElement.getUnversionedReference();
        if (_reference != null) {
            _reference.getChangedSignal().add(_referenceChangedHandler);
        }
        showCollection((Collection) element.getContentElement());
    }

    /**
     * Shows the collection's cards, refreshing it first when it has no elements or layout yet.
     */
    private void showCollection(Collection collection) {
        // The purge blocker moves from the previous collection to the new one, so only the shown
        // filtered collection stays registered.
        if (_collection instanceof FilteredCollection) {
            _purgeManager.unregisterPurgeBlocker((FilteredCollection) _collection, this, false, true);
        }
        _collection = collection;
        if (collection instanceof FilteredCollection) {
            _purgeManager.registerPurgeBlocker((FilteredCollection) collection, this, false);
        }
        // Old cards go first, so cards of an earlier collection are never left bound once a new
        // one is shown.
        releaseAdapter();
        // Incomplete means the collection or its layout is a shell, the layout is missing, or no
        // leading chunk is loaded. Example: a known collection with a shell layout is incomplete,
        // and refreshCollection then refreshes only the layout.
        boolean incomplete = collection.isShell() || collection.getLayout() == null || collection.getLayout().isShell()
                || collection.getLeadingChunk() == null;
        if (incomplete || needsVisibility(collection)) {
            showSplashScreen(true);
            // A refresh already ran for this version and left the collection incomplete; the
            // splash stays with its progress wheel and no new refresh starts.
            if (_refreshed && incomplete) {
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "%s has no layout or elements after its refresh", DpsLog.getName(collection));
                return;
            }
            // The visibility check has run and still no answer came; repeating it would ask the
            // same question, so the page waits under the splash.
            if (_visibilityChecked && !incomplete) {
                // Without the visibility answer, the restricted elements are not shown.
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, "%s has no visibility answer", DpsLog.getName(collection));
                return;
            }
            refreshCollection();
            return;
        }
        // Cards are bound only while the element is inside the window; setContentLifecycle binds
        // them when it returns.
        if (!_contentReleased) {
            bindAdapter();
        }
        updatePinView();
        updateUpdatePill();
        hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
        // The load-state signal lets the collection controller recompute its windows; the splash
        // is already on its way out.
        onFinishedDownloading();
    }

    private void refreshCollection() {
        // A second call while a refresh is pending returns at once; that refresh's completion
        // re-enters showCollection anyway.
        if (_refreshOperation != null) {
            return;
        }
        _refreshed = true;
        // A known collection whose layout is still a shell only needs the layout.
        Layout layout = _collection.getLayout();
        // The branches are tried in order: a shell layout of a known collection, then an owed
        // visibility answer, then a full refresh. A shell collection, a missing layout or a
        // missing leading chunk therefore refreshes the whole collection.
        if (!_collection.isShell() && layout != null && layout.isShell()) {
            _refreshOperation = layout.refresh();
        } else if (!_collection.isShell() && needsVisibility(_collection)) {
            // The visibility check asks the server's visibility answer, and the filtered view it
            // makes replaces this unfiltered one at once (the update check skips searches).
            _visibilityChecked = true;
            // The reference is flagged for an automatic visibility update before the check is
            // requested.
            _reference.setTryAutoVisibilityUpdate(true);
            _refreshOperation = _reference.checkForVisibility();
        } else {
            _refreshOperation = _collection.refresh();
        }
        ((Signal) _refreshOperation.getStateChangeSignal()).add(_refreshStateHandler);
        // An operation may already be done when it is returned; no later state change would reach
        // the handler, so it is called directly.
        if (_refreshOperation.isDone()) {
            _refreshStateHandler.onDispatch(_refreshOperation);
        }
    }

    /**
     * A collection with restricted elements shows only through the visibility answer of the
     * entitlement service; one seen without an answer yet needs it first. One that sign-in or
     * sign-out marked asks anew once a page, and so does a search: a repeated keyword finds the
     * earlier search's reference, which sign-in and sign-out do not mark (search references are
     * not stored).
     */
    private boolean needsVisibility(Collection collection) {
        // Worked example: a FilteredCollection with restricted metadata and an empty visibility
        // hash always needs visibility. With a non-empty hash it needs it only when it is a search
        // or the reference asks for an auto update, and only until _visibilityChecked is set.
        // Without a reference or restricted metadata it never does.
        return _reference != null && collection instanceof FilteredCollection
                && collection.getRestrictedContentMetadataMap() != null
                && (Strings.isNullOrEmpty(((FilteredCollection) collection).getFilteredCollectionData().getVisibilityHash())
                    || (collection.isSearch() || _reference.shouldTryAutoVisibilityUpdate() || _reference.shouldForceAutoUpdate())
                        && !_visibilityChecked);
    }

    private void onRefreshDone(Operation<?> operation) {
        // A completion of an operation that was replaced or dropped by unloadController is
        // ignored.
        if (operation != _refreshOperation) {
            return;
        }
        ((Signal) operation.getStateChangeSignal()).remove(_refreshStateHandler);
        _refreshOperation = null;
        // On failure the splash stays and shows the error, and a failed search is tracked as an
        // empty result. The downloaded signal still fires, so the collection controller updates
        // its windows.
        if (operation.getThrowable() != null) {
            DpsLog.e(DpsLogCategory.BROWSE_VIEW, operation.getThrowable(), "Failed to refresh %s", DpsLog.getName(_collection));
            if (getSplashScreenView() != null) {
                getSplashScreenView().setThrowable(operation.getThrowable());
            }
            if (_collection.isSearch()) {
                _searchEvents.trackEmptySearchViewResults();
            }
            onFinishedDownloading();
            return;
        }
        // The same object, now refreshed, goes through the display decision again; if it is still
        // incomplete, _refreshed stops another refresh.
        showCollection(_collection);
    }

    private void bindAdapter() {
        // Each bind makes a new adapter and layout manager; releaseAdapter has already dropped the
        // previous adapter.
        _adapter = new CardAdapter(_context, _collectionElement, _threadUtils, _collectionEvents, _articleEvents, _bannerEvents);
        _browseView.setLayoutManager(new BrowseViewLayoutManager(_browseView));
        _browseView.setAdapter(_adapter);
        // The results are tracked through a result card, whose collection is the search.
        if (_collection.isSearch() && _adapter.getItemCount() > 0) {
            // The first viewable element of the leading chunk is passed as the result card,
            // together with the number of cards.
            _searchEvents.trackSearchViewResults(_collection.getLeadingChunk().getViewableElements().get(0), _adapter.getItemCount());
        }
        // Only the focused page records a view here; a page that becomes focused later records it
        // in setDistanceFromFocusCollectionElement.
        if (_browseView.getIsOnFocus()) {
            _collectionEvents.trackView(_collectionElement, _context);
        }
        onFinishedLoading();
    }

    private void releaseAdapter() {
        if (_adapter != null) {
            _adapter.release();
            // BrowseView.setAdapter expects a CardAdapter, so the cards are dropped through
            // swapAdapter.
            _browseView.swapAdapter(null, true);
            _adapter = null;
        }
    }

    /**
     * Pull to refresh: asks the service for a newer version; the pill offers it when found.
     */
    private void checkForUpdate() {
        // Offline, or a transient element with no reference: no check runs, so the spinner and the
        // HUD lock end at once.
        if (!_networkUtils.isOnline() || _reference == null) {
            _swipeRefreshView.setRefreshing(false);
            _refreshListener.refreshUiHidden();
            return;
        }
        _backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the background executor because it waits for completion; a null
                // operation leaves nothing to wait for.
                Operation<?> check = _reference.checkForUpdate();
                try {
                    if (check != null) {
                        check.waitForCompletion();
                    }
                } catch (Exception e) {
                    // A failed check is only logged; the spinner still stops and the pill is still
                    // checked below.
                    DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Update check of %s failed: %s", DpsLog.getName(_collection), e);
                }
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _swipeRefreshView.setRefreshing(false);
                        _refreshListener.refreshUiHidden();
                        updateUpdatePill();
                    }
                });
            }
        });
    }

    private void updateUpdatePill() {
        // Repeated calls with the same canUpdate answer change nothing; a pill is added or removed
        // only when the answer flips.
        boolean canUpdate = _reference != null && _reference.canUpdate();
        if (canUpdate && _updatePill == null) {
            _updatePill = _viewFactory.createUpdatePill(_context.getActivity(), _entityView);
            _updatePill.setViewController(this);
            _entityView.addOverlay(_updatePill);
        } else if (!canUpdate && _updatePill != null) {
            _entityView.removeOverlay(_updatePill);
            _updatePill = null;
        }
    }

    @Override
    public void onUpdatePillTapped(UpdatePill updatePill) {
        // Cleared before the base class removes the overlay and starts the update, so a later
        // updateUpdatePill can add a fresh pill.
        _updatePill = null;
        super.onUpdatePillTapped(updatePill);
    }

    /**
     * Pinnable collections below the top level get the pin button.
     */
    private void updatePinView() {
        // Only a pinnable FilteredCollection that is not the top-level collection gets the button.
        boolean pinnable = _collection instanceof FilteredCollection && _collection.isPinnable()
                && !_collectionElement.isTopLevelCollection();
        if (pinnable && _pinView == null) {
            // Placed and sized by its layout (an oval has no size of its own).
            _pinView = _viewFactory.createPinView(_context.getActivity(), _entityView);
            _entityView.addOverlay(_pinView);
        }
        // A pin view that exists is kept when the collection is no longer pinnable; it gets a null
        // collection and is hidden with GONE.
        if (_pinView != null) {
            _pinView.setCollection(_collectionElement, pinnable ? (FilteredCollection) _collection : null);
            _pinView.setVisibility(pinnable ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }

    @Override
    public EntityView getView() {
        return _entityView;
    }

    @Override
    void setDistanceFromFocusCollectionElement(int collectionElementsFromFocus, boolean isVisible) {
        // Computed before the focus flag changes, so it is true only on the step from unfocused to
        // focus.
        boolean becameFocus = collectionElementsFromFocus == 0 && !_browseView.getIsOnFocus();
        super.setDistanceFromFocusCollectionElement(collectionElementsFromFocus, isVisible);
        _browseView.setIsOnFocus(collectionElementsFromFocus == 0);
        // Without an adapter the cards are not bound; bindAdapter records the view when it binds
        // them while focused.
        if (becameFocus && _adapter != null) {
            _collectionEvents.trackView(_collectionElement, _context);
        }
    }

    @Override
    void onLifecycleUpdateStarting() {
        DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Lifecycle update for %s", DpsLog.getName(_collection));
    }

    @Override
    void updateWindowSize(WindowSize windowSize) {
        // A browse page takes one slice of the shared window size, whatever its location.
        windowSize.consumeVerticalSlice();
    }

    /**
     * Returning true lets the collection controller go on handing window locations to the farther
     * elements.
     */
    @Override
    boolean addMemoryEstimate(WindowLocation location) {
        // Card images live in the image cache, which bounds itself.
        return true;
    }

    /**
     * Far outside the window the cards are released; back inside they are bound again.
     */
    @Override
    void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) {
        // EXIT_FAR releases the cards once; any other state after a release may bind them again.
        if (state == IContentLifecycle.LifecycleState.EXIT_FAR) {
            if (!_contentReleased) {
                _contentReleased = true;
                releaseAdapter();
            }
        } else if (_contentReleased) {
            _contentReleased = false;
            // Rebinds under the same conditions as showCollection: no refresh pending, the
            // collection, its layout and its leading chunk present and not shells, and no
            // visibility answer owed.
            if (_refreshOperation == null && !_collection.isShell() && _collection.getLayout() != null
                    && !_collection.getLayout().isShell() && _collection.getLeadingChunk() != null
                    && !needsVisibility(_collection)) {
                bindAdapter();
            }
        }
    }

    @Override
    boolean hasFinishedDownloading() {
        // Downloaded means not a shell and no refresh pending; a shell layout alone does not keep
        // this false.
        return !_collection.isShell() && _refreshOperation == null;
    }

    @Override
    boolean hasFinishedLoading() {
        // Loaded means cards are bound and the browse view's ready latch has counted down to zero.
        return _adapter != null && _browseView.getReadyLatch().getCount() == 0;
    }

    /**
     * A browse page has no zoom; it goes back to its top instead.
     */
    @Override
    public void setArticleScaleToDefault() {
        // The scroll is stopped first, so a running fling does not carry the page away from the
        // top again.
        _browseView.stopScroll();
        _browseView.scrollToPosition(0);
    }

    @Override
    protected String getSplashScreenTitle() {
        return _collection.getTitle();
    }

    @Override
    protected String getAuthor() {
        return _collection.getAuthor();
    }

    @Override
    protected DynamicSizedImageHref getThumbnailUrl() {
        return _collection.getDynamicThumbnailHref();
    }

    @Override
    public void unloadController() {
        // The listeners are removed before the views are released, so a late version change or
        // refresh completion cannot re-enter showCollection.
        if (_reference != null) {
            _reference.getChangedSignal().remove(_referenceChangedHandler);
        }
        if (_refreshOperation != null) {
            ((Signal) _refreshOperation.getStateChangeSignal()).remove(_refreshStateHandler);
            _refreshOperation = null;
        }
        releaseAdapter();
        if (_pinView != null) {
            _pinView.release();
        }
        if (_collection instanceof FilteredCollection) {
            _purgeManager.unregisterPurgeBlocker((FilteredCollection) _collection, this, false, true);
        }
        // The base class removes the paywall and splash overlays last.
        super.unloadController();
    }
}
