/*
 * Keeps a pin button in step with one FilteredCollection by listening to three signals:
 * PinManager's operation-added signal, the collection's changed signal, and the state signal of
 * the collection's current pin operation. Each handler posts the same updateState runnable to the
 * UI thread, and updateState moves the operation handler whenever the pin operation changes. Taps
 * come in either as plain clicks or as single taps from the central gesture detector through
 * performClick, and both end in onTapped. postConstruct must run before setCollection, and release
 * unbinds everything.
 */
package pridanix.mirum.collectionview.pinning;

import pridanix.mirum.R;
import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.collectionview.gesture.HasOnGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;
import pridanix.mirum.collectionview.paywall.PaywallDialogFragment;
import pridanix.mirum.collectionview.view.OperationProgressWheel;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.operation.OperationState;
import pridanix.mirum.operation.pinning.PinCollectionOperationList;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The pin button of a browse page. Tapping an unpinned collection pins it for offline reading,
 * provided the user is entitled to it (otherwise the collection's paywall opens; with nothing
 * known yet about its products, their entitlements are refreshed first); tapping a
 * pinned, failed or downloading one asks whether to unpin or retry. The icon shows the pin state
 * (activated when pinned, selected while downloading) and the wheel the download progress.
 */
public class PinView extends FrameLayout implements HasOnGestureListener {

    private PinManager _pinManager;
    private ThreadUtils _threadUtils;
    private CollectionEvents _collectionEvents;

    private ImageView _icon;
    private OperationProgressWheel _progressWheel;

    private CollectionElement _collectionElement = null;
    private FilteredCollection _collection = null;
    /**
     * The operation whose state handler is attached; updateState swaps it, so the handler sits on
     * at most one operation.
     */
    private PinCollectionOperationList _operation = null;

    /**
     * One shared runnable, so every signal schedules the same refresh.
     */
    private final Runnable _updateStateRunnable = new Runnable() {
        @Override
        public void run() {
            updateState();
        }
    };

    private final Signal.Handler<FilteredCollection> _operationAddedHandler = new Signal.Handler<FilteredCollection>() {
        @Override
        public void onDispatch(FilteredCollection collection) {
            // The signal fires for pins of any collection; the identity check keeps only this
            // view's collection.
            if (collection == _collection) {
                _threadUtils.runOnUiThread(_updateStateRunnable);
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<Collection>>> _collectionChangedHandler = new Signal.Handler<List<PropertyChange<Collection>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Collection>> changes) {
            _threadUtils.runOnUiThread(_updateStateRunnable);
        }
    };

    private final Signal.Handler<Operation<OperationProgress>> _operationStateHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            _threadUtils.runOnUiThread(_updateStateRunnable);
        }
    };

    /**
     * Returning true from onDown keeps the detector following the gesture so the single tap is
     * reported; the tap then goes through performClick into the click listener.
     */
    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return performClick();
        }
    };

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up the icon and wheel, which updateState needs, so it has to run before the first
     * setCollection.
     */
    public void postConstruct(PinManager pinManager, ThreadUtils threadUtils, CollectionEvents collectionEvents) {
        _pinManager = pinManager;
        _threadUtils = threadUtils;
        _collectionEvents = collectionEvents;
        _icon = (ImageView) findViewById(R.id.pin_icon);
        _progressWheel = (OperationProgressWheel) findViewById(R.id.pin_progress);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // False means no entitlement refresh has happened for this tap yet.
                onTapped(false);
            }
        });
    }

    /**
     * Binds the button to a collection; null unbinds it.
     */
    public void setCollection(CollectionElement collectionElement, FilteredCollection collection) {
        // Detach from the old collection first, or its changes would keep refreshing this view
        // after rebinding.
        if (_collection != null) {
            _pinManager.getOperationAddedSignal().remove(_operationAddedHandler);
            _collection.getChangedSignal().remove(_collectionChangedHandler);
        }
        _collectionElement = collectionElement;
        _collection = collection;
        if (_collection != null) {
            _pinManager.getOperationAddedSignal().add(_operationAddedHandler);
            // The pin state also changes without a pin operation (unpinning).
            _collection.getChangedSignal().add(_collectionChangedHandler);
        }
        updateState();
    }

    private void updateState() {
        PinCollectionOperationList operation = _collection == null ? null : _pinManager.getPinOperation(_collection);
        if (operation != _operation) {
            if (_operation != null) {
                _operation.getStateChangeSignal().remove(_operationStateHandler);
            }
            _operation = operation;
            if (_operation != null) {
                _operation.getStateChangeSignal().add(_operationStateHandler);
            }
        }
        // Example: pin state NONE with an unfinished operation gives downloading, so the icon is
        // selected and the wheel shows; once the operation ends FAILED, failed wins, the wheel
        // hides and the icon is disabled. A set PINNED flag rules out downloading even while an
        // operation still runs.
        boolean pinned = _collection != null && _collection.isPinStateSet(FilteredCollection.PinState.PINNED);
        boolean failed = _collection != null && (_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)
                || (_operation != null && _operation.getState() == OperationState.FAILED));
        boolean downloading = !pinned && !failed && _operation != null && !_operation.isDone();

        _icon.setActivated(pinned);
        _icon.setSelected(downloading);
        _icon.setEnabled(!failed);
        _progressWheel.setVisibility(downloading ? VISIBLE : GONE);
        _progressWheel.setOperation(downloading ? _operation : null);
    }

    private void onTapped(boolean entitlementsRefreshed) {
        // The dialogs below need an Activity to be shown from.
        if (_collection == null || !(getContext() instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) getContext();
        // Idle only with no pin state flag set and no pin operation; anything else means pinned,
        // failed or downloading, which opens the unpin or retry dialog.
        boolean idle = _collection.isPinStateSet(FilteredCollection.PinState.NONE) && _pinManager.getPinOperation(_collection) == null;
        if (!idle) {
            PinCollectionDialogFragment.showDialog(activity, _collectionElement, _collection);
        } else if (!entitlementsRefreshed && !_collection.hasEntitlement()) {
            // Nothing known yet about the collection's products: ask the server before deciding.
            refreshEntitlementsThenTap();
        } else if (!_collection.isEntitled()) {
            // Only entitled collections may be kept offline.
            DpsLog.d(DpsLogCategory.PINNING, "Not entitled to pin %s", _collection.getId());
            PaywallDialogFragment.showDialog(activity, _collection.getEdsCollection());
        } else {
            _collectionEvents.trackDownloadStart(_collection);
            _pinManager.pinCollection(_collectionElement, _collection);
            // Refresh at once instead of waiting for the operation-added signal.
            updateState();
        }
    }

    private void refreshEntitlementsThenTap() {
        // The collection is captured so the later callback can tell whether the view was rebound
        // meanwhile.
        final FilteredCollection collection = _collection;
        final Operation<?> operation = collection.refreshEntitlements();
        // Both the direct call below and the signal can see the operation done; the flag lets only
        // the first of them re-run the tap.
        final AtomicBoolean handled = new AtomicBoolean(false);
        final Signal.Handler<Operation<?>> doneHandler = new Signal.Handler<Operation<?>>() {
            @Override
            public void onDispatch(Operation<?> op) {
                if (op.isDone() && !handled.getAndSet(true)) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped when the view was rebound or released before the refresh
                            // finished.
                            if (_collection == collection) {
                                // Passing true stops another refresh, so a collection still
                                // without entitlement info goes on to the isEntitled check.
                                onTapped(true);
                            }
                        }
                    });
                }
            }
        };
        ((Signal) operation.getStateChangeSignal()).add(doneHandler);
        // Covers an operation that was already done before the handler was added, which the signal
        // would not report.
        doneHandler.onDispatch(operation);
    }

    /**
     * Stops following the pin state.
     */
    public void release() {
        // Unbinding also runs updateState with no collection, which detaches from the pin
        // operation and hides the wheel.
        setCollection(null, null);
        if (_operation != null) {
            _operation.getStateChangeSignal().remove(_operationStateHandler);
            _operation = null;
        }
        _progressWheel.setOperation(null);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }
}
