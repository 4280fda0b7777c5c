/*
 * Keeps up to three layered renditions of one content (thumbnail, full and viewport) in a
 * FrameLayout and shows whichever is loaded. A wrapping lifecycle delegate passes each lifecycle
 * event on to every layer that is present. Each layer's ready signal goes to one shared handler,
 * which fades the full and viewport layers in or out. The same handler brings the thumbnail back
 * while the full layer is not ready and works out the stack's own ready state. A fade end action
 * hides the thumbnail once the full layer covers it.
 */
package pridanix.mirum.content;

import pridanix.mirum.collectionview.controller.WindowLocation;
import pridanix.mirum.content.delegates.ContentLifecycleDelegate;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stacks up to three renditions of one content: a thumbnail at the bottom, the full content above
 * it and a viewport rendition (a sharp render of the visible part while zoomed in) on top. Each
 * layer fades in once it is fully loaded; the layers below show until then.
 */
public class CrossfadeView extends FrameLayout implements IContent, IScalableContent {

    /**
     * Null when no thumbnail was given; the thumbnail is the only layer that starts visible and is
     * never faded.
     */
    private final IContent _thumbnail;
    /**
     * Must not be null: isFullReady reads its ready state with no check.
     */
    private final IContent _full;
    private final IContent _viewport;
    /**
     * Bottom-to-top order, used for the child order and for every forwarded call; the thumbnail
     * and viewport slots may hold null.
     */
    private final IContent[] _layers;
    private final long _duration;
    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * @param thumbnail          the preview, or null
     * @param full               the content
     * @param viewport           the viewport rendition, or null
     * @param crossfadeDurationMs the fade time, or -1 for the system's short animation time
     */
    public CrossfadeView(Context context, LoadPriority.ContentType contentType, IContent thumbnail, IContent full,
                         IContent viewport, SignalFactory signalFactory, int crossfadeDurationMs) {
        super(context);
        _thumbnail = thumbnail;
        _full = full;
        _viewport = viewport;
        _layers = new IContent[] { thumbnail, full, viewport };
        // A negative value falls back to config_shortAnimTime; 0 is used as given and makes a fade
        // finish at once.
        _duration = crossfadeDurationMs >= 0 ? crossfadeDurationMs
                : context.getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Each override runs the stack's own handling first and then repeats the same event on
        // each non-null layer, in _layers order.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                for (IContent layer : _layers) {
                    if (layer != null) layer.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                for (IContent layer : _layers) {
                    if (layer != null) layer.getLifecycleDelegate().onNear(subPriority, location);
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                for (IContent layer : _layers) {
                    if (layer != null) layer.getLifecycleDelegate().onFar(subPriority, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                for (IContent layer : _layers) {
                    if (layer != null) layer.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                for (IContent layer : _layers) {
                    if (layer != null) layer.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IContent layer : _layers) {
                    if (layer != null) layer.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (IContent layer : _layers) {
                    if (layer != null) layer.getLifecycleDelegate().onUnfocus();
                }
            }
        };

        for (IContent layer : _layers) {
            if (layer != null) {
                View view = layer.getView();
                // The full and viewport layers start transparent and only appear through
                // _layerReadyHandler.
                if (layer != _thumbnail) {
                    view.setAlpha(0.0f);
                }
                // Adding in _layers order puts the viewport view last, so the FrameLayout draws it
                // above the full layer, which is above the thumbnail.
                addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // _layerReadyHandler is a field initializer, so it is already set here: field
                // initializers run right after super() and before this part of the constructor.
                layer.getLifecycleDelegate().addReadyToDisplayHandler(_layerReadyHandler);
            }
        }
    }

    /**
     * Fades a layer in once it is fully loaded and out when it unloads, and works out the ready
     * state of the whole stack.
     */
    private final Signal.Handler<IContent> _layerReadyHandler = new Signal.Handler<IContent>() {
        @Override
        public void onDispatch(IContent layer) {
            // Only FULL counts as ready; a PARTIAL layer is treated like an unloaded one and stays
            // transparent.
            boolean ready = layer.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL;
            View view = layer.getView();
            if (layer != _thumbnail) {
                // Cancelling first stops a running fade-in from finishing (and hiding the
                // thumbnail) after the layer has unloaded.
                view.animate().cancel();
                if (ready) {
                    view.animate().alpha(1.0f).setDuration(_duration).withEndAction(_hideThumbnail).start();
                } else {
                    view.setAlpha(0.0f);
                }
            }
            // If the full layer is not ready, for example after it unloaded, the thumbnail is
            // shown again so the tile is not blank.
            if (_thumbnail != null && !isFullReady()) {
                _thumbnail.getView().setVisibility(View.VISIBLE);
            }

            // The viewport layer plays no part here. Example: full PARTIAL and thumbnail FULL
            // gives PARTIAL; full FULL gives FULL whatever the thumbnail is.
            IContentLifecycle.ReadyState state = isFullReady() ? IContentLifecycle.ReadyState.FULL
                    : (_thumbnail != null && _thumbnail.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE)
                        ? IContentLifecycle.ReadyState.PARTIAL : IContentLifecycle.ReadyState.NONE;
            _lifecycleDelegate.setReadyState(state);
        }
    };

    /**
     * The thumbnail is hidden once the full content covers it.
     */
    private final Runnable _hideThumbnail = new Runnable() {
        @Override
        public void run() {
            // Checked again when the fade ends, because the full layer may have unloaded while it
            // faded; the end action of the viewport's fade runs here too.
            if (_thumbnail != null && isFullReady()) {
                _thumbnail.getView().setVisibility(View.INVISIBLE);
            }
        }
    };

    private boolean isFullReady() {
        return _full.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL;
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
        boolean supported = true;
        for (IContent layer : _layers) {
            if (layer != null) {
                // The &= does not short-circuit, so every layer gets the type even after one
                // reports false; the result is true only if all present layers accept it.
                supported &= layer.setLayerType(layerType);
            }
        }
        return supported;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        int estimate = 0;
        for (IContent layer : _layers) {
            if (layer != null) {
                // The stack's estimate is the sum over the present layers for the same lifecycle
                // state.
                estimate += layer.getMemoryEstimate(state);
            }
        }
        return estimate;
    }

    @Override
    public void setScalingFactor(float scalingFactor, float maximumAllowableScalingFactor, Rect scaledViewportArea, boolean isContentScalingDown) {
        for (IContent layer : _layers) {
            // The instanceof test is also false for null, so absent layers and layers that do not
            // scale are skipped.
            if (layer instanceof IScalableContent) {
                ((IScalableContent) layer).setScalingFactor(scalingFactor, maximumAllowableScalingFactor, scaledViewportArea, isContentScalingDown);
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean isInitialPassWhileScaling) {
        for (IContent layer : _layers) {
            if (layer instanceof IScalableContent) {
                ((IScalableContent) layer).setViewportWhenScaled(viewport, isInitialPassWhileScaling);
            }
        }
    }
}
