/*
 * Lays out the overlay views of one state of a multi-state overlay inside a frame, placing each
 * one at its bounds multiplied by the rendition scale. The constructor fills the child list once.
 * Lifecycle calls, binding registration, layer type, memory estimates and scaling are then passed
 * on to those children in the same order. Before a scaling call reaches a child, its viewport is
 * first converted into that child's own coordinates.
 */
package pridanix.mirum.content.overlays;

import pridanix.mirum.articlemodel.MultiStateOverlay;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.ArticleViewUtils;
import pridanix.mirum.collectionview.controller.WindowLocation;
import pridanix.mirum.content.IContent;
import pridanix.mirum.content.IScalableContent;
import pridanix.mirum.content.LoadPriority;
import pridanix.mirum.content.delegates.ContentLifecycleDelegate;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.content.overlays.binding.OverlayBindingActionService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * One state of a multi-state overlay: the overlays of the state, laid out at their bounds
 * (relative to the multi-state overlay) times the rendition scale.
 */
public class StateView extends FrameLayout implements IContent, IScalableContent {

    /**
     * Key under which every child is registered with, and unregistered from, the binding service.
     */
    private final Article _article;
    /**
     * Holds only the overlays for which the factory returned a view, in the order they were added
     * as child views; it is filled only in the constructor.
     */
    private final List<IOverlayView> _children = new ArrayList<IOverlayView>();
    private final ContentLifecycleDelegate _lifecycleDelegate;

    public StateView(CollectionContext context, CollectionElement collectionElement, Article article, MultiStateOverlay.State state,
                     float renditionScale, IOverlayDataStore dataStore, OverlayFactory overlayFactory, ArticleViewUtils articleViewUtils,
                     ThreadUtils threadUtils, SignalFactory signalFactory) {
        super(context.getActivity());
        _article = article;

        for (Overlay child : state.children) {
            IOverlayView childView = overlayFactory.contentForOverlay(context, collectionElement, article, child, renditionScale, dataStore);
            // An overlay with no view is logged and skipped: it is not laid out, not registered
            // for binding and gets no lifecycle calls.
            if (childView == null) {
                DpsLog.w(DpsLogCategory.OVERLAYS, "StateView %s: no view for %s", state.name, child);
                continue;
            }
            _children.add(childView);
            // Null bounds count as an empty rect at the origin, so that child gets zero size at
            // 0,0.
            Rect bounds = child.bounds != null ? child.bounds : new Rect();
            // Example: bounds left 10, top 20, width 100, height 50 at scale 1.5 give a child of
            // 150 by 75 with margins 15 and 30. Math.round turns 62.5 into 63.
            LayoutParams params = new LayoutParams(Math.round(bounds.width() * renditionScale), Math.round(bounds.height() * renditionScale));
            params.leftMargin = Math.round(bounds.left * renditionScale);
            params.topMargin = Math.round(bounds.top * renditionScale);
            addView(childView.getView(), params);
        }

        // Each override calls the base delegate first and only then forwards the same call to
        // every child delegate, so this state's own lifecycle is updated before its children's.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                for (IOverlayView child : _children) child.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                for (IOverlayView child : _children) child.getLifecycleDelegate().onNear(subPriority, location);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                for (IOverlayView child : _children) child.getLifecycleDelegate().onFar(subPriority, location);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                for (IOverlayView child : _children) child.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                for (IOverlayView child : _children) child.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IOverlayView child : _children) child.getLifecycleDelegate().onFocus();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (IOverlayView child : _children) child.getLifecycleDelegate().onUnfocus();
            }
        };
    }

    /**
     * Registers the overlays of this state, so actions can find them by id.
     */
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        // Each child goes in under this state's article and its overlay id; the service in turn
        // asks bindable children to register their own children.
        for (IOverlayView child : _children) {
            bindingService.registerOverlay(_article, child.getData(), child.getView());
        }
    }

    /**
     * Removes each child by overlay id; the service also cancels any actions still running for
     * that id.
     */
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        for (IOverlayView child : _children) {
            bindingService.unregisterOverlay(_article, child.getData());
        }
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
        // The result is true only if every child accepts the layer type, and true when there are
        // no children. Non-short-circuit &= still calls every child after one has returned false.
        boolean supported = true;
        for (IOverlayView child : _children) {
            supported &= child.setLayerType(layerType);
        }
        return supported;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Sum of the children's estimates for the given state; with no children it is 0.
        int estimate = 0;
        for (IOverlayView child : _children) {
            estimate += child.getMemoryEstimate(state);
        }
        return estimate;
    }

    @Override
    public void setScalingFactor(float scalingFactor, float maximumAllowableScalingFactor, Rect scaledViewportArea, boolean isContentScalingDown) {
        // Children that are not IScalableContent are skipped. The others get the same factors, but
        // with the viewport translated into their own coordinates.
        for (IOverlayView child : _children) {
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setScalingFactor(scalingFactor, maximumAllowableScalingFactor,
                        childViewport(child, scaledViewportArea), isContentScalingDown);
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean isInitialPassWhileScaling) {
        // Same filtering and viewport translation as in setScalingFactor.
        for (IOverlayView child : _children) {
            if (child instanceof IScalableContent) {
                ((IScalableContent) child).setViewportWhenScaled(childViewport(child, viewport), isInitialPassWhileScaling);
            }
        }
    }

    /**
     * The part of a child that shows, in the child's coordinates.
     */
    private static Rect childViewport(IOverlayView child, Rect viewport) {
        // A null viewport is passed on unchanged as null.
        if (viewport == null) {
            return null;
        }
        View view = child.getView();
        // Works on a copy, so the caller's rect is never changed; the offset uses the child's
        // laid-out position within this view.
        Rect local = new Rect(viewport);
        local.offset(-view.getLeft(), -view.getTop());
        // Example: viewport (0,0,200,200) and a child at left 150, top 50, size 100 by 100 give
        // (-150,-50,50,150) after the offset, and (0,0,50,100) after clipping. Rect.intersect
        // leaves the rect unchanged when there is no overlap, so it is cleared explicitly.
        if (!local.intersect(0, 0, view.getWidth(), view.getHeight())) {
            local.setEmpty();
        }
        return local;
    }
}
