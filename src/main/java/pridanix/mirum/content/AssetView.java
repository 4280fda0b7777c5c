package pridanix.mirum.content;

import pridanix.mirum.MainApplication;
import pridanix.mirum.articlemodel.Asset;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.WindowLocation;
import pridanix.mirum.content.delegates.ContentLifecycleDelegate;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.image.RefCountedBitmap;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;

import java.util.concurrent.CancellationException;

import javax.inject.Inject;

/**
 * Shows an asset as the bitmap its renderer makes. The bitmap is rendered in the background while
 * the content is in view, near or far, and dropped when it leaves the window. With a scalable
 * renderer the content is rendered again at the new scale after zooming; a viewport view
 * (content type *_VIEWPORT) renders only the visible part, and only while zoomed in.
 */
public class AssetView extends View implements IContent, IScalableContent {

    @Inject ThreadUtils _threadUtils;
    @Inject MemoryManager _memoryManager;

    protected final CollectionContext _context;
    protected final Asset _asset;
    protected final AbstractRenderer _renderer;
    protected final float _anchorScale;
    protected final float _scalingFactorAdjuster;
    /**
     * Factor from asset units to screen pixels.
     */
    protected float _scalingFactor;

    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final Paint _paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private RefCountedBitmap _bitmap = null;
    private Rect _bitmapViewport = null;
    private Rect _viewport = null;
    private float _zoom = 1.0f;
    private float _renderedZoom = 1.0f;
    /**
     * A viewport view renders only the visible part of the content, and only while zoomed in.
     */
    private final boolean _viewportOnly;

    public AssetView(CollectionContext context, Asset asset, AbstractRenderer renderer, LoadPriority.ContentType contentType,
                     float anchorScale, float scalingFactorAdjuster, SignalFactory signalFactory) {
        super(context.getActivity());
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _context = context;
        _asset = asset;
        _renderer = renderer;
        _anchorScale = anchorScale;
        _scalingFactorAdjuster = scalingFactorAdjuster;
        _scalingFactor = anchorScale * scalingFactorAdjuster;
        _viewportOnly = renderer.isViewportScalable()
                && (contentType == LoadPriority.ContentType.OVERLAY_VIEWPORT || contentType == LoadPriority.ContentType.TILE_VIEWPORT);
        _renderer.setScalingFactor(anchorScale, anchorScale);

        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                load();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                load();
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                load();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                unload();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                unload();
            }
        };
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        super.setLayerType(layerType == -1 ? View.LAYER_TYPE_NONE : layerType, null);
        return true;
    }

    /**
     * Bytes of the bitmap this view holds in the given state.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        if (_viewportOnly) {
            Rect viewport = _viewport;
            return (state == IContentLifecycle.LifecycleState.IN_VIEW && viewport != null)
                    ? (int) (viewport.width() * _zoom * viewport.height() * _zoom * 4) : 0;
        }
        float scale = _renderer.isViewportScalable() ? _anchorScale * _zoom : _anchorScale;
        switch (state) {
            case IN_VIEW:
            case NEAR:
            case FAR:
                return (int) (_asset.size.width * scale * _asset.size.height * scale * 4);
            default:
                return 0;
        }
    }

    /**
     * @param anchorScalingFactor  the scale at which the view shows at its laid out size
     * @param currentScalingFactor the scale it is shown at now
     * @param viewport             the visible part of this view, in its own coordinates, or null
     * @param onScaleEnd           true once the scaling gesture is over
     */
    @Override
    public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect viewport, boolean onScaleEnd) {
        _zoom = currentScalingFactor / anchorScalingFactor;
        _scalingFactor = _anchorScale * _zoom * _scalingFactorAdjuster;
        if (!_renderer.isViewportScalable()) {
            return;
        }
        _renderer.setScalingFactor(_anchorScale, _anchorScale * _zoom);
        if (_viewportOnly) {
            if (viewport != null) {
                setViewportWhenScaled(viewport, !onScaleEnd);
            }
        } else if (onScaleEnd && _zoom != _renderedZoom && _bitmap != null) {
            // A sharper (or smaller) render of the whole content replaces the current one.
            _renderer.cancel();
            load();
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean isInitialPassWhileScaling) {
        if (!_viewportOnly) {
            return;
        }
        _viewport = new Rect(viewport);
        _renderer.setViewport(_viewport);
        // While the gesture goes on the old render stays; a new one is made once it settles.
        if (!isInitialPassWhileScaling) {
            _renderer.cancel();
            if (_zoom > 1.0f && !_viewport.isEmpty()) {
                load();
            } else {
                unload();
            }
        }
    }

    /**
     * Shows a finished render. Must run on the UI thread; a render that arrives after the content
     * left the window is released at once.
     */
    protected synchronized void postBitmap(RefCountedBitmap contentBitmap) {
        IContentLifecycle.LifecycleState state = _lifecycleDelegate.getLifecycleState();
        // A viewport render that finishes after zooming back out is not needed either.
        if (state == IContentLifecycle.LifecycleState.OUTSIDE || state == IContentLifecycle.LifecycleState.EXIT_FAR
                || (_viewportOnly && _zoom <= 1.0f)) {
            contentBitmap.release();
            return;
        }
        if (_bitmap != null) {
            _bitmap.release();
        }
        _bitmap = contentBitmap;
        _bitmapViewport = _viewportOnly && _viewport != null ? new Rect(_viewport) : null;
        invalidate();
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_bitmap != null && !_bitmap.getBitmap().isRecycled()) {
            Rect dst = _bitmapViewport != null ? _bitmapViewport : new Rect(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(_bitmap.getBitmap(), null, dst, _paint);
        }
    }

    private void load() {
        if (_viewportOnly && (_viewport == null || _viewport.isEmpty() || _zoom <= 1.0f
                || _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW)) {
            return;
        }
        _renderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
        synchronized (this) {
            // A whole-content render is made once, and again only for a new scale.
            if (_bitmap != null && !_viewportOnly && (!_renderer.isViewportScalable() || _zoom == _renderedZoom)) {
                return;
            }
            _renderedZoom = _zoom;
        }
        _renderer.renderAsync(_renderCallback);
    }

    private void unload() {
        _renderer.cancel();
        synchronized (this) {
            if (_bitmap != null) {
                _bitmap.release();
                _bitmap = null;
                _bitmapViewport = null;
                invalidate();
            }
        }
        _renderer.unload();
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    private final FutureCallback<RefCountedBitmap> _renderCallback = new FutureCallback<RefCountedBitmap>() {
        @Override
        public void onSuccess(final RefCountedBitmap bitmap) {
            if (bitmap == null) {
                return;
            }
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    postBitmap(bitmap);
                }
            });
        }

        @Override
        public void onFailure(Throwable t) {
            if (t instanceof CancellationException) {
                return;
            }
            Throwable cause = t.getCause() != null ? t.getCause() : t;
            if (cause instanceof OutOfMemoryError) {
                _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
            } else {
                DpsLog.e(DpsLogCategory.RENDERER, "Render failed: %s: %s", _renderer, cause);
            }
        }
    };
}
