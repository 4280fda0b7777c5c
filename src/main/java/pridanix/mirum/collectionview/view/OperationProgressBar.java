/*
 * Shows the progress of an assigned Operation as a percentage bar. The operation's progress and
 * state signals only set a shared flag and post _updateProgressRunnable to the UI thread, so a
 * burst of signals collapses into one update. The runnable clears the flag and then reads the
 * current progress. setOperation moves both handlers from the old operation to the new one and
 * forces an update, which hides the bar when the operation is null or already done.
 */
package pridanix.mirum.collectionview.view;

import pridanix.mirum.MainApplication;
import pridanix.mirum.operation.Operation;
import pridanix.mirum.operation.OperationProgress;
import pridanix.mirum.signal.Signal;
import pridanix.mirum.utils.concurrent.ThreadUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class OperationProgressBar extends ProgressBar {
	
	//**********************************************************************
	//* Injected Dependencies
	//**********************************************************************
	
	@Inject ThreadUtils _threadUtils;
	
	//**********************************************************************
	//* Private Data Members
	//**********************************************************************
	
	private Operation<OperationProgress> _operation;
	/**
	 * Shared by the signal threads and the UI thread; getAndSet(true) returns false only when no
	 * update is pending, so only the first of several signals posts the runnable.
	 */
	private AtomicBoolean _needsProgressUpdate = new AtomicBoolean(false);
	
	private final Runnable _updateProgressRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			// Clearing the flag before reading progress means a signal that arrives during the
			// read posts a new run instead of being lost.
			if (!_needsProgressUpdate.getAndSet(false)) {
				return;
			}
			
			Operation<OperationProgress> operation = _operation;
			
			if (operation != null && !operation.isDone()) {

				OperationProgress progress = operation.getProgress();
				
				// The percent is taken as a fraction: 0.456 becomes round(45.6) = 46. A null
				// progress gives 0, and 0 also switches the bar to indeterminate on the next line.
				final int newValue = (progress == null ? 0 : (int)Math.round(progress.getProgressPercent() * 100));
				
				setIndeterminate(newValue == 0);
				// A value of 100 or more hides the bar even though the operation is not yet done.
				setVisibility((newValue >= 100 ? INVISIBLE : VISIBLE));
				setProgress(newValue);
				
			} else {
				setVisibility(INVISIBLE);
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
		// Only a finished operation triggers an update here, because while it runs the progress
		// signal already covers changes; the done case lets the runnable hide the bar.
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

	public OperationProgressBar(Context context, AttributeSet attrs) {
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
		}
		
		// Forces a refresh even when the new operation is null; the handler ignores its message,
		// and the runnable then hides the bar.
		_progressChangeHandler.onDispatch(_operation);
	}

}
