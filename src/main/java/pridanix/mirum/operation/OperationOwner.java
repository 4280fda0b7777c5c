package pridanix.mirum.operation;

import pridanix.mirum.utils.KeyValidator;

/**
 * This interface should be implemented by Operation Owners (i.e. elements which may run Operations),
 */
public interface OperationOwner extends KeyValidator {

  /**
   * Register a new operation with the OperationOwner. It is the caller's responsibilty
   * to ensure only one state changing operation is run at a time for a single
   * OperationOwners.  This method should call {@link Operation#provideKey(ModificationKey)}
   * which will provide the operation with a modification key that can then be used
   * to mutate the OperationOwner's data.
   *
   * @param operation
   *            the operation to register with the OperationOwner
   * @throws IllegalArgumentException if there is a state changing operation already registered
   *                                  with the OperationOwner
   */
  public void registerOperation(Operation<?> operation);

  /**
   * Return the current state changing operation for the OperationOwner, or null if there isn't one.
   * @return the state changing operation, if there is one. null otherwise
   */
  public Operation<?> getCurrentStateChangingOperation();

  /**
   * Used to notify the OperationOwner when an Operation is complete.
   * @param operation the completed operation
   */
  public void operationComplete(Operation<?> operation);
}
