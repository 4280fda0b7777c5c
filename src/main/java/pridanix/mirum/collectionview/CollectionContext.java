/*
 * Builds and holds the per-fragment controllers of a collection view and gives them to one another
 * through getters. The constructor creates the binding service, scroll position manager, download
 * manager, back stack, navigation controller and metering dwell manager, then passes itself to
 * those that need it. It also registers the fragment's download manager with the application-wide
 * one. getOverlay lazily creates and caches video overlay view models. onDestroy undoes the
 * registration and tears down the scroll and download managers, so it must be called once the
 * fragment is finished with the context.
 */
package pridanix.mirum.collectionview;

import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.articlemodel.VideoOverlay;
import pridanix.mirum.collectionview.controller.BackStackManager;
import pridanix.mirum.collectionview.controller.CollectionScrollPositionManager;
import pridanix.mirum.collectionview.controller.HudViewController;
import pridanix.mirum.collectionview.controller.NavigationController;
import pridanix.mirum.collectionview.controller.ViewControllerFactory;
import pridanix.mirum.collectionview.model.AbstractContentViewModel;
import pridanix.mirum.collectionview.model.VideoOverlayViewModel;
import pridanix.mirum.collectionview.paywall.MeteringDwellManager;
import pridanix.mirum.content.overlays.binding.OverlayBindingActionService;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.CollectionScrollPosition;
import pridanix.mirum.model.Publication;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.model.joins.UnversionedReference;
import pridanix.mirum.operation.article.ApplicationDownloadManager;
import pridanix.mirum.operation.article.CollectionDownloadManager;

import java.util.HashMap;
import java.util.Map;

/**
 * An object containing context information for a single CollectionFragment
 * (e.g., the Activity and Fragment objects to which the CollectionFragment belongs). Provides references to the shared
 * objects used by the owning CollectionFragment.
 */
public class CollectionContext {

    private final CollectionActivity _activity;
    private final HudViewController _hudViewController;
    private final CollectionElement _collectionElement;
    private final CollectionElement _drawerCollectionElement;
    private final UnversionedReference<Publication> _publication;
    private final CollectionFragment _fragment;
    private final OverlayBindingActionService _bindingService;
    private final CollectionScrollPositionManager _scrollPositionManager;
    private final CollectionDownloadManager _collectionDownloadManager;
    private final ApplicationDownloadManager _applicationDownloadManager;
    private final BackStackManager _backStackManager;
    private final NavigationController _navController;
    private final MeteringDwellManager _meteringDwellManager;

    /**
     * Caches one view model per overlay, looked up through the overlay's equals and hashCode. Only
     * getOverlay touches it, under a lock on the map itself.
     */
    private final Map<Overlay, AbstractContentViewModel<?>> _currentOverlays = new HashMap<>();

    private Dimension _targetDimension = null;

    public CollectionContext(CollectionActivity activity, HudViewController hudViewController, CollectionElement collectionElement,
                             UnversionedReference<Publication> publication, CollectionElement drawerCollectionElement,
                             CollectionFragment fragment, ApplicationDownloadManager applicationDownloadManager,
                             ViewControllerFactory controllerFactory, boolean isExecutingOpenTo) {
        _activity = activity;
        _hudViewController = hudViewController;
        _collectionElement = collectionElement;
        _publication = publication;
        _drawerCollectionElement = drawerCollectionElement;
        _fragment = fragment;
        _bindingService = controllerFactory.createOverlayBindingActionService(fragment);
        // The content element is cast to Collection here and in getCollection. A collection
        // element whose content is not a Collection fails with a ClassCastException during
        // construction.
        _scrollPositionManager = controllerFactory.createCollectionScrollPositionManager(_collectionElement,
                ((Collection)_collectionElement.getContentElement()), CollectionScrollPositionManager.ScrollPositionManagerMode.COLLECTION_FRAGMENT, isExecutingOpenTo);
        // The download manager is created after the scroll position manager because it takes that
        // manager as an argument.
        _collectionDownloadManager = controllerFactory.createCollectionDownloadManager(_collectionElement, _scrollPositionManager);
        _applicationDownloadManager = applicationDownloadManager;
        // This registration is undone in onDestroy. A context that is dropped without onDestroy
        // stays registered with the application download manager.
        _applicationDownloadManager.addFragmentDownloadManager(_collectionDownloadManager);
        _backStackManager = new BackStackManager();
        _navController = new NavigationController(_backStackManager);
        // Both postConstruct calls run before _meteringDwellManager is assigned. During these
        // calls getMeteringDwellManager() still returns null.
        _bindingService.postConstruct(this);
        _navController.postConstruct(this);
        // Created last, so the factory receives a context whose other controllers are already
        // built.
        _meteringDwellManager = controllerFactory.createMeteringDwellManager(this, _scrollPositionManager);
    }

    public CollectionActivity getActivity() {
        return _activity;
    }

    public CollectionFragment getFragment() {
        return _fragment;
    }

    public OverlayBindingActionService getOverlayBindingActionService() {
        return _bindingService;
    }

    public CollectionDownloadManager getCollectionDownloadManager() {
        return _collectionDownloadManager;
    }

    public NavigationController getNavigationController() {
        return _navController;
    }

    public MeteringDwellManager getMeteringDwellManager() {
        return _meteringDwellManager;
    }

    public CollectionScrollPositionManager getScrollPositionManager() {
        return _scrollPositionManager;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public Collection getCollection() {
        return ((Collection)_collectionElement.getContentElement());
    }

    public UnversionedReference<Publication> getPublication() {
        return _publication;
    }

    public CollectionElement getDrawerCollectionElement() {
        return _drawerCollectionElement;
    }

    public Collection getDrawerCollection() {
        return ((Collection)_drawerCollectionElement.getContentElement());
    }

    public HudViewController getHudViewController() {
        return _hudViewController;
    }

    /**
     * Returns the element at the scroll position's focus index, or null when that index is past
     * the end. For example, a focus index of 3 with 3 viewable elements gives null.
     */
    public CollectionElement getCollectionElementInFocus() {
        CollectionScrollPosition scrollPosition = _scrollPositionManager.getScrollPosition();
        int focusIndex = scrollPosition.getFocusIndex();
        return focusIndex < scrollPosition.getViewableElements().size() ? scrollPosition.getViewableElements().get(focusIndex) : null;
    }

    public void setTargetDimension(Dimension dim) {
        _targetDimension = dim;
    }

    /**
     * Returns the cached view model for the overlay, or creates one on first request. Only
     * VideoOverlay instances get a view model. Any other overlay type returns null and is not
     * cached, so it is checked again on each call. The article and collection element are used
     * only when the model is first created; later calls with different arguments get the existing
     * model.
     */
    public AbstractContentViewModel<?> getOverlay(Overlay overlay, Article article, CollectionElement collectionElement) {
        synchronized (_currentOverlays) {
            AbstractContentViewModel<?> viewModel = _currentOverlays.get(overlay);
            if (viewModel == null) {
                if (overlay instanceof VideoOverlay) {
                    viewModel = new VideoOverlayViewModel((VideoOverlay)overlay, article, collectionElement);
                    _currentOverlays.put(overlay, viewModel);
                } else {
                    return null;
                }
            }
            return viewModel;
        }
    }

    /**
     * Purges the fragment's download manager before detaching it from the application manager,
     * then shuts down the scroll position manager. This reverses the wiring done in the
     * constructor.
     */
    public void onDestroy() {
        _collectionDownloadManager.purgeAndDestroy();
        _applicationDownloadManager.removeFragmentDownloadManager(_collectionDownloadManager);
        _scrollPositionManager.onDestroy();
    }

    public boolean isTopLevelElement() {
        // Compares references, not equals. It is true only when the same CollectionElement object
        // was passed as both the collection and the drawer element.
        return _drawerCollectionElement == _collectionElement;
    }
}
