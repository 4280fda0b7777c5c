package pridanix.mirum.operation;

import pridanix.mirum.ViewerExceptionCode;
import pridanix.mirum.debug.log.DpsLog;
import pridanix.mirum.debug.log.DpsLogCategory;
import pridanix.mirum.operation.exceptions.OperationException;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.signal.SignalFactory;
import pridanix.mirum.utils.ModificationKey;
import pridanix.mirum.utils.concurrent.BackgroundExecutor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

import javax.inject.Inject;

/**
 * Base of every background operation. An operation is built by the OperationFactory (constructor,
 * member injection, {@link #postConstruct()}, {@link #setOwner}), then started once, either on an
 * executor through {@link #start(Executor)} / {@link #resume()}, or on the calling thread through
 * {@link #run()}. The work itself is {@link #doWork()}.
 *
 * States move INITIALIZED -> ACTIVE (<-> PAUSED) -> COMPLETED, FAILED or CANCELLED. A terminal state
 * never changes again. Every change is announced on the state change signal; progress updates on
 * the progress signal. When the work has ended and the operation has left its owner and the
 * OperationManager, the work done signal and then the removed signal fire, and only after that do
 * {@link #waitForCompletion()} callers wake up, so the owner is already free for the next
 * state changing operation.
 *
 * @param <T> the type of the progress reported by the operation
 */
public abstract class Operation<T> implements Runnable {

    /**
     * Thrown when an operation that was already started (or cancelled before it started) is
     * started again.
     */
    public static class DoubleStartException extends OperationException {
        private static final long serialVersionUID = 1L;

        public DoubleStartException(Operation<?> operation) {
            super(ViewerExceptionCode.INVALID_OPERATION_STATE, "Operation already started: " + operation.getClass().getSimpleName() + "@" + Integer.toHexString(operation.hashCode()));
        }
    }

    @Inject
    OperationManager _operationManager;
    @Inject
    SignalFactory _signalFactory;
    /**
     * The executor used by {@link #start()} and by {@link #resume()} of an operation that was
     * never started.
     */
    @Inject
    BackgroundExecutor _defaultExecutor;

    /**
     * The key handed over by the owner when this state changing operation was accepted. It lets
     * doWork modify the owner's data.
     */
    protected volatile ModificationKey _key = null;
    protected volatile boolean _isPausable = false;
    protected volatile boolean _isCancelable = false;
    /**
     * The owner this operation registers with when it starts.
     */
    protected OperationOwner _owner = null;

    private final boolean _isStateChanging;
    private boolean _waitForOwner = false;
    private volatile String _id = null;

    private final Object _stateLock = new Object();
    private volatile OperationState _state = OperationState.INITIALIZED;
    private volatile Throwable _throwable = null;
    private volatile T _progress = null;
    private boolean _started = false;
    private boolean _finished = false;
    private volatile boolean _registeredWithOwner = false;
    private IllegalArgumentException _ownerRejection = null;
    private final CountDownLatch _completionLatch = new CountDownLatch(1);

    private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;
    private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
    private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
    private SignalFactory.SignalImpl<Operation<T>> _removedSignal;

    private final Runnable _worker = new Runnable() {
        @Override
        public void run() {
            execute();
        }
    };

    /**
     * @param isStateChanging true if the operation changes its owner's data. Only one state
     *                        changing operation at a time runs for an owner, and only it gets the
     *                        owner's modification key.
     */
    protected Operation(boolean isStateChanging) {
        _isStateChanging = isStateChanging;
    }

    /**
     * The work of the operation, run on the worker thread. Returning normally completes the
     * operation unless doWork set a terminal state itself; a CancellationException cancels it; any
     * other throwable fails it and is kept as {@link #getThrowable()}.
     */
    protected abstract void doWork() throws Throwable;

    /**
     * Called by the factory once the members are injected. Creates the signals.
     */
    public void postConstruct() {
        _stateChangeSignal = _signalFactory.createSignal();
        _progressSignal = _signalFactory.createSignal();
        _workDoneSignal = _signalFactory.createSignal();
        _removedSignal = _signalFactory.createSignal();
    }

    /**
     * Same as {@link #setOwner(OperationOwner, boolean)} with waitForOwner false.
     */
    public void setOwner(OperationOwner owner) {
        setOwner(owner, false);
    }

    /**
     * Sets the owner this operation registers with when it starts.
     *
     * @param owner        the owner
     * @param waitForOwner for a state changing operation: if the owner is running another state
     *                     changing operation, true waits on the worker thread until that one is
     *                     done, false fails this operation with the owner's rejection.
     */
    public void setOwner(OperationOwner owner, boolean waitForOwner) {
        _owner = owner;
        _waitForOwner = waitForOwner;
    }

    /**
     * Called by the owner when it accepts this state changing operation.
     */
    public void provideKey(ModificationKey key) {
        _key = key;
    }

    public String getId() {
        return _id;
    }

    void setId(String id) {
        _id = id;
    }

    public boolean isStateChanging() {
        return _isStateChanging;
    }

    public OperationState getState() {
        return _state;
    }

    /**
     * @return true once the operation reached COMPLETED, FAILED or CANCELLED
     */
    public boolean isDone() {
        return isTerminal(_state);
    }

    public boolean isActive() {
        return _state == OperationState.ACTIVE;
    }

    /**
     * @return the throwable that failed the operation, or null
     */
    public Throwable getThrowable() {
        return _throwable;
    }

    public T getProgress() {
        return _progress;
    }

    public Signal<Operation<T>> getStateChangeSignal() {
        return _stateChangeSignal;
    }

    public Signal<Operation<T>> getProgressSignal() {
        return _progressSignal;
    }

    /**
     * Dispatched once, when the work has ended and the operation has left its owner.
     */
    public Signal<Operation<T>> getWorkDoneSignal() {
        return _workDoneSignal;
    }

    /**
     * Dispatched once, after the work done signal; the operation is done by then.
     */
    public Signal<Operation<T>> getRemovedSignal() {
        return _removedSignal;
    }

    /**
     * Names the worker thread while the operation runs.
     */
    protected String getThreadDescription() {
        return _id;
    }

    /**
     * Starts the operation on the default background executor.
     *
     * @throws DoubleStartException if it was started (or cancelled) before
     */
    public void start() throws DoubleStartException {
        start(_defaultExecutor);
    }

    /**
     * Starts the operation on the given executor. Registration with the OperationManager and the
     * owner happens on the calling thread, so the owner lists the operation when this returns
     * (unless a state changing operation of the owner is still running).
     *
     * @throws DoubleStartException if it was started (or cancelled) before
     */
    public void start(Executor executor) throws DoubleStartException {
        markStarted();
        register();
        executor.execute(_worker);
    }

    /**
     * Runs the whole operation on the calling thread and returns when it is done. Does nothing if
     * the operation was already started.
     */
    @Override
    public void run() {
        try {
            markStarted();
        } catch (DoubleStartException e) {
            DpsLog.w(DpsLogCategory.OPERATIONS, e, "Operation %s is already running", getClass().getSimpleName());
            return;
        }
        register();
        execute();
    }

    /**
     * Pauses a pausable operation that is not done. doWork keeps waiting in
     * {@link #checkForInterruption()} until it is resumed or cancelled.
     *
     * @return true if the operation moved to PAUSED
     */
    public boolean pause() {
        if (!_isPausable) {
            return false;
        }
        synchronized (_stateLock) {
            if (_state != OperationState.ACTIVE && _state != OperationState.INITIALIZED) {
                return false;
            }
            _state = OperationState.PAUSED;
        }
        dispatchStateChange();
        return true;
    }

    /**
     * Resumes a paused operation, or starts one that was never started on the default background
     * executor.
     *
     * @return true if the operation was resumed or started
     */
    public boolean resume() {
        boolean startNow;
        boolean changed = false;
        synchronized (_stateLock) {
            if (_state == OperationState.PAUSED) {
                _state = _started ? OperationState.ACTIVE : OperationState.INITIALIZED;
                _stateLock.notifyAll();
                changed = true;
            } else if (_started || _state != OperationState.INITIALIZED) {
                return false;
            }
            startNow = !_started;
        }
        if (changed) {
            dispatchStateChange();
        }
        if (startNow) {
            try {
                start();
            } catch (DoubleStartException e) {
                // Another thread started it in between; it is running either way.
                DpsLog.d(DpsLogCategory.OPERATIONS, "Operation %s was started concurrently", getClass().getSimpleName());
            }
        }
        return true;
    }

    /**
     * Cancels a cancelable operation that is not done. A running doWork ends at its next
     * {@link #checkForInterruption()}; an operation that never started finishes at once.
     *
     * @return true if the operation moved to CANCELLED
     */
    public boolean cancel() {
        if (!_isCancelable) {
            return false;
        }
        boolean finishNow;
        synchronized (_stateLock) {
            if (isTerminal(_state)) {
                return false;
            }
            _state = OperationState.CANCELLED;
            finishNow = !_started;
            _started = true;
            _stateLock.notifyAll();
        }
        dispatchStateChange();
        if (finishNow) {
            finish();
        }
        return true;
    }

    /**
     * Blocks until the operation is done and has left its owner.
     *
     * @throws OperationException if the operation was never started, so it would never end
     */
    public void waitForCompletion() throws InterruptedException, OperationException {
        synchronized (_stateLock) {
            if (!_started) {
                throw new OperationException(ViewerExceptionCode.INVALID_OPERATION_STATE, "Waiting for an Operation that was never started: " + getClass().getSimpleName());
            }
        }
        _completionLatch.await();
    }

    /**
     * Called by doWork at points where it can stop: waits while the operation is paused and throws
     * once it is cancelled.
     *
     * @throws CancellationException if the operation was cancelled
     */
    protected void checkForInterruption() throws InterruptedException {
        synchronized (_stateLock) {
            while (_state == OperationState.PAUSED) {
                _stateLock.wait();
            }
            if (_state == OperationState.CANCELLED) {
                throw new CancellationException("Operation cancelled: " + getClass().getSimpleName());
            }
        }
    }

    protected void setState(OperationState state) {
        setState(state, null);
    }

    /**
     * Moves to the given state unless the operation is already done.
     *
     * @param throwable kept as the cause when the new state is FAILED
     */
    protected void setState(OperationState state, Throwable throwable) {
        synchronized (_stateLock) {
            if (isTerminal(_state) || _state == state) {
                return;
            }
            if (throwable != null) {
                _throwable = throwable;
            }
            _state = state;
            _stateLock.notifyAll();
        }
        dispatchStateChange();
    }

    /**
     * Stores the progress and announces it on the progress signal.
     */
    protected void updateProgress(T progress) {
        _progress = progress;
        _progressSignal.dispatch(this);
    }

    private static boolean isTerminal(OperationState state) {
        return state == OperationState.COMPLETED || state == OperationState.FAILED || state == OperationState.CANCELLED;
    }

    private void markStarted() throws DoubleStartException {
        synchronized (_stateLock) {
            if (_started) {
                throw new DoubleStartException(this);
            }
            _started = true;
        }
    }

    /**
     * Registers with the OperationManager (which assigns the id) and tries the owner.
     */
    private void register() {
        _operationManager.registerOperation(this);
        tryRegisterWithOwner();
    }

    private boolean tryRegisterWithOwner() {
        if (_owner == null) {
            _registeredWithOwner = true;
        } else {
            try {
                _owner.registerOperation(this);
                _registeredWithOwner = true;
            } catch (IllegalArgumentException e) {
                _ownerRejection = e;
            }
        }
        return _registeredWithOwner;
    }

    /**
     * Worker side of the owner registration: waits for the owner's current state changing
     * operation to end, or fails with the rejection when the owner was set without waiting.
     */
    private void acquireOwner() throws Throwable {
        while (!_registeredWithOwner) {
            if (!_waitForOwner) {
                throw _ownerRejection;
            }
            checkForInterruption();
            Operation<?> current = _owner.getCurrentStateChangingOperation();
            if (current != null && current != this) {
                DpsLog.v(DpsLogCategory.OPERATIONS, "%s waits for %s to release its owner", getClass().getSimpleName(), current.getClass().getSimpleName());
                current.waitForCompletion();
            }
            tryRegisterWithOwner();
        }
    }

    private void execute() {
        final Thread thread = Thread.currentThread();
        final String threadName = thread.getName();
        try {
            thread.setName(getClass().getSimpleName() + ": " + getThreadDescription());
            acquireOwner();
            boolean activated = false;
            synchronized (_stateLock) {
                if (_state == OperationState.INITIALIZED) {
                    _state = OperationState.ACTIVE;
                    activated = true;
                }
            }
            if (activated) {
                dispatchStateChange();
            }
            checkForInterruption();
            doWork();
            setState(OperationState.COMPLETED);
        } catch (CancellationException e) {
            setState(OperationState.CANCELLED);
        } catch (Throwable t) {
            DpsLog.w(DpsLogCategory.OPERATIONS, t, "Operation %s failed", getClass().getSimpleName());
            setState(OperationState.FAILED, t);
        } finally {
            finish();
            thread.setName(threadName);
        }
    }

    /**
     * Leaves the owner and the OperationManager, fires the work done and removed signals and wakes
     * up the waiters. Runs once.
     */
    private void finish() {
        synchronized (_stateLock) {
            if (_finished) {
                return;
            }
            _finished = true;
        }
        try {
            if (_registeredWithOwner && _owner != null) {
                _owner.operationComplete(this);
            }
            if (_id != null) {
                _operationManager.operationComplete(this);
            }
            _workDoneSignal.dispatch(this);
            _removedSignal.dispatch(this);
        } finally {
            _completionLatch.countDown();
        }
    }

    private void dispatchStateChange() {
        _stateChangeSignal.dispatch(this);
    }
}
