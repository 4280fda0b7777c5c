package pridanix.mirum.operation;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.signal.collection.SignalingHashMap;
import pridanix.mirum.utils.KeyValidator;
import pridanix.mirum.utils.ModificationKey;

import java.util.Map;

/**
 * A utility implementation of OperationOwner that makes
 * implementing the requried functionality a bit easier.
 */
public class OperationOwnerDelegate implements OperationOwner {

    /**
     * Key handed to each accepted state changing operation. It is replaced when that operation
     * completes, so the old key stops validating.
     */
    protected volatile ModificationKey _modificationKey = new ModificationKey();
    private final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    protected KeyValidator _parentValidator = null;

    private final Object _stateChangingOperationLock = new Object();

    /**
     * The currently registered state changing operation, if any.
     */
    private Operation<?> _stateChangingOperation = null;


    public OperationOwnerDelegate(KeyValidator parentValidator) {
        super();
        _parentValidator = parentValidator;
    }

    @Override
    public synchronized boolean validateKey(ModificationKey key) {
        // Identity comparison: only this exact key instance passes here. Otherwise the parent
        // decides, and with no parent the key is rejected.
        return ((key == _modificationKey) || (_parentValidator != null && _parentValidator.validateKey(key)));
    }

    /**
     * Returns the live map itself, not a copy. Writers here synchronize on it, so iterating
     * callers should do the same.
     */
    public Map<String, Operation<?>> getCurrentOperations() {
        return _currentOperations;
    }

    /*
     * (non-Javadoc)
     * @see pridanix.mirum.operation.OperationOwner#getCurrentStateChangingOperation()
     */
    @Override
    public final Operation<?> getCurrentStateChangingOperation() {
        synchronized (_stateChangingOperationLock) {
            return _stateChangingOperation;
        }
    }

    /**
     * Set the current state changing operation and notify
     * {@link #onStateChangingOperationChange(Operation, Operation)}.
     *
     * @param operation the new state changing operation, or null
     */
    public final void setCurrentStateChangingOperation(Operation<?> operation) {
        synchronized (_stateChangingOperationLock) {
            Operation<?> oldOp = _stateChangingOperation;
            _stateChangingOperation = operation;
            // The callback runs while the lock is held. An override must not wait on another
            // thread that needs this owner's state changing operation.
            onStateChangingOperationChange(oldOp, operation);
        }
    }

    /**
     * A protected method that gets called when the _stateChangingOperation changes.
     * Override this to know when the operation changes, either through becoming null,
     * or when another operation is assigned to it.
     * @param oldOperation the previous operation (before the value changed)
     * @param newOperation the new operation (after the value changed)
     */

    protected void onStateChangingOperationChange(Operation oldOperation, Operation newOperation){

    }

    /*
     * (non-Javadoc)
     * @see pridanix.mirum.operation.OperationOwner#registerOperation(pridanix.mirum.operation.Operation)
     */
    @Override
    public final void registerOperation(Operation<?> operation) {
        if (operation.isStateChanging()) {
            synchronized (_stateChangingOperationLock) {
                // The lock is already held, so the getter's synchronized block simply re-enters
                // it.
                Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();
                // Registering the same operation again, or one equal to it or sharing its ID, is
                // accepted. Any other state changing operation is rejected while one is
                // registered.
                if (currentStateChangingOperation != null && !currentStateChangingOperation.equals(operation) && !currentStateChangingOperation.getId().equals(operation.getId())) {
                  DpsLog.d(DpsLogCategory.OPERATIONS, "Cannot add a StateChanging Operation %s@%s to %s@%s when one already exists. Existing operation: %s@%s",
                          operation.getClass().getSimpleName(),
                          Integer.toHexString(operation.hashCode()),
                          operation._owner.getClass().getSimpleName(),
                          Integer.toHexString(operation._owner.hashCode()),
                          currentStateChangingOperation.getClass().getSimpleName(),
                          Integer.toHexString(currentStateChangingOperation.hashCode()));
                  throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists. Existing operation: " + currentStateChangingOperation);
                }

                // Re-registering the same instance does not fire the change callback.
                if (currentStateChangingOperation != operation) {
                    setCurrentStateChangingOperation(operation);
                }

                // Every accepted state changing registration receives the current key, repeats
                // included.
                operation.provideKey(_modificationKey);
            }
        }

        // Every operation is tracked by ID. A later one with the same ID replaces the earlier
        // entry.
        synchronized (_currentOperations) {
            _currentOperations.put(operation.getId(), operation);
        }
    }

    /*
     * (non-Javadoc)
     * @see pridanix.mirum.operation.OperationOwner#operationComplete(pridanix.mirum.operation.Operation)
     */
    @Override
    public void operationComplete(Operation<?> operation) {
        synchronized (_currentOperations) {
            _currentOperations.remove(operation.getId());
        }

        /**
         * Clear the _stateChangingOperation if we forgot to call setCurrentStateChangingOperation(null)
         */
        synchronized (_stateChangingOperationLock) {
            if (getCurrentStateChangingOperation() == operation) {
                // The key is replaced before clearing so the completed operation's key no longer
                // validates. This happens only when the completed instance is the registered one.
                _modificationKey = new ModificationKey();
                setCurrentStateChangingOperation(null);
            }
        }
    }


}
