package pridanix.mirum.operation;

import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.signal.collection.SignalingHashMap;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps track of the Operations currently registered in the app.
 */
@Singleton
public class OperationManager {
  /**
   * The write lock guards both registration and removal. generateOperationId runs only under it,
   * so _uuidRequest is never swapped concurrently.
   */
  private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
  private Lock _readLock = _lock.readLock();
  private Lock _writeLock = _lock.writeLock();
  private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

  // Used to pre-fetch a unique UUID in a background thread.

  private FutureTask<String> _uuidRequest = null;
  /**
   * IDs are "Native-" followed by a random UUID, for example "Native-" plus 36 characters. They
   * are computed ahead on the executor, so registration usually only collects a finished value.
   */
  private Callable<String> _uuidCallable = new Callable<String>() {
    @Override
    public String call() throws Exception {
      return "Native-" + UUID.randomUUID();
    }
  };


  @Inject
  public OperationManager(BackgroundExecutor executor) {
    _executor = executor;
    _uuidRequest = new FutureTask<String>(_uuidCallable);
    _executor.execute(_uuidRequest);
  }

  BackgroundExecutor _executor;

  /**
   * Register the passed operation with the OperationManager.
   *
   * @param operation the operation to register
   */
  void registerOperation(Operation<?> operation) {

    _writeLock.lock();
    try {
      /**
       * Assign a locally generated ID if the operation has none yet.
       */
      if (operation.getId() == null) {
        // On interruption or failure the error is logged and an ID is generated on this thread
        // instead.
        try {
          operation.setId(generateOperationId());
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
          operation.setId("Native-" + UUID.randomUUID());
        } catch (ExecutionException e) {
          DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
          operation.setId("Native-" + UUID.randomUUID());
        }
      }

      _currentOperations.put(operation.getId(), operation);
    } finally {
      _writeLock.unlock();
    }
  }

  /**
   * Called when the passed Operation is complete.
   *
   * @param operation the completed operation
   */
  void operationComplete(Operation<?> operation) {
    _writeLock.lock();
    try {
      _currentOperations.remove(operation.getId());
    } finally {
      _writeLock.unlock();
    }
  }

  private String generateOperationId() throws InterruptedException, ExecutionException {
    try {
      // get blocks until the background UUID is ready. The finally schedules the next one even
      // when get throws, so one failure does not stall later IDs.
      return _uuidRequest.get();
    } finally {
      _uuidRequest = new FutureTask<String>(_uuidCallable);
      _executor.execute(_uuidRequest);
    }
  }
}
