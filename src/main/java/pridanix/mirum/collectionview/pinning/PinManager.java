/*
 * Downloads ("pins") collections one at a time through a stack: only the entry on top is meant to
 * run, and every entry beneath it is paused. Each stack entry (CollectionToPin) is paired with its
 * operation in a map keyed by collection. pinCollection pushes an entry or moves it to the top,
 * pauses the previous top, and builds an operation. That operation's removed handler removes
 * finished entries and restarts whatever is next. unpinCollection cancels an entry and removes it
 * the same way. Regaining network or resuming a CollectionActivity retries a failed top entry. At
 * construction the manager either wipes all pins or resumes unfinished ones on the background
 * executor. The stack and map are shared state, guarded by this object's monitor.
 */
package pridanix.mirum.collectionview.pinning;

import pridanix.mirum.MainApplication;
import pridanix.mirum.analytics.CollectionEvents;
import pridanix.mirum.collectionview.CollectionActivity;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.model.Collection;
import pridanix.mirum.model.FilteredCollection;
import pridanix.mirum.model.joins.CollectionElement;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationFactory;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.operation.OperationState;
import pridanix.mirum.operation.pinning.PinCollectionOperationList;
import pridanix.mirum.signal.PropertyChange;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.Signal.Handler;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.ActivityLifecycleService;
import pridanix.mirum.utils.DatabaseUtils;
import pridanix.mirum.utils.ExceptionUtils;
import pridanix.mirum.utils.NetworkUtils;
import pridanix.mirum.utils.PreferencesService;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import android.app.Activity;
import android.net.NetworkInfo;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PinManager
{
    /**
     * Dispatched with the collection each time a new pin operation is put into the map.
     */
    private final SignalFactory.SignalImpl<FilteredCollection> _operationAddedSignal;
    private final OperationFactory _operationFactory;
    private final BackgroundExecutor _executor;
    private final CollectionEvents _collectionEvents;
    private final ExceptionUtils _exceptionUtils;
    private final PinUtils _pinUtils;
    private final NetworkUtils _networkUtils;
    private final DatabaseUtils _databaseUtils;

    private final PreferencesService _preferenceService;
    /**
     * Lookups go through the collection's equals/hashCode, while the stack compares entries by
     * identity (==). A failed operation stays here so that it can be retried later.
     */
    private final Map<Collection, PinCollectionOperationList> _pendingPinOperationsMap = new HashMap<>();
    /**
     * The top entry is the one allowed to download; lower entries wait paused and resume when the
     * entries above them leave.
     */
    private final Stack<CollectionToPin> _pendingCollectionsStack = new Stack<>();

    /**
     * Pairs the element that holds a collection with the collection itself, and carries the pin
     * operation plus the three handlers attached to it.
     */
    public static class CollectionToPin
    {
        public final CollectionElement collectionElement;
        public final FilteredCollection collection;
        private PinCollectionOperationList _operation = null;
        private Handler<Operation<OperationProgress>> _removedHandler = null;
        private Handler<Operation<OperationProgress>> _stateChangedHandler = null;
        private Handler<Operation<OperationProgress>> _progressChangedHandler = null;

        public CollectionToPin(CollectionElement collectionElement, FilteredCollection collection)
        {
            this.collectionElement = collectionElement;
            this.collection = collection;
        }

        /**
         * Subscribes the given handlers to the operation's removed, state and progress signals and
         * keeps references to them. A second call attaches a new set to the new operation and
         * leaves the earlier operation's subscriptions in place.
         */
        public synchronized void setOperation(PinCollectionOperationList operation,
                                              Handler<Operation<OperationProgress>> removedHandler,
                                              Handler<Operation<OperationProgress>> stateChangedHandler,
                                              Handler<Operation<OperationProgress>> progressChangedHandler)
        {
            _operation = operation;

            _removedHandler = removedHandler;
            _operation.getRemovedSignal().add(_removedHandler);

            _stateChangedHandler = stateChangedHandler;
            _operation.getStateChangeSignal().add(_stateChangedHandler);

            _progressChangedHandler = progressChangedHandler;
            _operation.getProgressSignal().add(_progressChangedHandler);
        }

        /**
         * Locks this entry, not the PinManager.
         */
        public synchronized PinCollectionOperationList getOperation()
        {
            return _operation;
        }

        public boolean isTopLevelCollection()
        {
            return collectionElement.isTopLevelCollection();
        }
    }

    /**
     * Instance field initializers, including both handler fields, run before this body, so the
     * subscriptions at 210–211 register non-null handlers.
     */
    @Inject
    public PinManager(
            OperationFactory operationFactory,
            BackgroundExecutor executor,
            SignalFactory signalFactory,
            NetworkUtils networkUtils,
            ActivityLifecycleService activityLifecycleService,
            DatabaseUtils databaseUtils,
            PreferencesService preferencesService,
            CollectionEvents collectionEvents,
            ExceptionUtils exceptionUtils,
            PinUtils pinUtils)
    {
        _operationFactory = operationFactory;
        _executor = executor;
        _databaseUtils = databaseUtils;
        _collectionEvents = collectionEvents;
        _exceptionUtils = exceptionUtils;
        _pinUtils = pinUtils;
        _networkUtils = networkUtils;
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
        _operationAddedSignal = signalFactory.createSignal();
        _preferenceService = preferencesService;

        // In preflight builds with no stored account, every pin is cleared. Otherwise unfinished
        // pins are restored off the calling thread.
        if (MainApplication.isPreflight() && _preferenceService.getString("PreflightAccountInfo") == null)
        {
            unpinAllCollections();
        }
        else
        {
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Returns every collection whose pin state is anything other than NONE,
                    // ordered by lastAccessedTime.
                    List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", true);
                    DpsLog.d(DpsLogCategory.PINNING, "Found %d collection(s) that have a pin state", collections.size());

                    for (FilteredCollection collection : collections)
                    {
                        // Collections the user is no longer entitled to are unpinned rather than
                        // resumed.
                        if (!collection.isEntitled(true))
                        {
                            unpinCollection(collection);
                            continue;
                        }

                        // Only downloads that were interrupted are restarted; collections in other
                        // pin states are left as they are.
                        if (collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS))
                        {
                            List<CollectionElement> collectionElements = _databaseUtils.getCollectionElementsWithContentElement(collection);

                            if (collectionElements.isEmpty())
                            {
                                DpsLog.e(DpsLogCategory.PINNING, "Failed to find a CollectionElement containing a PIN_IN_PROGRESS Collection. Unable to resume pinning. %s", collection.getId());
                            }
                            else
                            {
                                DpsLog.d(DpsLogCategory.PINNING, "Resuming pinning of FilteredCollection %s", collection.getId());
                                // Uses the first matching element. Each call pushes onto the stack
                                // and pauses the previous top. With in-progress collections X then
                                // Y in list order, X starts, then Y is pushed and X is paused, so
                                // the last one in the list ends up running.
                                pinCollection(collectionElements.get(0), collection);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Only the top entry is paused, since it is the only one meant to be downloading.
     */
    public synchronized void pauseDownloads()
    {
        if (!_pendingCollectionsStack.isEmpty())
        {
            CollectionToPin ctp = _pendingCollectionsStack.peek();
            PinCollectionOperationList operation = _pendingPinOperationsMap.get(ctp.collection);

            if (operation == null)
            {
                DpsLog.w(DpsLogCategory.PINNING, "Unable to pause pin Operation. Could not locate operation for FilteredCollection %s", ctp.collection.getId());
            }
            else
            {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin manager download for FilteredCollection %s", ctp.collection.getId());
                operation.pause();
            }
        }
        else
        {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received pause request. Nothing to pause in pin manager.");
        }
    }

    /**
     * Mirrors pauseDownloads and acts on the top entry only.
     */
    public synchronized void resumeDownloads()
    {
        if (!_pendingCollectionsStack.isEmpty())
        {
            CollectionToPin ctp = _pendingCollectionsStack.peek();
            PinCollectionOperationList operation = _pendingPinOperationsMap.get(ctp.collection);

            if (operation == null)
            {
                DpsLog.w(DpsLogCategory.PINNING, "Unable to resume pin Operation. Could not locate operation for FilteredCollection %s", ctp.collection.getId());
            }
            else
            {
                DpsLog.d(DpsLogCategory.PINNING, "Resuming pin manager download for FilteredCollection %s", ctp.collection.getId());
                operation.resume();
            }
        }
        else
        {
            DpsLog.v(DpsLogCategory.PINNING, "Pin manager received resume request. Nothing to resume in pin manager.");
        }
    }

    /**
     * Returns the newly created operation when one is started; otherwise it returns the existing
     * operation it resumed.
     */
    public synchronized Operation pinCollection(final CollectionElement collectionElement, final FilteredCollection collection)
    {
        final String collectionId = collection.getId();
        PinCollectionOperationList operation = null;
        DpsLog.i(DpsLogCategory.PINNING, "Requesting FilteredCollection become pinned: %s", collectionId);

        CollectionToPin matchingPin = null;
        PinCollectionOperationList matchingOperation = null;
        CollectionToPin pinToResume = null;
        FilteredCollection pausedCollection = null;

        // Find the topmost entry in the stack that matches the FilteredCollection we're trying to pin
        int collectionIndex;
        // Scans from top to bottom and compares by identity, so an equal but distinct
        // FilteredCollection object is not matched. A match that has no map entry falls through to
        // the new-entry path, which pushes a second entry for the same collection.
        for (collectionIndex = _pendingCollectionsStack.size() - 1; collectionIndex >= 0; collectionIndex--)
        {
            CollectionToPin pin = _pendingCollectionsStack.get(collectionIndex);
            if (pin.collection == collection)
            {
                matchingPin = pin;
                matchingOperation = _pendingPinOperationsMap.get(matchingPin.collection);
                DpsLog.d(DpsLogCategory.PINNING, "Found matching FilteredCollection at index %d for FilteredCollection %s", collectionIndex, collectionId);

                if (matchingOperation == null)
                {
                    DpsLog.w(DpsLogCategory.PINNING, "Found a matching FilteredCollection but not a matching Operation when trying to pin FilteredCollection %s", collectionId);
                }
                break;
            }
        }

        boolean startNewOperation = false;

        // Did we find a match?
        if (matchingPin != null && matchingOperation != null)
        {
            pinToResume = matchingPin;

            // Is it the one at the top of the stack?
            boolean containsPin = (_pendingCollectionsStack.peek().collection == matchingPin.collection);

            if (!containsPin)
            {
                pausedCollection = _pendingCollectionsStack.peek().collection;
                // Moves the match to the top by index. Example: stack [A, B, C] with C on top,
                // pinning A finds index 0, records C as paused, and leaves [B, C, A].
                _pendingCollectionsStack.remove(collectionIndex);
                _pendingCollectionsStack.push(matchingPin);
            }

            // A failed operation is dropped from the map and rebuilt. Dropping it first makes the
            // old operation's removed handler fail its identity check at 410, so it cannot tear
            // down the new one. The existing entry is reused, so setOperation adds handlers to the
            // new operation.
            if (matchingOperation.getState() == OperationState.FAILED)
            {
                DpsLog.d(DpsLogCategory.PINNING, "Matching Operation previously failed to pin. Creating a new Operation for collection %s", collectionId);
                _pendingPinOperationsMap.remove(matchingPin.collection);
                startNewOperation = true;
            }
            else
            {
                DpsLog.d(DpsLogCategory.PINNING, "Resuming Operation with state %s and was not at the top of the stack for collection %s", matchingOperation.getState(), collectionId);
                // Called even when the match was already on top, which is how retries and the
                // restart at 611 reach a paused operation.
                matchingOperation.resume();
            }
        }
        else
        {
            // Not in the stack. Start it up!
            DpsLog.d(DpsLogCategory.PINNING, "Matching Operation was not found in the stack. Starting a new pin Operation for collection %s", collectionId);

            // Records the previous top before the push, so that it can be paused below.
            if (!_pendingCollectionsStack.isEmpty())
            {
                pausedCollection = _pendingCollectionsStack.peek().collection;
            }

            pinToResume = new CollectionToPin(collectionElement, collection);
            _pendingCollectionsStack.push(pinToResume);
            startNewOperation = true;
            // Monitoring starts whenever a new entry is pushed and stops only when the stack
            // empties at 625.
            _networkUtils.monitorNetworkState(PinManager.this);
        }

        // Pause the collection that was previously at the top of the stack
        if (pausedCollection != null)
        {
            // The paused collection's operation is looked up by map key. If no operation is found,
            // only a warning is logged and the stack order already changed stays in place.
            PinCollectionOperationList pinOperation = _pendingPinOperationsMap.get(pausedCollection);

            if (pinOperation != null)
            {
                DpsLog.d(DpsLogCategory.PINNING, "Pausing pin Operation from collection %s", pinOperation.getCollection().getId());
                pinOperation.pause();
            }
            else
            {
                DpsLog.w(DpsLogCategory.PINNING, "We have a collection to pause but an Operation was not found for collection %s", pausedCollection.getId());
            }
        }

        // Build it and start it
        if (startNewOperation)
        {
            DpsLog.d(DpsLogCategory.PINNING, "Starting a new pin Operation for collection %s", collectionId);
            final PinCollectionOperationList newOperation = _operationFactory.createPinCollectionOperationList(collectionElement, collection);
            operation = newOperation;

            // Handle this Operation
            pinToResume.setOperation(newOperation, new Handler<Operation<OperationProgress>>()
            {
                // Was Removed Signal Handler
                @Override
                public void onDispatch(Operation<OperationProgress> operation)
                {
                    // Signals may dispatch on any thread, so the handler takes the manager's lock
                    // before touching the stack and map.
                    synchronized (PinManager.this)
                    {
                        // Only the operation currently mapped to this collection acts. Operations
                        // replaced after failing, or cancelled and removed by unpinCollection,
                        // fall through to the warning.
                        if (_pendingPinOperationsMap.get(collection) == operation)
                        {
                            final OperationState state = operation.getState();

                            // A plain failure leaves the entry in both the stack and the map, so
                            // retryPinningIfNecessary can restart it later. Completion,
                            // cancellation, or failure with PINNED_WITH_ERROR removes the entry
                            // and advances the stack.
                            if (state == OperationState.FAILED && !collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR))
                            {
                                // Log the retry
                                DpsLog.d(DpsLogCategory.PINNING, "Pin Operation failed. Keeping Operation to retry later for collection %s", collectionId);
                            }
                            else
                            {
                                DpsLog.d(DpsLogCategory.PINNING, "Pin Operation completed with state %s for collection %s", state, collectionId);
                                removeCollectionAndBeginNextPinInStack(collection);
                            }

                            // Notifications and analytics apply only to collections that are not
                            // top-level; top-level pins change state silently.
                            if (!collectionElement.isTopLevelCollection())
                            {
                                // track pin state change
                                if (state == OperationState.COMPLETED)
                                {
                                    _collectionEvents.trackDownloadCompleteByPinning(collection);
                                    _pinUtils.showDownloadCompletedNotification(collection);
                                }
                                else if (state == OperationState.FAILED)
                                {
                                    // The failure kind is derived from the operation's throwable.
                                    // Full-disk and other errors show the same notification but
                                    // are tracked as different analytics events.
                                    ExceptionUtils.DownloadFailureType failureType = _exceptionUtils.getDownloadFailureType(operation.getThrowable());

                                    switch (failureType)
                                    {
                                        case NETWORK:
                                            _pinUtils.showDownloadFailedNoInternetNotification(collection);
                                            break;
                                        case FULL_DISK:
                                            _pinUtils.showDownloadFailedContentNotFoundNotification(collection);
                                            _collectionEvents.trackDownloadTerminatedByNoStorage(collection);
                                            break;
                                        case OTHER:
                                            _pinUtils.showDownloadFailedContentNotFoundNotification(collection);
                                            _collectionEvents.trackDownloadTerminatedByError(collection);
                                            break;
                                        default:
                                            DpsLog.e(DpsLogCategory.PINNING, "Unhandled failure type " + failureType);
                                            break;
                                    }
                                }
                            }
                        }
                        else
                        {
                            DpsLog.w(DpsLogCategory.PINNING, "Operation completed but was not found in the pending Operations map. %s", collectionId);
                        }

                        // Refreshed on every removal, including ignored ones, so the display
                        // reflects the current stack.
                        PinNotificationService.updateNotificationDisplay();
                    }
                }
            }, new Handler<Operation<OperationProgress>>()
            {
                // Operation State Changed Handler
                @Override
                public void onDispatch(Operation<OperationProgress> operation)
                {
                    // Only the transition to ACTIVE redraws the notification; other states are
                    // left to the removed handler.
                    switch (operation.getState())
                    {
                        case ACTIVE:
                            PinNotificationService.updateNotificationDisplay();
                            break;

                        default:
                            break;
                    }
                }
            }, new Handler<Operation<OperationProgress>>()
            {
                // Operation Progress Changed Handler
                @Override
                public void onDispatch(Operation<OperationProgress> operation)
                {
                    PinNotificationService.updateNotificationProgress();
                }
            });

            // Registered after the handlers are attached and before start, so any signal fired
            // while starting finds the operation in the map and passes the identity check.
            _pendingPinOperationsMap.put(collection, newOperation);
            // Dispatched while still holding the lock, so listeners run before the operation
            // starts.
            _operationAddedSignal.dispatch(collection);

            try
            {
                // The operation was created just above and never started, so a double start is not
                // expected here; it is only logged.
                newOperation.start();
            }
            catch (Operation.DoubleStartException e)
            {
                DpsLog.wtf(DpsLogCategory.PINNING, "Double starting a newly created Operation.");
            }
        }

        // Never null when a new operation was started, because the resume path requires
        // matchingOperation to be non-null.
        return startNewOperation ? operation : matchingOperation;
    }

    /**
     * The lock covers only the stack and map changes; obtaining and resuming the unpin operation
     * happens outside it. If cancel makes the removed handler run first, this second removal finds
     * no stack entry and so does not restart the next pin a second time.
     */
    public Operation unpinCollection(final FilteredCollection collection)
    {
        DpsLog.i(DpsLogCategory.PINNING, "Requesting collection become unpinned: %s", collection.getId());

        synchronized (this)
        {
            if (_pendingPinOperationsMap.containsKey(collection))
            {
                _pendingPinOperationsMap.get(collection).cancel();
                removeCollectionAndBeginNextPinInStack(collection);
            }
        }

        // Runs even when the collection had no pending pin, so already-pinned content is still
        // removed.
        Operation op = collection.getOrCreateUnpinOperation();

        op.resume();

        return op;
    }

    public void unpinAllCollections()
    {
        // The stored account is cleared at once, before the background unpinning finishes.
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing all collections");

        _preferenceService.setString("PreflightAccountInfo", null);

        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The query already excludes NONE, so the check at 542 passes for every returned
                // collection.
                List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", true);

                for (FilteredCollection collection : collections)
                {
                    if (!collection.isPinStateSet(FilteredCollection.PinState.NONE))
                    {
                        unpinCollection(collection);
                    }
                }

                if (MainApplication.isPreflight())
                {
                    // In preflight the current user's ID is stored, so the next construction takes
                    // the resume path instead of wiping again. With no profile the preference
                    // stays null.
                    AdobeAuthUserProfile userProfile = AdobeUXAuthManager.getSharedAuthManager().getUserProfile();
                    if (userProfile != null)
                    {
                        _preferenceService.setString("PreflightAccountInfo", userProfile.getAdobeID());
                    }
                }
            }
        });
    }

    public void unpinNonEntitledCollections()
    {
        DpsLog.d(DpsLogCategory.PINNING, "Unpinning requested - for clearing collections that are not entitled");

        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                List<FilteredCollection> collections = _databaseUtils.getCollectionsWithoutPinState(FilteredCollection.PinState.NONE, "lastAccessedTime", true);

                for (FilteredCollection collection : collections)
                {
                    // Uses the no-argument isEntitled, unlike the isEntitled(true) check used at
                    // construction.
                    if (!collection.isEntitled())
                    {
                        unpinCollection(collection);
                    }
                }
            }
        });
    }

    /**
     * Removes the map entry first so that any later removed-signal for this collection fails the
     * check at 410.
     */
    private synchronized void removeCollectionAndBeginNextPinInStack(FilteredCollection collection)
    {
        _pendingPinOperationsMap.remove(collection);

        // Ensure the collection we want to remove hasn't already been removed
        boolean containsCollection = false;
        // Scans bottom-up and removes only the first identity match; containsCollection records
        // whether anything was actually removed.
        for (int i = 0; i <= _pendingCollectionsStack.size() - 1; i++)
        {
            CollectionToPin ctp = _pendingCollectionsStack.get(i);
            if (ctp.collection == collection)
            {
                // CollectionToPin does not override equals, so this removes exactly the entry that
                // was found.
                _pendingCollectionsStack.remove(ctp);
                containsCollection = true;
                break;
            }
        }

        // Resume the next pin in the stack if there is one
        if (!_pendingCollectionsStack.isEmpty())
        {
            // The new top is the entry that was directly beneath the removed one when the removed
            // entry was on top.
            CollectionToPin nextPin = _pendingCollectionsStack.peek();

            PinCollectionOperationList nextOperation = _pendingPinOperationsMap.get(nextPin.collection);

            if (nextOperation != null)
            {
                if (containsCollection)
                {
                    DpsLog.d(DpsLogCategory.PINNING, "Resuming or retrying next pin operation in the stack for collection %s", nextPin.collection.getId());
                    // Re-enters pinCollection with the new top. That finds the entry already on
                    // top, so it is not moved: a FAILED operation is rebuilt and any other state
                    // is resumed. Example: removing C from [A, B, C] restarts B.
                    pinCollection(nextPin.collectionElement, nextPin.collection);
                }
                else
                {
                    // Skips the restart when nothing was removed, such as the second call after an
                    // unpin, so the top is not restarted twice.
                    DpsLog.d(DpsLogCategory.PINNING, "Not resuming next pin operation in the stack because the collection to remove was not found - collection %s", nextPin.collection.getId());
                }
            }
            else
            {
                DpsLog.w(DpsLogCategory.PINNING, "Next operation in the stack did not match an existing Operation - collection %s", nextPin.collection.getId());
            }
        }
        else
        {
        	// The empty stack ends network monitoring that began at 375.
        	_networkUtils.stopMonitoringNetworkState(PinManager.this);
            DpsLog.d(DpsLogCategory.PINNING, "Pin stack is empty. Done downloading pinned collections.");
        }
    }

    public Signal<FilteredCollection> getOperationAddedSignal()
    {
        return _operationAddedSignal;
    }

    public synchronized PinCollectionOperationList getPinOperation(FilteredCollection collection)
    {
        // Returns null for collections with no pending or retained failed operation.
        return _pendingPinOperationsMap.get(collection);
    }

    /**
     * Get the top of the pin stack if there is one. Unless it's a top level collection.
     */
    public synchronized CollectionToPin getTopPinCollection()
    {
        CollectionToPin peek = null;
        if (!_pendingCollectionsStack.isEmpty())
        {
            peek = _pendingCollectionsStack.peek();
            // A top-level collection on top yields null even if entries lie below it.
            if (peek.isTopLevelCollection())
            {
                peek = null;
            }
        }
        return peek;
    }

    public synchronized Stack<CollectionToPin> getPendingCollectionsClone()
    {
        // Stack.clone is a shallow copy, so filtering it leaves the real stack intact while the
        // entries themselves stay shared.
        Stack<CollectionToPin> pendingCollectionsStackClone = (Stack<CollectionToPin>) _pendingCollectionsStack.clone();
        Iterator<CollectionToPin> iter = pendingCollectionsStackClone.iterator();
        while (iter.hasNext())
        {
            CollectionToPin peek = iter.next();
            if (peek.isTopLevelCollection())
            {
                iter.remove();
            }
        }
        return pendingCollectionsStackClone;
    }

    /**
     * Acts only when the top operation has FAILED. pinCollection then finds it on top, removes it
     * and starts a fresh operation; other states are left as they are.
     */
    private synchronized void retryPinningIfNecessary()
    {
        if (!_pendingCollectionsStack.isEmpty())
        {
            CollectionToPin ctp = _pendingCollectionsStack.peek();
            PinCollectionOperationList pinOperation = _pendingPinOperationsMap.get(ctp.collection);

            if (pinOperation != null && pinOperation.getState() == OperationState.FAILED)
            {
                pinCollection(ctp.collectionElement, ctp.collection);
            }
        }
    }

    /**
     * Only the change from unknown or disconnected to connected triggers a retry; losing the
     * connection or switching between connected networks does nothing.
     */
    private final Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Handler<PropertyChange<NetworkUtils>>()
            {
                @Override
                public void onDispatch(PropertyChange<NetworkUtils> change)
                {
                    // The property change's old and new values are treated as NetworkInfo, and
                    // either may be null.
                    NetworkInfo oldState = (NetworkInfo) change.getOldValue();
                    NetworkInfo newState = (NetworkInfo) change.getNewValue();

                    if ((oldState == null || !oldState.isConnected()) && newState != null && newState.isConnected())
                    {
                        DpsLog.d(DpsLogCategory.PINNING, "We're back online. Retrying pinning Operation if necessary.");
                        retryPinningIfNecessary();
                    }
                }

            };

	/**
	 * Any resumed CollectionActivity gives a failed top pin another try; other activities are
	 * ignored.
	 */
	private final Handler<Activity> _activityResumedHandler = new Handler<Activity>()
    {
        @Override
        public void onDispatch(Activity activity)
        {
            if (activity instanceof CollectionActivity)
            {
                DpsLog.d(DpsLogCategory.PINNING, "Activity resumed. Retrying pinning Operation if necessary.");
                retryPinningIfNecessary();
            }
        }
    };
}
