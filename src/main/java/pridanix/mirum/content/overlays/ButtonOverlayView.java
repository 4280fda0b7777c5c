/*
 * Shows a button overlay as stacked full-size AssetView layers, one for each of the normal, down
 * and selected assets the overlay has, with at most one of them visible. Touches arrive through
 * the gesture listener: down and up set a pressed flag, and a tap toggles the selection kept in
 * the overlay data store (for buttons with a selected asset) before dispatching a CLICK event.
 * updateLayers turns the pressed flag and the stored selection into the visible layer. Lifecycle
 * events reach every layer through an overridden OverlayLifecycleDelegate, while binding actions
 * and matches only show or hide the whole button on the UI thread.
 */
package pridanix.mirum.content.overlays;

import pridanix.mirum.analytics.OverlayTracker;
import pridanix.mirum.articlemodel.Asset;
import pridanix.mirum.articlemodel.ButtonOverlay;
import pridanix.mirum.articlemodel.MatchOverlayBinding;
import pridanix.mirum.articlemodel.OnEventOverlayBinding;
import pridanix.mirum.articlemodel.Overlay;
import pridanix.mirum.articlemodel.OverlayAction;
import pridanix.mirum.collectionview.CollectionContext;
import pridanix.mirum.collectionview.controller.WindowLocation;
import pridanix.mirum.collectionview.gesture.HasOnGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;
import pridanix.mirum.content.AssetView;
import pridanix.mirum.content.LoadPriority;
import pridanix.mirum.content.RendererFactory;
import pridanix.mirum.content.delegates.IContentLifecycle;
import pridanix.mirum.content.overlays.binding.IBindableOverlayView;
import pridanix.mirum.content.overlays.binding.IOverlayActionTarget;
import pridanix.mirum.content.overlays.binding.OverlayBindingActionService;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Article;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.BitmapUtils;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A button overlay (or a hyperlink rebuilt as one). It shows its normal image, the down image while
 * pressed and, for a button with a selected image, toggles a selected state on each click, kept in
 * the data store. A tap fires its CLICK bindings.
 */
public class ButtonOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayActionTarget, HasOnGestureListener {

    /**
     * Name of the property reported on the property-change signal when a click toggles the
     * selection; its value is "true" or "false".
     */
    public static final String PROPERTY_SELECTED = "selected";

    private final CollectionContext _context;
    private final Article _article;
    private final ButtonOverlay _overlay;
    private final IOverlayDataStore _dataStore;
    private final ThreadUtils _threadUtils;
    private final OverlayTracker _tracker;
    private final AssetView _normalView;
    private final AssetView _downView;
    private final AssetView _selectedView;
    /**
     * Holds only the layers actually created, in the order normal, down, selected; lifecycle
     * forwarding, visibility and the memory estimate all iterate it, so a missing asset simply has
     * no entry.
     */
    private final List<AssetView> _layers = new ArrayList<AssetView>();
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final SignalFactory.SignalImpl<Event> _eventSignal;
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private boolean _pressed = false;

    public ButtonOverlayView(CollectionContext context, CollectionElement collectionElement, Article article, ButtonOverlay overlay,
                             IOverlayDataStore dataStore, RendererFactory rendererFactory, SignalFactory signalFactory,
                             ThreadUtils threadUtils, BitmapUtils bitmapUtils) {
        super(context.getActivity());
        _context = context;
        _article = article;
        _overlay = overlay;
        _dataStore = dataStore;
        _threadUtils = threadUtils;
        _tracker = new OverlayTracker(overlay, article, collectionElement);
        _eventSignal = signalFactory.createSignal();
        _propertyChangeSignal = signalFactory.createSignal();

        // Layers are added as children in this order, so later ones stack above earlier ones;
        // visibility alone decides which one shows.
        _normalView = createLayer(overlay.normalAsset, rendererFactory, signalFactory);
        _downView = createLayer(overlay.downAsset, rendererFactory, signalFactory);
        _selectedView = createLayer(overlay.selectedAsset, rendererFactory, signalFactory);

        // Each override runs the base handling first and then passes the same event to every
        // layer, so the layers load and release their images in step with the button.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                for (AssetView layer : _layers) layer.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                for (AssetView layer : _layers) layer.getLifecycleDelegate().onNear(subPriority, location);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                for (AssetView layer : _layers) layer.getLifecycleDelegate().onFar(subPriority, location);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                for (AssetView layer : _layers) layer.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                for (AssetView layer : _layers) layer.getLifecycleDelegate().onExitFar();
            }
        };

        setContentDescription(overlay.contentDescriptionForAutomation);
        // Sets the starting visibility, which already reflects any selection stored earlier under
        // this overlay id.
        updateLayers();
    }

    /**
     * Returns null and adds nothing for a missing asset, so the matching field stays null and
     * updateLayers never picks it.
     */
    private AssetView createLayer(Asset asset, RendererFactory rendererFactory, SignalFactory signalFactory) {
        if (asset == null) {
            return null;
        }
        // Rendered at scale 1.0 with overlay load priority and sized to fill the button.
        AssetView layer = new AssetView(_context, asset, rendererFactory.rendererForAsset(_article, asset),
                LoadPriority.ContentType.OVERLAY, 1.0f, 1.0f, signalFactory);
        addView(layer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _layers.add(layer);
        return layer;
    }

    private boolean isSelectedState() {
        // Only a stored Boolean.TRUE counts as selected; no data store, no entry or any other
        // value all read as not selected.
        return Boolean.TRUE.equals(_dataStore != null ? _dataStore.getOverlayData(_overlay.id) : null);
    }

    /**
     * Shows the down image while pressed, else the selected image when selected, else the normal one.
     */
    private void updateLayers() {
        // Example: pressed with no down asset but selected with a selected asset shows the
        // selected layer, while not selected shows the normal layer. If the normal asset is
        // missing and neither other case applies, every layer is hidden.
        AssetView shown = _pressed && _downView != null ? _downView
                : (isSelectedState() && _selectedView != null ? _selectedView : _normalView);
        for (AssetView layer : _layers) {
            layer.setVisibility(layer == shown ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setPressedState(boolean pressed) {
        // Repeated downs or ups without a change skip the relayout.
        if (_pressed != pressed) {
            _pressed = pressed;
            updateLayers();
        }
    }

    private void onClick() {
        // The selection toggles only for buttons with a selected asset and a data store. The new
        // value is written before updateLayers reads it back, and the property change goes out
        // before the CLICK event, so click handlers already see the new selection.
        if (_overlay.selectedAsset != null && _dataStore != null) {
            boolean selected = !isSelectedState();
            _dataStore.setOverlayData(_overlay.id, selected);
            updateLayers();
            PropertyChange change = new PropertyChange();
            change.view = this;
            change.name = PROPERTY_SELECTED;
            change.value = Boolean.toString(selected);
            _propertyChangeSignal.dispatch(change);
        }
        // Every tap fires CLICK, whether or not it toggled the selection.
        Event event = new Event();
        event.view = this;
        event.type = OnEventOverlayBinding.Type.CLICK;
        _eventSignal.dispatch(event);
    }

    public OverlayTracker getTracker() {
        return _tracker;
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the touch.
            setPressedState(true);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onClick();
            return true;
        }

        @Override
        public boolean onUp(MotionEvent event) {
            // Clears the pressed look; returns false, leaving the up event unconsumed here.
            setPressedState(false);
            return false;
        }

        @Override
        public void onCancel() {
            // A cancelled gesture must also clear the pressed look, or the down image would stay
            // shown.
            setPressedState(false);
        }
    };

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate executionDelegate, OnEventOverlayBinding.Type activatingEvent) {
        // Visibility is changed on the UI thread; done is called after every action, including
        // unsupported ones, which are only logged.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (action.type) {
                    case SHOW:
                        setVisibility(View.VISIBLE);
                        break;
                    case HIDE:
                        setVisibility(View.INVISIBLE);
                        break;
                    default:
                        DpsLog.w(DpsLogCategory.OVERLAYS, "Button %s cannot %s", _overlay.id, action.type);
                        break;
                }
                executionDelegate.done();
            }
        });
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        // A button has no child overlays.
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        // A button has no child overlays.
    }

    /**
     * The button shows while the match holds.
     */
    @Override
    public void handleMatch(MatchOverlayBinding matchBinding, final boolean stillInProgress) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setVisibility(stillInProgress ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // -1 maps to LAYER_TYPE_NONE and any other value goes straight to the framework; success
        // is always reported.
        super.setLayerType(layerType == -1 ? View.LAYER_TYPE_NONE : layerType, null);
        return true;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Sum of the created layers' estimates for the given state; 0 when the button has no
        // assets.
        int estimate = 0;
        for (AssetView layer : _layers) {
            estimate += layer.getMemoryEstimate(state);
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
