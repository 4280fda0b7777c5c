package pridanix.mirum.operation;

/**
 * Listener registered on an {@link OperationList} to follow the state of the child operation it is
 * running now.
 */
public interface OperationChildItemListener {

    /**
     * Called when the running child changes state, and once when the listener is added or the
     * child is submitted.
     *
     * @param operation the child operation
     * @param newState  its state at the time of the call
     */
    void onOperationChildItemStateChange(Operation<OperationProgress> operation, OperationState newState);
}
