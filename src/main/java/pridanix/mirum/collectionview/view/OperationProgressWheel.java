/*
 * Drives a ProgressWheel from an assigned Operation, passing the progress as a float fraction.
 * Progress and state signals set a shared flag and post _updateProgressRunnable to the UI thread,
 * so repeated signals collapse into one update. setOperation moves the handlers to the new
 * operation and schedules an update that jumps straight to the current value. Later updates go
 * through setProgress. The wheel is never hidden here. With a null operation, or when no value
 * applies, it keeps showing whatever it showed last.
 */
package pridanix.mirum.collectionview.view;

import pridanix.mirum.MainApplication;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.operation.OperationState;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.content.Context;
import android.util.AttributeSet;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressWheel extends ProgressWheel {
	
	//**********************************************************************
	//* Injected Dependencies
	//**********************************************************************
	@Inject ThreadUtils _threadUtils;
	
	//**********************************************************************
	//* Private Data Members
	//**********************************************************************
	
	private Operation<OperationProgress> _operation;
	/**
	 * Set by the signal handlers and cleared by the runnable; only the caller that flips it from
	 * false posts the runnable.
	 */
	private AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);
	/**
	 * Set only by setOperation. It stays set until a run produces a usable value, so if the first
	 * run gives -1, the next valid value is still shown immediately.
	 */
	private AtomicBoolean _needsImmediateProgressUpdate = new AtomicBoolean(false);
	
	private final Runnable _updateProgressRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			if (!_needsProgressUpdate.getAndSet(false)) {
				return;
			}
			
			Operation<OperationProgress> operation = _operation;
			
			if (operation != null) {
				// -1 marks "no value": the operation is neither completed with a determinate wheel
				// nor active, or it is active with null progress.
				float newValue = -1;
				
				// A completed operation shows a full wheel only when determinate; otherwise, or
				// once the operation is inactive, the value stays -1 and the wheel keeps its last
				// state.
				if (operation.getState() == OperationState.COMPLETED
						&& isDeterminate()) {
					newValue = 1f;
				} else if (operation.isActive()) {
					OperationProgress progress = operation.getProgress();
					newValue = progress == null ? -1 : (float)progress.getProgressPercent();
				}

				// Ensure previous progress is displayed for the "completed" state.
				if (newValue >= 0) {
					// getAndSet consumes the immediate request, so only the first usable value
					// after setOperation uses setImmediateProgress.
					if (_needsImmediateProgressUpdate.getAndSet(false)) {
						setImmediateProgress(newValue);
					} else {
						setProgress(newValue);
					}
				}
			}
		}
	};
	
	private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler
			= new Signal.Handler<Operation<OperationProgress>>() {
		@Override
		public void onDispatch(Operation<OperationProgress> message) {
			// Set to must update
			if (!_needsProgressUpdate.getAndSet(true)) {
				_threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
			}
		}
	};
	
	private final Signal.Handler<Operation<OperationProgress>> _stateChangeHandler
			= new Signal.Handler<Operation<OperationProgress>>() {
		@Override
		public void onDispatch(Operation<OperationProgress> message) {
			// Only complete from here
			if (message.isDone()) {
				// Set to must update
				if (!_needsProgressUpdate.getAndSet(true)) {
					_threadUtils.postOnUiThread(_updateProgressRunnable, 0, false);
				}
			}
		}
	};
	
	//**********************************************************************
	//* Public Methods
	//**********************************************************************

	public OperationProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	/**
	 * Assigns an operation to this view.
	 * @param operation
	 *            operation to assign.
	 */
	public synchronized void setOperation(Operation<OperationProgress> operation) {
		if (_operation != null) {
			_operation.getProgressSignal().remove(_progressChangeHandler);
			_operation.getStateChangeSignal().remove(_stateChangeHandler);
		}
		
		_operation = operation;
		
		if (_operation != null) {
			_operation.getProgressSignal().add(_progressChangeHandler);
			_operation.getStateChangeSignal().add(_stateChangeHandler);
			
			// Set to must update without callback.
			_needsProgressUpdate.set(true);
			_needsImmediateProgressUpdate.set(true);
			// runOnUiThread rather than postOnUiThread, so the first value for a new operation is
			// applied without a queued delay.
			_threadUtils.runOnUiThread(_updateProgressRunnable);
		}
	}

}
