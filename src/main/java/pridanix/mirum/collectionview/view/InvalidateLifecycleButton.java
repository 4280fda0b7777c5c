/*
 * An image button whose click first tells the injected MemoryManager that lifecycle windows are
 * invalidated, then calls each listener added through addOnClickListener in the order added. The
 * constructor injects from the application graph before it installs that click handler, so
 * _memoryManager is already set when a click arrives. Touches take one of two paths. With custom
 * gestures enabled, onTouchEvent declines raw events and the gesture listener turns a single tap
 * into performClick. With them disabled, ImageView's own touch handling runs.
 */
package pridanix.mirum.collectionview.view;

import pridanix.mirum.MainApplication;
import pridanix.mirum.collectionview.gesture.HasOnGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;
import pridanix.mirum.content.MemoryManager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class InvalidateLifecycleButton extends ImageView
	implements HasOnGestureListener {
	
	//**********************************************************************
	//* Injected Dependencies
	//**********************************************************************
	
	@Inject MemoryManager _memoryManager;
	
	//**********************************************************************
	//* Private Data Members
	//**********************************************************************
	
	private boolean _customGesturesEnabled = true;
	
	/** List of click listeners */
	private final List<OnClickListener> _clickListeners = new ArrayList<>();
	
	private final OnGestureListener.SimpleOnGestureListener _gestureListener
			= new OnGestureListener.SimpleOnGestureListener() {
		// Returning true reports the down as handled and does nothing else.
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// performClick runs the click handler installed in the constructor, so a gesture tap
			// has the same effect as a normal click.
			return performClick();
		}
	};

	//**********************************************************************
	//* Public Methods
	//**********************************************************************
	
	public InvalidateLifecycleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		// This is the view's one OnClickListener; extra listeners go through addOnClickListener,
		// because another setOnClickListener call would replace this handler and skip the
		// MemoryManager call.
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_memoryManager.onLifecycleWindowsInvalidated();
				
				for (OnClickListener l : _clickListeners) {
					l.onClick(v);
				}
				
			}
		});
	}
	
	/**
	 * Adds a click listener that gets called on click without overriding the existing click handler
	 * @param listener Click listener
	 */
	public void addOnClickListener(OnClickListener listener) {
		// There is no duplicate check, so a listener added twice is called twice on each click.
		_clickListeners.add(listener);
	}
	
	/**
	 * Sets whether to allow custom gestures (OnGestureEvent and OnTouchEvent)
	 * @param enabled True to allow custom gestures, false to prevent.
	 */
	public void setCustomGesturesEnabled(boolean enabled) {
		_customGesturesEnabled = enabled;
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (_customGesturesEnabled) {
			// Returning false keeps ImageView from handling the raw touch, so a tap cannot fire a
			// click twice, once from here and once through the gesture listener.
			return false;
		} else {
			return super.onTouchEvent(event);
		}
	}

}
