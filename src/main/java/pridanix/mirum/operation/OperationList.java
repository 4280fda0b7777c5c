package pridanix.mirum.operation;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.signal.Signal;

import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;

/**
 * An Operation which is responsible for orchestrating the sequential run of a 
 * list of OperationListItem.
 * 
 */
public abstract class OperationList extends Operation<OperationProgress> {

  /**
   * The child operation now running. It is written only by doWork, under the lock on this, so
   * cancel, pause and resume reach the same child the loop waits on.
   */
  private Operation<OperationProgress> _currentOperation = null;
  /**
   * Any listeners for the currently running operation .
   */
  private final WeakHashMap<Object, OperationChildItemListener> _listeners = new WeakHashMap<>();

  /**
   * Relays each child's state change to every listener. Dispatch holds the _listeners lock, so
   * adds and removes cannot interleave with it.
   */
  private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
    @Override
    public void onDispatch(Operation<OperationProgress> operation) {
      OperationState newState = operation.getState();
      synchronized (_listeners) {
        for (OperationChildItemListener listener : _listeners.values()) {
          listener.onOperationChildItemStateChange(operation, newState);
        }
      }
    }
  };

  private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {

    @Override
    public void onDispatch(Operation<OperationProgress> data) {
      // The child's progress becomes the list's own progress. A null dispatch clears it between
      // children.
      updateProgress(data == null ? null : data.getProgress());
    }

  };

  /**
   * Get the current list of operation items that need to be processed
   * @return the list of operation items
   */
  protected abstract OperationListItem[] getItems();


  /**
   * Represents a single Operation to be performed in an OperationList
   */
  public abstract class OperationListItem {
    /**
     * Return true if the operation needs to be performed. Return false to skip it.
     * @return true if the operation needs to be performed, false otherwise
     */
    public abstract boolean needsToPerformOperation();

    /**
     * Submit and return the Operation represented by this item.
     * @return the operation represented by this item
     * @throws Exception if there is a problem creating or submitting the Operation
     */
    public abstract Operation<OperationProgress> submitOperation() throws Exception;

    /**
     * Return true if failure of the subtask should cause a complete failure of the list, false
     * if failure of this sub task should not cause any issues.
     *
     * @return true if this failure should cause the list to be marked FAILED, false otherwise.
     */
    public boolean isFailureTerminal() {
      return true;
    }

    /**
     * Called when the Operation of this item failed.
     *
     * @param op the Operation which failed
     * @throws Exception if handling the failure fails
     */
    public void onFailure(Operation op) throws Exception {

    }
  }


  public OperationList() {
    super(false);
    _isPausable = true;
    _isCancelable = true;
  }

  /**
   * Tags are weak keys, so a listener stays registered only while its tag is strongly held
   * elsewhere. A listener added while a child runs is told that child's state at once, without
   * waiting for the next change.
   */
  public void addOperationChildItemListener(Object tag, OperationChildItemListener listener) {
    synchronized (_listeners) {
      _listeners.put(tag, listener);
    }

    Operation<OperationProgress> op;
    synchronized (this) {
      op = _currentOperation;
    }

    if (op != null) {
      listener.onOperationChildItemStateChange(op, op.getState());
    }
  }

  public void removeOperationChildItemListener(Object tag) {
    synchronized (_listeners) {
      _listeners.remove(tag);
    }
  }

  @Override
  public boolean cancel() {
    boolean cancelled = false;
    // The child is cancelled only if the list itself accepted cancellation. Holding the lock keeps
    // doWork from installing a new child in between.
    if (super.cancel()) {
      synchronized (this) {
        if (_currentOperation != null) {
          _currentOperation.cancel();
        }
        cancelled = true;
      }
    }

    return cancelled;
  }

  @Override
  public boolean pause() {
    boolean paused = false;
    if (super.pause()) {
      synchronized (this) {
        if (_currentOperation != null) {
          _currentOperation.pause();
        }
      }
      paused = true;
    }

    return paused;
  }

  @Override
  public boolean resume() {
    boolean resumed = false;
    if (super.resume()) {
      synchronized (this) {
        if (_currentOperation != null) {
          _currentOperation.resume();
        }
      }
      resumed = true;
    }

    return resumed;
  }


  @Override
  public void doWork() throws Throwable {

    OperationListItem[] items = getItems();
    // Null items and items reporting no work are skipped. An empty array finishes without changing
    // state.
    for (OperationListItem x : items) {
      if (x != null && x.needsToPerformOperation()) {
        checkForInterruption();
        Operation<OperationProgress> operation = x.submitOperation();

        /**
         * Grab a reference to the current operation, under lock.
         */
        synchronized (this) {
          /**
           * Check again for interruption now that the lock is held.
           */
          try {
            // A cancel that lands after submitOperation but before this point would not reach the
            // new child, so the child is cancelled here before the exception propagates.
            checkForInterruption();
          } catch (CancellationException e) {
            operation.cancel();
            throw e;
          }

          _currentOperation = operation;
        }

        /**
         * The submitted operation may be null.
         */
        if (_currentOperation != null) {
          _currentOperation.getStateChangeSignal().add(_stateChangeHandler);
          // Each handler is fired once by hand after it is added, so listeners see the child's
          // state and progress even if these changed before the handler was attached.
          _stateChangeHandler.onDispatch(_currentOperation);

          _currentOperation.getProgressSignal().add(_progressChangeHandler);
          _progressChangeHandler.onDispatch(_currentOperation);

          _currentOperation.waitForCompletion();

          _currentOperation.getStateChangeSignal().remove(_stateChangeHandler);
          _currentOperation.getProgressSignal().remove(_progressChangeHandler);
          _progressChangeHandler.onDispatch(null);

          // A non-terminal failure only calls onFailure, then the loop moves on to the next item.
          if (_currentOperation.getState() == OperationState.FAILED) {
            x.onFailure(_currentOperation);

            if (x.isFailureTerminal()) {
              /**
               * If the operation failed due to an Exception, throw it now.
               */
              if (_currentOperation.getThrowable() != null) {
                // A terminal failure with a throwable rethrows it. Without one, the list is set
                // FAILED directly. Either way, the remaining items never run.
                throw _currentOperation.getThrowable();
              }

              /**
               * Otherwise mark the whole list as failed.
               */
              DpsLog.e(DpsLogCategory.OPERATIONS, "Operation failed %s", _currentOperation);
              setState(OperationState.FAILED);
              return;
            }
          }
        }
      }
    }
  }
}
