/*
 * Builds a fixed set of child overlay views once, in the constructor, and places them at scaled
 * positions on a content frame. That frame goes into a two-dimensional scroll view, which is what
 * getView returns. The scroll view is given the frame size and the content-to-bounds ratio on each
 * axis, snaps by chunks when paging is on, and has zoom and double-tap turned off. Lifecycle calls
 * are passed to every child in build order. Layer-type and memory queries combine the answers of
 * all children.
 */
package pridanix.mirum.content.overlays;

import pridanix.mirum.MainApplication;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.articlemodel.ScrollableFrameOverlay;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.WindowLocation;
import pridanix.mirum.content.ScrollView2D;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.factories.ViewFactory;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A scrollable frame: its child overlays are laid out on a content area of contentSize, which
 * scrolls inside the overlay's bounds, page by page when paging is on. Child bounds are relative
 * to the content area.
 */
public class ScrollableFrameOverlayView implements IOverlayView {

    @Inject ViewFactory _viewFactory;
    @Inject OverlayFactory _overlayFactory;

    private final Article _article;
    private final ScrollableFrameOverlay _overlay;
    private final ScrollView2D _scrollView;
    private final List<IOverlayView> _children = new ArrayList<IOverlayView>();
    private final OverlayLifecycleDelegate _lifecycleDelegate;

    public ScrollableFrameOverlayView(CollectionContext context, CollectionElement collectionElement, Article article,
                                      ScrollableFrameOverlay overlay, float renditionScale, SignalFactory signalFactory) {
        // Injection must come first, because the constructor uses _overlayFactory and _viewFactory
        // right below.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _overlay = overlay;

        // Missing bounds count as an empty rect. A missing contentSize falls back to the bounds
        // size, so the content then matches the frame.
        Rect bounds = overlay.bounds != null ? overlay.bounds : new Rect();
        int contentWidth = overlay.contentSize != null ? overlay.contentSize.width : bounds.width();
        int contentHeight = overlay.contentSize != null ? overlay.contentSize.height : bounds.height();

        FrameLayout content = new FrameLayout(context.getActivity());
        for (Overlay child : overlay.children) {
            // Children with no view from the factory are logged and skipped. _children holds only
            // built views, so lifecycle calls and queries skip the rest too.
            IOverlayView childView = _overlayFactory.contentForOverlay(context, collectionElement, article, child, renditionScale, null);
            if (childView == null) {
                DpsLog.w(DpsLogCategory.OVERLAYS, "ScrollableFrame %s: no view for %s", overlay.id, child);
                continue;
            }
            _children.add(childView);
            Rect childBounds = child.bounds != null ? child.bounds : new Rect();
            // Example: child bounds at left 10, top 20, 100 x 50, at renditionScale 1.5, give
            // margins 15 and 30 and a size of 150 x 75 pixels.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(childBounds.width() * renditionScale),
                    Math.round(childBounds.height() * renditionScale));
            params.leftMargin = Math.round(childBounds.left * renditionScale);
            params.topMargin = Math.round(childBounds.top * renditionScale);
            content.addView(childView.getView(), params);
        }

        _scrollView = _viewFactory.createScrollView(context.getActivity());
        _scrollView.setContentDescription(overlay.contentDescriptionForAutomation);
        // The content frame is sized at contentSize times the rendition scale.
        _scrollView.addView(content, 0, new FrameLayout.LayoutParams(Math.round(contentWidth * renditionScale),
                Math.round(contentHeight * renditionScale)));
        int frameWidth = Math.round(bounds.width() * renditionScale);
        int frameHeight = Math.round(bounds.height() * renditionScale);
        // Ratios use unscaled sizes, so a 300-wide frame with 900-wide content gives 3.0
        // horizontally. Math.max(1, ...) keeps empty bounds from dividing by zero.
        _scrollView.setDimensionsOfScrollableContent(overlay.pagingEnabled ? ScrollView2D.SnappingType.CHUNK : ScrollView2D.SnappingType.NONE,
                frameWidth, contentWidth / (float) Math.max(1, bounds.width()),
                frameHeight, contentHeight / (float) Math.max(1, bounds.height()), true);
        // With zoom and double-tap off, the scroll view only pans.
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(overlay.showScrollIndicators);
        _scrollView.setVerticalScrollBarEnabled(overlay.showScrollIndicators);

        // Each lifecycle call is handled by the delegate first, then passed to every child in
        // build order.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), signalFactory) {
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
        // True only if every child accepts the layer type; true with no children.
        boolean supported = true;
        for (IOverlayView child : _children) {
            supported &= child.setLayerType(layerType);
        }
        return supported;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Sum of the children's estimates; 0 with no children.
        int estimate = 0;
        for (IOverlayView child : _children) {
            estimate += child.getMemoryEstimate(state);
        }
        return estimate;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
