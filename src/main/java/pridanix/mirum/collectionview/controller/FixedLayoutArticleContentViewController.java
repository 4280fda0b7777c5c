/*
 * Shows a fixed-layout article as pages placed at their tile bounds in a scalable 2D scroll view,
 * with overlay views stacked over them in one frame container. The constructor takes the start
 * page from the navigation controller. setMaxDimensions derives the scale, lays out any existing
 * views again and scrolls to that page. setContentLifecycle creates every tile and overlay view on
 * its first call outside EXIT_FAR and destroys them on EXIT_FAR, grading each view by its page
 * distance from _currentPage, which onLifecycleUpdateStarting refreshes from the scroll offset.
 * The article counts as ready only once the current page's tile is fully ready.
 */
package pridanix.mirum.collectionview.controller;

import pridanix.mirum.MainApplication;
import pridanix.mirum.analytics.ArticleEvents;
import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.articlemodel.Asset;
import pridanix.mirum.articlemodel.Dimension;
import pridanix.mirum.articlemodel.LayoutType;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.articlemodel.PdfAsset;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.content.AssetView;
import pridanix.mirum.content.IContent;
import pridanix.mirum.content.LoadPriority;
import pridanix.mirum.content.PdfAssetRenderer;
import pridanix.mirum.content.PdfAssetView;
import pridanix.mirum.content.RendererFactory;
import pridanix.mirum.content.ScrollView2D;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.content.overlays.IOverlayDataStore;
import pridanix.mirum.content.overlays.IOverlayView;
import pridanix.mirum.content.overlays.OverlayFactory;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.Tile;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.factories.ViewFactory;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * View controller for fixed-layout articles: the article's tiles (PDF or bitmap pages) laid out
 * at their bounds in a 2D scroll view, each page scaled to fit the screen and scrolling snapping
 * to whole pages, with the article's overlays (built by {@link OverlayFactory}) over them at their
 * bounds. Tile and overlay views are created while the article is inside the lifecycle window and
 * released when it leaves it; the page in view is rendered first.
 */
public class FixedLayoutArticleContentViewController extends AbstractArticleContentViewController {

    /**
     * Filled by the inject call in the constructor and null before it, so injection must come
     * before _viewFactory is used to build the scroll view.
     */
    @Inject ViewFactory _viewFactory;
    @Inject RendererFactory _rendererFactory;
    @Inject OverlayFactory _overlayFactory;

    protected final CollectionElement _collectionElement;
    protected final Article _article;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final SignalFactory _signalFactory;

    protected final ScrollView2D _scrollView;
    private final FrameLayout _pageContainer;
    /**
     * One helper per article tile, in the article's tile order; the list index is the page number
     * used by showPage, pageInView and the lifecycle distances.
     */
    private final List<FixedLayoutTileHelper> _tiles = new ArrayList<>();
    /**
     * Holds entries only while _contentLoaded is true: loadTiles puts a view for every helper and
     * releaseTiles clears it. setContentLifecycle looks up every helper here and relies on
     * loadTiles having run just before.
     */
    private final Map<FixedLayoutTileHelper, AssetView> _tileViews = new HashMap<>();
    /**
     * Keyed by Overlay so an overlay lying on several tiles gets one view; linked so relayout and
     * lifecycle passes visit overlays in the order loadTiles added them.
     */
    private final Map<Overlay, IOverlayView> _overlayViews = new LinkedHashMap<>();
    /** Overlay states (e.g. of multi-state overlays) kept while their views are recreated. */
    private final Map<String, Object> _overlayData = new HashMap<>();
    /**
     * Handed to every overlay view built by the factory; _overlayData outlives releaseTiles, so a
     * recreated overlay can read back the state it stored under its id.
     */
    private final IOverlayDataStore _overlayDataStore = new IOverlayDataStore() {
        @Override
        public Object getOverlayData(String overlayId) {
            return _overlayData.get(overlayId);
        }

        @Override
        public void setOverlayData(String overlayId, Object data) {
            _overlayData.put(overlayId, data);
        }
    };

    /**
     * Size of one page in article units: the article's dimensions, else the first tile's, else
     * 1×1. It is the divisor for the scale and the page index, so setMaxDimensions and pageInView
     * give up when its width or height is not positive.
     */
    private Dimension _pageSize;
    /**
     * Maps article units to pixels; stays 1 until setMaxDimensions gets a usable size, and views
     * are created with whatever value it has at that moment.
     */
    private float _scale = 1f;
    private int _distanceFromFocusArticle;
    private int _currentPage = 0;
    /**
     * True between loadTiles and releaseTiles; stops views from being created or released twice.
     */
    private boolean _contentLoaded = false;

    /**
     * Runs when a tile reports a readiness change and directly at the end of setContentLifecycle.
     * Only the current page's tile reaching FULL marks the article ready; other tiles finishing
     * have no effect.
     */
    private final Signal.Handler<IContent> _tileReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent content) {
            AssetView current = currentTileView();
            if (content == current && content.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL) {
                setReadyToDisplay(true);
            }
        }
    };

    /**
     * Serves links that ask for a page of this article once it exists. It also consumes the
     * pending page stored for the same request, so a controller built later for this element does
     * not jump to that page again.
     */
    private final Signal.Handler<NavigationController.PageRequest> _pageRequestHandler = new Signal.Handler<NavigationController.PageRequest>() {
        @Override
        public void onDispatch(NavigationController.PageRequest request) {
            if (request.element == _collectionElement) {
                _context.getNavigationController().consumePendingPage(_collectionElement);
                showPage(request.page, true);
            }
        }
    };

    public FixedLayoutArticleContentViewController(CollectionContext context, CollectionElement collectionElement, int windowIndex,
                                                   boolean activateController, SignalFactory signalFactory,
                                                   CollectionEvents collectionEvents, ArticleEvents articleEvents) {
        super(context, signalFactory);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _collectionElement = collectionElement;
        _article = (Article) collectionElement.getContentElement();
        _signalFactory = signalFactory;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _distanceFromFocusArticle = windowIndex;
        _visibleToUser = activateController;

        for (Tile tile : _article.getTiles()) {
            _tiles.add(new FixedLayoutTileHelper(tile));
        }
        _pageSize = _article.getDimensions() != null ? _article.getDimensions()
                : (_tiles.isEmpty() ? new Dimension(1, 1) : _tiles.get(0).tile.dimensions);

        _scrollView = _viewFactory.createScrollView(context.getActivity());
        _pageContainer = new FrameLayout(context.getActivity());
        // The container starts at 0×0; setMaxDimensions gives it the scaled extent of all tiles.
        _scrollView.addView(_pageContainer, new FrameLayout.LayoutParams(0, 0));
        _scrollView.setScalingEnabled(true);
        _context.getNavigationController().getPageRequestSignal().add(_pageRequestHandler);

        // Neighbours reached by paging backwards open at their last page.
        NavigationController.ArticleBoundary boundary = _context.getNavigationController().consumeArticlePosition(_collectionElement);
        if (boundary == NavigationController.ArticleBoundary.LAST) {
            _currentPage = Math.max(0, _tiles.size() - 1);
        }
        // A page requested by a link overrides the boundary and is clamped to the last page. For
        // example, page 9 of a 4-page article opens page 3; with no tiles both rules give 0.
        int pendingPage = _context.getNavigationController().consumePendingPage(_collectionElement);
        if (pendingPage >= 0) {
            _currentPage = Math.min(pendingPage, Math.max(0, _tiles.size() - 1));
        }
        // A controller created already in focus reports the open and the view here, because
        // setDistanceFromFocusArticle calls onFocus only when the distance changes to 0.
        if (_distanceFromFocusArticle == 0) {
            onFocus();
        }
    }

    @Override
    View getView() {
        return _scrollView;
    }

    /**
     * Width of one page in article units.
     */
    protected int getPageWidth() {
        return _pageSize.width;
    }

    protected boolean isHorizontal() {
        return _article.getLayoutPolicy() == LayoutType.HORIZONTAL;
    }

    /**
     * The scale at which one page is shown: the whole page fits the available area.
     */
    protected float computeScale(Dimension maxDimensions) {
        // Example: a 768×1024 page in a 1536×1800 area gives min(2.0, 1.758) = 1.758, so the
        // height fits exactly and the width leaves a margin.
        return Math.min((float) maxDimensions.width / _pageSize.width, (float) maxDimensions.height / _pageSize.height);
    }

    /**
     * CHUNK makes scrolling snap to page-sized chunks; subclasses may return another type.
     */
    protected ScrollView2D.SnappingType getSnappingType() {
        return ScrollView2D.SnappingType.CHUNK;
    }

    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);
        // With no size or a degenerate page, the previous scale and layout are kept.
        if (maxDimensions == null || _pageSize.width <= 0 || _pageSize.height <= 0) {
            return;
        }
        _scale = computeScale(maxDimensions);
        Rect extent = new Rect();
        // The union of all tile bounds in article units is the full content extent. For example,
        // three 768-wide pages at left 0, 768 and 1536 give a width of 2304.
        for (FixedLayoutTileHelper helper : _tiles) {
            extent.union(helper.tile.bounds);
        }
        int pageWidth = Math.round(_pageSize.width * _scale);
        int pageHeight = Math.round(_pageSize.height * _scale);
        _pageContainer.setLayoutParams(new FrameLayout.LayoutParams(Math.round(extent.width() * _scale),
                Math.round(extent.height() * _scale)));
        // Views created earlier were laid out at the old scale, so their layout params are set
        // again at the new one.
        for (Map.Entry<FixedLayoutTileHelper, AssetView> entry : _tileViews.entrySet()) {
            entry.getValue().setLayoutParams(tileLayoutParams(entry.getKey().tile));
        }
        for (Map.Entry<Overlay, IOverlayView> entry : _overlayViews.entrySet()) {
            entry.getValue().getView().setLayoutParams(boundsLayoutParams(entry.getKey().bounds));
        }
        _scrollView.setScalingLimits(1f, 3f, 1f, true);
        // Passes the page size in pixels and the extent measured in pages on each axis, e.g. 2304
        // / 768 = 3 pages across and 1 down.
        _scrollView.setDimensionsOfScrollableContent(getSnappingType(), pageWidth, (float) extent.width() / _pageSize.width,
                pageHeight, (float) extent.height() / _pageSize.height, false);
        // The current page's pixel position changed with the scale, so the view scrolls to it
        // again.
        showPage(_currentPage, false);
    }

    private FrameLayout.LayoutParams tileLayoutParams(Tile tile) {
        return boundsLayoutParams(tile.bounds);
    }

    /**
     * Converts article-unit bounds to a pixel size plus top-left margins in the container. For
     * example, bounds (768,0,1536,1024) at scale 0.5 give 384×512 with a left margin of 384.
     */
    private FrameLayout.LayoutParams boundsLayoutParams(Rect bounds) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(bounds.width() * _scale),
                Math.round(bounds.height() * _scale));
        params.leftMargin = Math.round(bounds.left * _scale);
        params.topMargin = Math.round(bounds.top * _scale);
        return params;
    }

    private void showPage(int page, boolean animated) {
        // An out-of-range page, and any page when there are no tiles, is ignored and leaves
        // _currentPage unchanged.
        if (page < 0 || page >= _tiles.size()) {
            return;
        }
        _currentPage = page;
        Rect bounds = _tiles.get(page).tile.bounds;
        _scrollView.scrollToScaledPosition(Math.round(bounds.left * _scale), Math.round(bounds.top * _scale), animated, true);
    }

    /**
     * The page the scroll view shows now.
     */
    private int pageInView() {
        if (_tiles.isEmpty() || _pageSize.width <= 0 || _pageSize.height <= 0) {
            return 0;
        }
        // Divides the scroll offset by one scaled page and rounds to the nearest page, reading
        // only the layout policy's axis. For example, with 768-unit pages at scale 0.5 (384 px),
        // scrollX 600 gives round(1.56) = 2; the result is then clamped to a valid page.
        int page = isHorizontal()
                ? Math.round(_scrollView.getScrollX() / (_pageSize.width * _scale))
                : Math.round(_scrollView.getScrollY() / (_pageSize.height * _scale));
        return Math.max(0, Math.min(_tiles.size() - 1, page));
    }

    private AssetView currentTileView() {
        // Returns null when there are no tiles or the views are not loaded; the min keeps a stale
        // _currentPage inside the list.
        return _tiles.isEmpty() ? null : _tileViews.get(_tiles.get(Math.min(_currentPage, _tiles.size() - 1)));
    }

    // ---------------------------------------------------------------------------------------
    // Lifecycle
    // ---------------------------------------------------------------------------------------

    @Override
    void onLifecycleUpdateStarting() {
        // Before a lifecycle pass, takes the page the user scrolled to so that distances are
        // measured from it. Before loading, the scroll offset means nothing, so the requested page
        // is kept.
        if (_contentLoaded) {
            _currentPage = pageInView();
        }
    }

    @Override
    void updateWindowSize(WindowSize windowSize) {
        windowSize.consumeVerticalSlice();
    }

    /**
     * Fits while the pages kept for the location need at most a quarter of the heap.
     */
    @Override
    boolean addMemoryEstimate(WindowLocation windowLocation) {
        // Sums the estimates of the views that exist now for the location's state. Before
        // loadTiles both maps are empty, so the estimate is 0.
        long estimate = 0;
        for (AssetView view : _tileViews.values()) {
            estimate += view.getMemoryEstimate(windowLocation.getLifecycleState());
        }
        for (IOverlayView view : _overlayViews.values()) {
            estimate += view.getMemoryEstimate(windowLocation.getLifecycleState());
        }
        return estimate < Runtime.getRuntime().maxMemory() / 4;
    }

    @Override
    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState state) {
        // EXIT_FAR frees all views; any other state first makes sure they exist.
        if (state == IContentLifecycle.LifecycleState.EXIT_FAR) {
            releaseTiles();
            return;
        }
        loadTiles();
        // Each tile is graded by its distance from the current page. For example, with page 2
        // current and the article IN_VIEW, page 2 is in view, pages 1 and 3 are near and page 0 is
        // far.
        for (int i = 0; i < _tiles.size(); i++) {
            setLifecycle(_tileViews.get(_tiles.get(i)).getLifecycleDelegate(), Math.abs(i - _currentPage), windowLocation, state);
        }
        // An overlay follows the nearest of the pages it lies on; those on the page in view have
        // the focus (and may start by themselves).
        for (Map.Entry<Overlay, IOverlayView> entry : _overlayViews.entrySet()) {
            // Stays Integer.MAX_VALUE only for an overlay that lists no tiles, which setLifecycle
            // treats as far when the article is IN_VIEW.
            int pagesAway = Integer.MAX_VALUE;
            for (Tile tile : entry.getKey().tiles) {
                pagesAway = Math.min(pagesAway, Math.abs(tile.index - _currentPage));
            }
            IContentLifecycle lifecycle = entry.getValue().getLifecycleDelegate();
            setLifecycle(lifecycle, pagesAway, windowLocation, state);
            if (state == IContentLifecycle.LifecycleState.IN_VIEW && pagesAway == 0) {
                lifecycle.onFocus();
            } else {
                lifecycle.onUnfocus();
            }
        }
        // Checks readiness again, because the current tile may already have been FULL before this
        // pass made it the current one.
        AssetView current = currentTileView();
        if (current != null) {
            _tileReadyHandler.onDispatch(current);
        }
    }

    /**
     * Inside an in-view article, only the current page is in view, adjacent pages are near and the
     * rest are far. In a near or far article every item takes the article's state together with
     * its page distance, and any other state puts it outside.
     */
    private static void setLifecycle(IContentLifecycle lifecycle, int pagesAway, WindowLocation windowLocation,
                                     IContentLifecycle.LifecycleState state) {
        switch (state) {
            case IN_VIEW:
                if (pagesAway == 0) {
                    lifecycle.onInView();
                } else if (pagesAway == 1) {
                    lifecycle.onNear(pagesAway, windowLocation);
                } else {
                    lifecycle.onFar(pagesAway, windowLocation);
                }
                break;
            case NEAR:
                lifecycle.onNear(pagesAway, windowLocation);
                break;
            case FAR:
                lifecycle.onFar(pagesAway, windowLocation);
                break;
            default:
                lifecycle.onOutside();
                break;
        }
    }

    /**
     * Creates views for every tile in one pass; setContentLifecycle grades them right after.
     */
    private void loadTiles() {
        if (_contentLoaded) {
            return;
        }
        _contentLoaded = true;
        for (FixedLayoutTileHelper helper : _tiles) {
            AssetView view = createTileView(helper.tile.content);
            // Hooks the tile's readiness changes to _tileReadyHandler; releaseTiles removes the
            // hook again.
            view.getLifecycleDelegate().addReadyToDisplayHandler(_tileReadyHandler);
            _tileViews.put(helper, view);
            _pageContainer.addView(view, tileLayoutParams(helper.tile));
        }
        // Overlays go over the pages, each once even when it lies on several.
        for (FixedLayoutTileHelper helper : _tiles) {
            for (Overlay overlay : helper.tile.overlays) {
                // Overlays without bounds can't be placed and are skipped. One the factory can't
                // build is logged and left out of the map, so a later tile or the next load tries
                // it again.
                if (!_overlayViews.containsKey(overlay) && overlay.bounds != null) {
                    IOverlayView view = _overlayFactory.contentForOverlay(_context, _collectionElement, _article, overlay, _scale, _overlayDataStore);
                    if (view == null) {
                        DpsLog.w(DpsLogCategory.OVERLAYS, "No view for overlay %s of %s", overlay, _article.getId());
                        continue;
                    }
                    _overlayViews.put(overlay, view);
                    _pageContainer.addView(view.getView(), boundsLayoutParams(overlay.bounds));
                }
            }
            helper.setLoadState(FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS);
        }
        // The views now exist, so the scroll view moves to the current page.
        showPage(_currentPage, false);
    }

    private AssetView createTileView(Asset asset) {
        // PDF tiles get a PdfAssetView with a PDF renderer and every other asset a plain
        // AssetView; both take _scale as it is at creation.
        if (asset instanceof PdfAsset) {
            PdfAssetRenderer renderer = (PdfAssetRenderer) _rendererFactory.rendererForPdfAsset(_article, (PdfAsset) asset, true, null);
            return new PdfAssetView(_context, (PdfAsset) asset, renderer, LoadPriority.ContentType.TILE_FOREGROUND, _scale, 1f, _signalFactory);
        }
        return new AssetView(_context, asset, _rendererFactory.rendererForAsset(_article, asset),
                LoadPriority.ContentType.TILE_FOREGROUND, _scale, 1f, _signalFactory);
    }

    /**
     * Undoes loadTiles: unhooks the ready handler, sends every tile and overlay its far exit,
     * drops all views and marks the article not ready. Overlay data is kept.
     */
    private void releaseTiles() {
        if (!_contentLoaded) {
            return;
        }
        _contentLoaded = false;
        for (Map.Entry<FixedLayoutTileHelper, AssetView> entry : _tileViews.entrySet()) {
            IContentLifecycle lifecycle = entry.getValue().getLifecycleDelegate();
            lifecycle.removeReadyToDisplayHandler(_tileReadyHandler);
            lifecycle.onExitFar();
            entry.getKey().setLoadState(FixedLayoutTileHelper.TileLoadState.NONE);
        }
        for (IOverlayView view : _overlayViews.values()) {
            view.getLifecycleDelegate().onExitFar();
        }
        _tileViews.clear();
        _overlayViews.clear();
        _pageContainer.removeAllViews();
        setReadyToDisplay(false);
    }

    /**
     * Only content on the current page switches between in view and near at distance 0: its tile
     * plus the overlays that list that page. Other pages keep their state.
     */
    @Override
    void setImmediateVisibility(boolean isVisibleToUser) {
        _visibleToUser = isVisibleToUser;
        List<IContent> onPage = new ArrayList<>();
        AssetView current = currentTileView();
        if (current != null) {
            onPage.add(current);
        }
        for (Map.Entry<Overlay, IOverlayView> entry : _overlayViews.entrySet()) {
            for (Tile tile : entry.getKey().tiles) {
                if (tile.index == _currentPage) {
                    onPage.add(entry.getValue());
                    break;
                }
            }
        }
        for (IContent content : onPage) {
            if (isVisibleToUser) {
                content.getLifecycleDelegate().onInView();
            } else {
                content.getLifecycleDelegate().onNear(0, WindowLocation.NEAR_RIGHT);
            }
        }
    }

    @Override
    void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
        // Only transitions act: entering focus reports the view and leaving focus persists the
        // element in the background. A move between two non-zero distances does neither.
        if (_distanceFromFocusArticle != 0 && distanceFromFocusArticle == 0) {
            onFocus();
        } else if (_distanceFromFocusArticle == 0 && distanceFromFocusArticle != 0) {
            _collectionElement.backgroundPersist();
        }
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
    }

    private void onFocus() {
        CollectionElement parent = _context.getCollectionElement();
        if (parent != null) {
            _collectionEvents.trackOpen(parent, _context);
        }
        _articleEvents.trackView(_collectionElement);
    }

    @Override
    public void setContentScaleToDefault() {
        _scrollView.setScaleToDefault();
    }

    @Override
    void unloadController() {
        // Unhooks from the shared navigation controller before releasing views, so a later page
        // request doesn't reach this controller.
        _context.getNavigationController().getPageRequestSignal().remove(_pageRequestHandler);
        releaseTiles();
        _collectionElement.backgroundPersist();
    }
}
