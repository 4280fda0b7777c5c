package pridanix.mirum.operation;

/**
 * All possible states of an Operation execution. Note that terminating
 * OperationState include, COMPLETED, FAILED and CANCELLED and once an Operation
 * reaches these states, they will never change.
 *
 */
public enum OperationState {
    INITIALIZED,
    PAUSED,
    ACTIVE,
    COMPLETED,
    /**
     * OperationList checks for this state to run an item's failure handling.
     */
    FAILED,
    CANCELLED
}
