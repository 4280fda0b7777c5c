/*
 * Shows one asset from an article overlay inside a 2D scroll view that can be panned and zoomed
 * once it is activated. The constructor injects its factories and builds the content: a single
 * AssetView for raster assets, or a CrossfadeView pairing two renderings for PDF assets. It then
 * derives the scale limits and starting scroll position from the overlay bounds and initial
 * viewport, and installs tap handlers. setOverlayEnabled is the shared switch: a single tap on
 * hidden content shows it and unlocks scrolling, while a double tap, loss of focus or construction
 * hides it and snaps back. Lifecycle events are forwarded to the content view's own delegate.
 */
package pridanix.mirum.content.overlays;

import pridanix.mirum.MainApplication;
import pridanix.mirum.articlemodel.ImagePanOverlay;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.articlemodel.PdfAsset;
import pridanix.mirum.articlemodel.RasterAsset;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.WindowLocation;
import pridanix.mirum.content.AssetView;
import pridanix.mirum.content.CrossfadeView;
import pridanix.mirum.content.IContent;
import pridanix.mirum.content.LoadPriority;
import pridanix.mirum.content.RendererFactory;
import pridanix.mirum.content.ScrollView2D;
import pridanix.mirum.content.delegates.ContentLifecycleDelegate;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.factories.ViewFactory;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import javax.inject.Inject;

/**
 * Implements a pannable and zoomable asset overlay inside a 2D scroll view.
 */
public class ImagePanOverlayView implements IOverlayView {
    /**
     * These fields are package-private so the inject adapter in this package can assign them, and
     * they stay null until the graph injection in the constructor runs.
     */
    @Inject RendererFactory _rendererFactory;
    @Inject ViewFactory _viewFactory;

    private final CollectionElement _collectionElement;
    private final Article _article;
    private final ImagePanOverlay _overlay;
    private final IContent _contentView;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final ScrollView2D _scrollView;
    private final boolean _scalingEnabled;
    private final int _initialScrollX;
    private final int _initialScrollY;

    public ImagePanOverlayView(CollectionContext context, CollectionElement collectionElement, Article article, ImagePanOverlay overlay, float anchorScale, SignalFactory signalFactory) {
        if (context == null || article == null || overlay == null) {
            throw new IllegalArgumentException("Context, article, and overlay must not be null");
        }

        // This must come before any use of _rendererFactory or _viewFactory below, because those
        // fields are only filled by this call.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _collectionElement = collectionElement;
        _article = article;
        _overlay = overlay;
        Rect initialViewport;
        // Without an explicit viewport, the whole asset is the starting view; for example, an
        // 800x1200 asset gives Rect(0, 0, 800, 1200).
        if (_overlay.initialViewport == null) {
            initialViewport = new Rect(0, 0, _overlay.asset.size.width, _overlay.asset.size.height);
        } else {
            initialViewport = _overlay.initialViewport;
        }

        // Any asset that is neither raster nor PDF is rejected, so _contentView is always assigned
        // once this block completes.
        if (_overlay.asset instanceof RasterAsset) {
            _contentView = new AssetView(context, _overlay.asset, _rendererFactory.rendererForAsset(article, overlay.asset), LoadPriority.ContentType.OVERLAY, anchorScale, 1.0f, signalFactory);
        } else if (_overlay.asset instanceof PdfAsset) {
            // Crossfade between a regular rendering and a viewport rendering of the pdf
            AssetView foreground = new AssetView(context, _overlay.asset, _rendererFactory.rendererForAsset(article, overlay.asset), LoadPriority.ContentType.OVERLAY, anchorScale, 1.0f, signalFactory);
            AssetView viewport = new AssetView(context, _overlay.asset, _rendererFactory.rendererForPdfAsset(article, (PdfAsset)overlay.asset, true, null), LoadPriority.ContentType.OVERLAY_VIEWPORT, anchorScale, 1.0f, signalFactory);

            _contentView = new CrossfadeView(context.getActivity(), LoadPriority.ContentType.OVERLAY, null, foreground, viewport, signalFactory, 200);
        } else {
            throw new IllegalArgumentException("Unhandled asset type " + _overlay.asset);
        }

        // Forwards window-position changes to the content view's delegate; onFocus is not
        // forwarded, and onUnfocus hides the overlay instead.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();

                ImagePanOverlayView.this._contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);

                ImagePanOverlayView.this._contentView.getLifecycleDelegate().onNear(subPriority, location);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);

                ImagePanOverlayView.this._contentView.getLifecycleDelegate().onFar(subPriority, location);
            }

            @Override
            public void onOutside() {
                super.onOutside();

                ImagePanOverlayView.this._contentView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();

                ImagePanOverlayView.this._contentView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus() {
                super.onFocus();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                ImagePanOverlayView.this.setOverlayEnabled(false);
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // Reports FULL regardless of whether the content view has finished loading.
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        _scrollView = _viewFactory.createScrollView(context.getActivity());
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
        float boundsWidth = _overlay.bounds.width();
        float boundsHeight = _overlay.bounds.height();
        // The scrollable area is measured in bounds-sized chunks; for example, an 800x1200 asset
        // in 400x300 bounds gives 2 horizontal and 4 vertical chunks.
        float horizontalChunkCount = _overlay.asset.size.width / boundsWidth;
        float verticalChunkCount = _overlay.asset.size.height / boundsHeight;
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, _overlay.bounds.width(), horizontalChunkCount, _overlay.bounds.height(), verticalChunkCount, false);

        float maxScale = 1.0f;
        // The smallest scale lets the asset still cover the bounds in the tighter direction,
        // capped at 1. For an 800x1200 asset in 400x300 bounds, max(0.5, 0.25) gives 0.5, while an
        // asset no larger than the bounds in some direction yields 1.
        float minScale = Math.min(Math.max(boundsWidth / _overlay.asset.size.width, boundsHeight / _overlay.asset.size.height), 1.0f);
        // Scales the initial viewport to fill the bounds, then clamps the result into [minScale,
        // 1]. An 800x600 viewport in 400x300 bounds gives 0.5, while a 200x150 viewport gives 2,
        // which is clamped to 1.
        float initialScale = Math.max(boundsWidth / initialViewport.width(), boundsHeight / initialViewport.height());
        initialScale = Math.min(Math.max(initialScale, minScale), maxScale);

        _scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(_overlay.asset.size.width, _overlay.asset.size.height));
        // Equal limits mean the asset is not larger than the bounds in both directions, so scaling
        // stays off even while the overlay is enabled.
        _scalingEnabled = minScale != maxScale;
        _scrollView.setScalingEnabled(_scalingEnabled);
        _scrollView.setScalingLimits(minScale, maxScale, initialScale, true);
        _scrollView.setDoubletapEnabled(false);

        // Shifts the viewport origin by the anchor point's share of the size change. With left
        // 100, anchor x 0.5, bounds width 400 and scale 0.5, this gives 100 + 0.5*400*(-0.5) = 0.
        // At scale 1 the offset vanishes and the viewport origin is used as is.
        _initialScrollX = (int)(initialViewport.left + (_overlay.anchorPoint.x) * boundsWidth * (initialScale - 1.0f));
        _initialScrollY = (int)(initialViewport.top + (_overlay.anchorPoint.y) * boundsHeight * (initialScale - 1.0f));

        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);
        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Only activates when the content is hidden; returning false for visible content
                // leaves the tap unhandled by this listener.
                if (ImagePanOverlayView.this._scrollView.getContentView().getVisibility() == View.INVISIBLE) {
                    ImagePanOverlayView.this.setOverlayEnabled(true);

                    return true;
                }

                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap on visible content hides it again, resetting scale and position
                // through setOverlayEnabled.
                if (ImagePanOverlayView.this._scrollView.getContentView().getVisibility() == View.VISIBLE) {
                    ImagePanOverlayView.this.setOverlayEnabled(false);

                    return true;
                }

                return false;
            }
        });

        // Called last because it reads _initialScrollX and _initialScrollY; the overlay starts
        // hidden, with scrolling and scaling locked at the initial viewport.
        setOverlayEnabled(false);
    }

    /**
     * Enabling restores scaling only when _scalingEnabled allows it. Disabling resets to the
     * default scale and finishes any animation before scrolling. This order means the jump to the
     * stored initial position happens at default scale, with no animation still in progress.
     */
    private void setOverlayEnabled(boolean enable) {
        if (enable) {
            _scrollView.getContentView().setVisibility(View.VISIBLE);
            _scrollView.setScrollingEnabled(true);
            _scrollView.setScalingEnabled(_scalingEnabled);
        } else {
            _scrollView.getContentView().setVisibility(View.INVISIBLE);
            _scrollView.setScrollingEnabled(false);
            _scrollView.setScalingEnabled(false);
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY, false, true);
        }
    }


    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Layer type and memory estimate both come from the content view alone; the wrapping
        // scroll view is not counted.
        return _contentView.setLayerType(layerType);
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        return _contentView.getMemoryEstimate(state);
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() { return _article; }
}
