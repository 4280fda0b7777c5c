/*
 * Runs one collection fragment. On the background executor it resolves the element named by the
 * LoadAt; then, on the UI thread, it refreshes a shell collection or loads the page holding a
 * child target before it creates the CollectionContext. From then on it follows the context's
 * scroll position. updatePages turns each position into pages: it keeps an entity view controller
 * for each element within two places of the focus, unloads the others, and asks for the next chunk
 * near the end. updateLifecycleWindows orders those controllers by distance from the focus and
 * hands them window locations and lifecycle states while memory allows. Work finished off the UI
 * thread is posted to it, and onDestroy detaches the listeners and controllers.
 */
package pridanix.mirum.collectionview.controller;

import pridanix.mirum.MainApplication;
import pridanix.mirum.ViewerException;
import pridanix.mirum.ViewerExceptionCode;
import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.auth.AuthenticationModel;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.CollectionFragment;
import pridanix.mirum.collectionview.pinning.PinManager;
import pridanix.mirum.collectionview.view.CollectionView;
import pridanix.mirum.content.MediaPlaybackManager;
import pridanix.mirum.content.MemoryManager;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.entitlement.EntitlementService;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.CollectionScrollPosition;
import pridanix.mirum.model.factory.EntityFactory;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationState;
import pridanix.mirum.operation.article.ApplicationDownloadManager;
import pridanix.mirum.placeholder.peekaboo.PeekabooManager;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.collection.ISignalingPagedChunk;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;
import pridanix.mirum.utils.concurrent.ThreadUtils;
import pridanix.mirum.utils.factories.ViewFactory;
import pridanix.mirum.webview.DpsCordovaWebViewFactory;

import android.util.DisplayMetrics;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Controller of a collection fragment. It resolves the element the fragment was started for
 * (refreshing a shell collection first), builds the {@link CollectionContext}, and keeps one
 * entity view controller for each element near the focus, placed as pages of the
 * {@link CollectionView}. It follows the focus both ways: swipes in the view move the scroll
 * position, and scroll position changes (navigation, new elements) move the view. It also hands
 * out the lifecycle window (in view, near, far) to the elements around the focus.
 */
public class CollectionViewController implements CollectionView.Listener {

    /** Elements kept on each side of the focus. */
    private static final int PAGES_AROUND_FOCUS = 2;
    /** Loading the next page starts this close to the end of the loaded elements. */
    private static final int LOAD_MORE_THRESHOLD = 3;

    /**
     * Filled by the application graph in the constructor, before any of them is used.
     */
    @Inject BackgroundExecutor _executor;
    @Inject EntityFactory _entityFactory;
    @Inject ViewFactory _viewFactory;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject PeekabooManager _peekabooManager;
    @Inject NetworkUtils _networkUtils;
    @Inject EntitlementService _entitlementService;
    @Inject CollectionViewUtils _collectionViewUtils;
    @Inject ApplicationDownloadManager _applicationDownloadManager;
    @Inject AuthenticationModel _authenticationModel;
    @Inject DpsCordovaWebViewFactory _webViewFactory;
    @Inject PinManager _pinManager;

    private final CollectionActivity _activity;
    private final HudViewController _hudViewController;
    private final CollectionFragment _fragment;
    /**
     * May be null; every read of it checks for that first.
     */
    private final LoadAt _loadAt;
    private final CollectionView _view;

    /**
     * Null until createContext; onResume and updateLifecycleWindows do nothing while it is null,
     * and updatePages runs only after it is set.
     */
    private CollectionContext _context = null;
    private CollectionElement _collectionElement = null;
    /**
     * Holds the controllers whose views are set as pages of _view; updatePages adds and unloads
     * them, and onDestroy unloads all of them.
     */
    private final Map<CollectionElement, AbstractEntityViewController> _controllers = new HashMap<>();
    private List<CollectionElement> _viewableElements = new ArrayList<>();
    /**
     * The focus of the last snapshot applied by updatePages, with _viewableElements. It is -1
     * before the first one, so the first call always counts as a focus change.
     */
    private int _focusIndex = -1;
    private boolean _destroyed = false;
    /**
     * True while _networkChangedHandler is subscribed, so a repeated failure offline does not
     * subscribe it twice.
     */
    private boolean _waitingForNetwork = false;
    /**
     * Allows one refresh of a shell collection per load; cleared when that refresh fails, so the
     * reload after reconnecting may refresh again.
     */
    private boolean _refreshed = false;
    /**
     * Set after the child page was loaded, so the second pass through onElementLoaded builds the
     * context instead of loading the page again.
     */
    private boolean _childPageLoaded = false;
    private Operation<?> _refreshOperation = null;

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _positionChangedHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
                @Override
                public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
                    // A ScrollDescriptor origin tells whether this controller caused the change
                    // and whether to animate. A swipe in this view already shows the focus, so the
                    // view is not moved; any other origin moves it without animation.
                    Object origin = change.getOrigin();
                    final boolean fromThisView = origin instanceof NavigationController.ScrollDescriptor
                            && ((NavigationController.ScrollDescriptor) origin).caller == CollectionViewController.this;
                    final boolean animate = origin instanceof NavigationController.ScrollDescriptor
                            && ((NavigationController.ScrollDescriptor) origin).animate;
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!_destroyed) {
                                updatePages(!fromThisView, animate);
                            }
                        }
                    });
                }
            };

    private final Signal.Handler<Void> _windowsInvalidatedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            // Posted instead of run, so the window update happens on the UI thread, where the
            // runnable checks _destroyed.
            _threadUtils.postOnUiThread(_updateWindowsRunnable, 0, true);
        }
    };

    private final Runnable _updateWindowsRunnable = new Runnable() {
        @Override
        public void run() {
            if (!_destroyed) {
                updateLifecycleWindows();
            }
        }
    };

    private final Signal.Handler<AbstractEntityViewController> _controllerLoadedHandler = new Signal.Handler<AbstractEntityViewController>() {
        @Override
        public void onDispatch(AbstractEntityViewController controller) {
            // Every load-state change of a page recomputes the windows; the transition view goes
            // only once the visible page reports that it has finished loading.
            _threadUtils.postOnUiThread(_updateWindowsRunnable, 0, true);
            if (controller.isVisibleToUser() && controller.hasFinishedLoading()) {
                _view.hideTransitionView();
            }
        }
    };

    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data) {
            // Subscribed only by onLoadFailed while offline. The first change that finds the
            // device online unsubscribes and starts the whole load again.
            if (_waitingForNetwork && _networkUtils.isOnline()) {
                _waitingForNetwork = false;
                _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
                load();
            }
        }
    };

    private final Signal.Handler<Operation<?>> _refreshStateHandler = new Signal.Handler<Operation<?>>() {
        @Override
        public void onDispatch(final Operation<?> operation) {
            if (operation.isDone()) {
                ((Signal) operation.getStateChangeSignal()).remove(this);
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A completion that is no longer the current refresh (onDestroy cleared
                        // it) is dropped.
                        if (_refreshOperation != operation) {
                            return;
                        }
                        _refreshOperation = null;
                        if (_destroyed) {
                            return;
                        }
                        // Success goes back through onElementLoaded with the same element, now
                        // refreshed; any other final state clears _refreshed and reports the
                        // failure.
                        if (operation.getState() == OperationState.COMPLETED) {
                            onElementLoaded(_collectionElement);
                        } else {
                            _refreshed = false;
                            onLoadFailed(operation.getThrowable());
                        }
                    }
                });
            }
        }
    };

    public CollectionViewController(CollectionActivity activity, HudViewController hudViewController,
                                    CollectionFragment fragment, LoadAt loadAt) {
        // Injection must come first: _viewFactory, used on the next lines, is an injected field.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _activity = activity;
        _hudViewController = hudViewController;
        _fragment = fragment;
        _loadAt = loadAt;
        _view = _viewFactory.createCollectionFragmentLayout(activity);
        _view.setListener(this);
        // Loading starts here, after the view exists, so getView can be used before the collection
        // arrives.
        load();
    }

    public CollectionView getView() {
        return _view;
    }

    public CollectionContext getCollectionContext() {
        return _context;
    }

    // ---------------------------------------------------------------------------------------
    // Loading
    // ---------------------------------------------------------------------------------------

    private void load() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the executor; the element or the exception is posted to the UI
                    // thread, and the element is dropped if the fragment was destroyed meanwhile.
                    final CollectionElement element = _collectionViewUtils.loadCollectionElement(_loadAt);
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!_destroyed) {
                                onElementLoaded(element);
                            }
                        }
                    });
                } catch (final Exception e) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLoadFailed(e);
                        }
                    });
                }
            }
        });
    }

    private void onElementLoaded(CollectionElement element) {
        // A null element or non-collection content only logs, and no page is shown.
        if (element == null || !(element.getContentElement() instanceof Collection)) {
            DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, "No collection to show for %s", _loadAt);
            return;
        }
        _collectionElement = element;
        Collection collection = (Collection) element.getContentElement();
        if (collection.isShell() || collection.getLeadingChunk() == null) {
            // A second pass after a refresh that still left the collection incomplete stops here
            // instead of refreshing again.
            if (_refreshed) {
                DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, "Collection %s has no elements after its refresh", DpsLog.getName(collection));
                return;
            }
            // The collection's own elements come with its refresh (the search itself for a
            // search collection).
            _refreshed = true;
            // The refresh's completion comes back through _refreshStateHandler.
            _refreshOperation = collection.refresh();
            ((Signal) _refreshOperation.getStateChangeSignal()).add(_refreshStateHandler);
            // An operation already done on return would never signal again, so the handler is
            // called directly.
            if (_refreshOperation.isDone()) {
                _refreshStateHandler.onDispatch(_refreshOperation);
            }
            return;
        }
        // The context is built once; a later pass that finds it set only updates
        // _collectionElement.
        if (_context == null) {
            // A find-element load with a child target first loads the page that holds the child;
            // the pass after that builds the context.
            if (!_childPageLoaded && _loadAt != null && _loadAt.getType() == LoadAt.Type.LOAD_VIA_FIND_ELEMENT
                    && _loadAt.getChildTarget() != null) {
                loadChildPage(element, collection);
                return;
            }
            createContext(element, collection);
        }
    }

    /**
     * Brings in the page of the collection that holds the element to open; the service answers
     * an element the collection does not hold with 404 (NOT_FOUND).
     */
    private void loadChildPage(final CollectionElement element, final Collection collection) {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks until the page is loaded, so it runs on the executor; any Throwable
                    // is reported on the UI thread.
                    collection.loadAtSync(new LoadAtTarget(_loadAt.getType(), _loadAt.getChildTarget()));
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Set even if the fragment was destroyed meanwhile; the destroyed
                            // check then skips the rest.
                            _childPageLoaded = true;
                            if (!_destroyed) {
                                onElementLoaded(element);
                            }
                        }
                    });
                } catch (final Throwable throwable) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLoadFailed(throwable);
                        }
                    });
                }
            }
        });
    }

    private void onLoadFailed(Throwable throwable) {
        // Logged even after destruction; nothing else is done then.
        DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, throwable, "Failed to load the collection for %s", _loadAt);
        if (_destroyed) {
            return;
        }
        // Whatever the error, an offline device waits for the network and loads again; only one
        // subscription is made at a time.
        if (!_networkUtils.isOnline() && !_waitingForNetwork) {
            // Tried again once the device is back online.
            _waitingForNetwork = true;
            _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        }
        if (throwable instanceof ViewerException) {
            Toast.makeText(_activity, ((ViewerException) throwable).getUserFacingErrorMessage(), Toast.LENGTH_LONG).show();
            // A search without hits has no page to show: its blank fragment goes, and the screen
            // it was opened from (with its collection context) is on top again.
            if (((ViewerException) throwable).getErrorCode() == ViewerExceptionCode.SEARCH_COLLECTION_NO_RESULTS
                    && _activity.getFocusCollectionFragment() == _fragment
                    && _activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // Back is pressed only when this fragment is the focused one and a back stack
                // entry exists to return to; otherwise the toast alone reports the empty search.
                _activity.onBackPressed();
            }
        }
    }

    private void createContext(CollectionElement element, Collection collection) {
        // The drawer is built from the publication's top-level content, or from this element when
        // there is none.
        CollectionElement drawerElement = MainApplication.getPublication().getCurrent().getTopLevelContent();
        if (drawerElement == null) {
            drawerElement = element;
        }
        // Any child target counts as open-to here, unlike isShowingOwnBrowsePage, which leaves out
        // get-entity loads.
        boolean isOpenTo = _loadAt != null && _loadAt.getChildTarget() != null;
        _context = _controllerFactory.createCollectionContext(_activity, _hudViewController, element,
                MainApplication.getPublication(), drawerElement, _fragment, _applicationDownloadManager, isOpenTo);
        // Both subscriptions are made once, here; onResume adds the memory handler again after
        // onPause removed it.
        _context.getScrollPositionManager().getPositionChangedSignal().add(_positionChangedHandler);
        _memoryManager.getLifecycleWindowsInvalidatedSignal().add(_windowsInvalidatedHandler);
        // Paging is off for a fragment showing its own browse page and for a collection without
        // horizontal navigation.
        _view.setPagingEnabled(collection.isHorizontalNavigationEnabled() && !isShowingOwnBrowsePage());

        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Showing collection %s", DpsLog.getName(collection));
        // The first layout moves the view to the focus without animation; the fragment gets the
        // context only after the pages exist.
        updatePages(true, false);
        _fragment.setCollectionContext(_context);
    }

    // ---------------------------------------------------------------------------------------
    // Pages
    // ---------------------------------------------------------------------------------------

    @Override
    public void onFocusIndexChanged(int newFocusIndex) {
        // Only a swipe in page mode with an index in range moves the scroll position. Naming this
        // controller as caller keeps the resulting change from moving the view back.
        if (_context != null && !isShowingOwnBrowsePage() && newFocusIndex >= 0 && newFocusIndex < _viewableElements.size()) {
            _context.getScrollPositionManager().setScrollPosition(_viewableElements.get(newFocusIndex),
                    new NavigationController.ScrollDescriptor(this, false), false);
        }
    }

    /**
     * Brings the pages in line with the scroll position.
     *
     * @param moveView whether the view must move to the focus (the change did not come from it)
     */
    private void updatePages(boolean moveView, boolean animate) {
        CollectionScrollPosition position = _context.getScrollPositionManager().getScrollPosition();
        List<CollectionElement> elements;
        if (isShowingOwnBrowsePage()) {
            // A fragment showing its own browse page has a single page, the fragment's collection
            // element.
            elements = new ArrayList<>(Collections.singletonList(_collectionElement));
        } else {
            elements = position.getViewableElements() != null
                    ? new ArrayList<>(position.getViewableElements()) : new ArrayList<CollectionElement>();
        }
        // Clamps the focus into the list. Example: focus index 7 with 5 elements gives 4; an empty
        // list gives max(0, min(7, -1)) = 0.
        int focus = Math.max(0, Math.min(position.getFocusIndex(), elements.size() - 1));
        // The focus also counts as changed when the index stays but the element there is a
        // different object, for example after elements were added before it. The size check guards
        // the lookup in the old list.
        boolean focusChanged = focus != _focusIndex
                || (focus < elements.size() && (_focusIndex >= _viewableElements.size()
                || _viewableElements.get(_focusIndex) != elements.get(focus)));
        _viewableElements = elements;
        _focusIndex = focus;
        _view.setPageCount(elements.size());

        // Worked example: focus 4 of 10 elements keeps pages 2 to 6, and focus 0 of 2 keeps pages
        // 0 and 1. An empty list gives first 0 and last -1, so nothing is kept or created.
        int first = Math.max(0, focus - PAGES_AROUND_FOCUS);
        int last = Math.min(elements.size() - 1, focus + PAGES_AROUND_FOCUS);
        List<CollectionElement> kept = elements.subList(first, last + 1);

        // Iterates over a copy of the keys because entries are removed during the loop; elements
        // outside the kept range, compared by identity, are unloaded and their pages removed.
        for (CollectionElement element : new ArrayList<>(_controllers.keySet())) {
            if (!containsIdentity(kept, element)) {
                unloadController(_controllers.remove(element));
            }
        }

        Dimension maxDimension = getMaxDimension();
        for (int i = first; i <= last; i++) {
            CollectionElement element = elements.get(i);
            int distance = Math.abs(i - focus);
            boolean visible = i == focus;
            AbstractEntityViewController controller = _controllers.get(element);
            if (controller == null) {
                // A new controller subscribes to load-state changes and gets the page size with
                // one visible column.
                controller = _controllerFactory.createEntityViewController(_context, element, distance, i, visible, false);
                controller.getLoadStateChangedSignal().add(_controllerLoadedHandler);
                controller.setMaxDimensions(maxDimension, 1);
                _controllers.put(element, controller);
            } else {
                controller.setViewableElementIndex(i);
                controller.setDistanceFromFocusCollectionElement(distance, visible);
                controller.setImmediateVisibility(visible);
            }
            // A signed offset: -2 for two before the focus, 1 for the next one.
            controller.updateFlattenedArticlePosition(i - focus);
            _view.setPage(i, controller.getView());
        }

        if (moveView) {
            _view.setFocusIndex(focus, animate);
        }
        // Media playback loses its focus content whenever the focused element changes.
        if (focusChanged) {
            _mediaManager.setFocusContent(null, _fragment);
        }
        // The windows are recomputed after the pages are set, so each controller's index is
        // already current.
        updateLifecycleWindows();
        if (!isShowingOwnBrowsePage()) {
            // The fragment's own browse page has no paging, so it never asks for more elements.
            loadMoreIfNeeded(position.getChunk(), focus, elements.size());
        }
    }

    /**
     * A search shows its results as the browse page of the search collection itself; a tapped
     * result then opens the results one by one in a new fragment. The launcher's collection and
     * one opened by name (a get-entity load names it as its child) show their own browse page
     * unless they open to their content; a load of an element (a tapped card, a drawer item) or
     * of a child shows the elements as pages. A top-level load shows pages only for a drawer
     * item picked in another collection (it names the drawer collection it came from); the
     * restart after a sign-out shows the browse page, as the launcher does.
     */
    public boolean isShowingOwnBrowsePage() {
        if (_loadAt != null && _loadAt.getType() == LoadAt.Type.LOAD_VIA_SEARCH) {
            return true;
        }
        boolean isOpenTo = _loadAt != null && ((_loadAt.getChildTarget() != null
                && _loadAt.getType() != LoadAt.Type.LOAD_VIA_GET_ENTITY)
                || _loadAt.getType() == LoadAt.Type.LOAD_VIA_ELEMENT_ID
                || (_loadAt.getType() == LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT
                && _loadAt.getTopLevelCollectionElementId() != null));
        // Before the element is loaded this is false. Worked example: a get-entity load with a
        // child target is not open-to, so a collection whose openTo is not CONTENT_VIEW shows its
        // own browse page. The same child target on a find-element load is open-to and shows
        // pages.
        return !isOpenTo && _collectionElement != null
                && ((Collection) _collectionElement.getContentElement()).getOpenTo() != Collection.OpenTo.CONTENT_VIEW;
    }

    private static boolean containsIdentity(List<CollectionElement> elements, CollectionElement element) {
        for (CollectionElement candidate : elements) {
            // Compares references, not equals, so only the very same element object counts as
            // kept.
            if (candidate == element) {
                return true;
            }
        }
        return false;
    }

    private Dimension getMaxDimension() {
        // Uses the laid-out size of the view, or the display size while the view's width or height
        // is still 0.
        if (_view.getWidth() > 0 && _view.getHeight() > 0) {
            return new Dimension(_view.getWidth(), _view.getHeight());
        }
        DisplayMetrics metrics = _activity.getResources().getDisplayMetrics();
        return new Dimension(metrics.widthPixels, metrics.heightPixels);
    }

    private void loadMoreIfNeeded(ISignalingPagedChunk chunk, int focus, int size) {
        // Worked example: with 20 loaded elements, a focus at index 17 or later (20 - 3) asks for
        // the next page, if the chunk is incomplete and has one.
        if (chunk != null && !chunk.isComplete() && chunk.getNextPage() != null
                && focus >= size - LOAD_MORE_THRESHOLD) {
            _context.getCollection().loadMoreElements(chunk, ISignalingPagedChunk.LoadMoreOption.NEXT);
        }
    }

    private void unloadController(AbstractEntityViewController controller) {
        // Unsubscribes before unloading, then takes the controller's view out of the pager.
        controller.getLoadStateChangedSignal().remove(_controllerLoadedHandler);
        controller.unloadController();
        _view.removePage(controller.getView());
    }

    // ---------------------------------------------------------------------------------------
    // Lifecycle window
    // ---------------------------------------------------------------------------------------

    /**
     * Hands the window out from the focus outwards (right before left at each distance). An
     * element inside the window and the memory budget gets its location's state; the others
     * release their content.
     */
    private void updateLifecycleWindows() {
        if (_context == null || _controllers.isEmpty()) {
            return;
        }
        List<AbstractEntityViewController> ordered = new ArrayList<>(_controllers.values());
        // Sorts by absolute distance and puts the right side first at equal distance. Example:
        // with focus 3 the order is 3, 4, 2, 5, 1, because db - da is negative when a lies right
        // of the focus.
        Collections.sort(ordered, new Comparator<AbstractEntityViewController>() {
            @Override
            public int compare(AbstractEntityViewController a, AbstractEntityViewController b) {
                int da = a.getViewableElementIndex() - _focusIndex;
                int db = b.getViewableElementIndex() - _focusIndex;
                if (Math.abs(da) != Math.abs(db)) {
                    return Math.abs(da) - Math.abs(db);
                }
                return db - da;
            }
        });

        // The window has one slot for each enabled location.
        int enabled = 0;
        for (WindowLocation location : WindowLocation.values()) {
            if (location.isEnabled()) {
                enabled++;
            }
        }
        WindowSize window = new WindowSize(enabled);
        // Every controller is told before any state is handed out.
        for (AbstractEntityViewController controller : ordered) {
            controller.onLifecycleUpdateStarting();
        }
        // Once a controller's memory estimate returns false, that controller still gets its state,
        // but each farther one gets EXIT_FAR. So do controllers at a disabled location or after
        // the window has no locations left.
        boolean withinMemory = true;
        for (AbstractEntityViewController controller : ordered) {
            WindowLocation location = locationFor(controller.getViewableElementIndex() - _focusIndex);
            if (withinMemory && location.isEnabled() && window.hasRemainingLocations()) {
                controller.updateWindowSize(window);
                withinMemory = controller.addMemoryEstimate(location);
                controller.setContentLifecycle(location, location.getLifecycleState());
            } else {
                controller.setContentLifecycle(location, IContentLifecycle.LifecycleState.EXIT_FAR);
            }
        }
    }

    private static WindowLocation locationFor(int distance) {
        // Offsets of two or more on either side are far.
        switch (distance) {
            case 0:
                return WindowLocation.IN_VIEW;
            case 1:
                return WindowLocation.NEAR_RIGHT;
            case -1:
                return WindowLocation.NEAR_LEFT;
            default:
                return distance > 0 ? WindowLocation.FAR_RIGHT : WindowLocation.FAR_LEFT;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Fragment lifecycle
    // ---------------------------------------------------------------------------------------

    public void setFragmentAdded(boolean fragmentAdded) {
        // Forwarded to each controller that is now kept; controllers created later are not told.
        for (AbstractEntityViewController controller : _controllers.values()) {
            controller.setFragmentAdded(fragmentAdded);
        }
    }

    /**
     * A resumed fragment follows memory pressure again and catches up with it.
     */
    public void onResume() {
        // Nothing happens before the context exists; createContext subscribes on its own.
        if (_context != null) {
            _memoryManager.getLifecycleWindowsInvalidatedSignal().add(_windowsInvalidatedHandler);
            updateLifecycleWindows();
        }
    }

    /**
     * A fragment in the background leaves the window alone until it resumes.
     */
    public void onPause() {
        _memoryManager.getLifecycleWindowsInvalidatedSignal().remove(_windowsInvalidatedHandler);
    }

    public void onDestroy() {
        // Set first, so runnables already posted see it and do nothing.
        _destroyed = true;
        _memoryManager.getLifecycleWindowsInvalidatedSignal().remove(_windowsInvalidatedHandler);
        _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
        if (_refreshOperation != null) {
            ((Signal) _refreshOperation.getStateChangeSignal()).remove(_refreshStateHandler);
            _refreshOperation = null;
        }
        // Each controller is unloaded and its page removed before the map is cleared.
        for (AbstractEntityViewController controller : _controllers.values()) {
            unloadController(controller);
        }
        _controllers.clear();
        _view.removeAllPages();
        if (_context != null) {
            _context.getScrollPositionManager().getPositionChangedSignal().remove(_positionChangedHandler);
            // The context is destroyed last, after no page or handler can reach it any more.
            _context.onDestroy();
        }
    }
}
