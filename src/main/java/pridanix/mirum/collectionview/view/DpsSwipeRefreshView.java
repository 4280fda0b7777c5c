package pridanix.mirum.collectionview.view;

import pridanix.mirum.collectionview.gesture.HasOnGestureListener;
import pridanix.mirum.collectionview.gesture.OnGestureListener;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Custom swipe refresh layout.  The superclass defers to its children to decide whether the
 * refresh triggers, this class should always allow it to trigger.
 */
public class DpsSwipeRefreshView extends SwipeRefreshLayout
		implements HasOnGestureListener {
	
	/**
	 * Callbacks for when the pull-to-refresh UI appears and disappears. Register this type through
	 * setOnRefreshListener, because the gesture handler below calls these methods on the stored
	 * listener.
	 */
	public interface OnDpsRefreshListener extends OnRefreshListener {
		public void refreshUiShown();
		public void refreshUiHidden();
		
	}

	//***************************************************************************
	//* Private data members
	//***************************************************************************

	private OnDpsRefreshListener _listener;

	// If false, scrolling (both in the "move content horizontally" sense AND the "scroll content vertically"
	// sense) is suppressed.
	private boolean _scrollEnabled = true;
	
	/**
	 * Turns gesture callbacks into synthesized MotionEvents and feeds them to SwipeRefreshLayout's
	 * own intercept and touch handling. This lets the refresh work while this view itself ignores
	 * raw touches.
	 */
	private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

		private boolean inScrollVerticalState = false;
		private boolean inScrollHorizontalState = false;
		private long _downTime = 0;
		private OnGestureListener.Vector2D _latestPosition = new OnGestureListener.Vector2D(0, 0);
		private boolean _isIntercepted = false;
		private Vector2D _suggestedDelta = null;
		
		// True if the ACTION_UP event was sent to SwipeRefreshLayout; false if NOT and we need to send
		// it (i.e. swipe refresh in progress)
		private boolean _upSent = true;
		
		//**********************************************************************
		//* Public overridables
		//**********************************************************************
		@Override
		public boolean onDown(MotionEvent e) {
			// Each gesture starts with no axis chosen. _upSent is cleared because a DOWN is about
			// to be delivered to the superclass.
			inScrollVerticalState = false;
			inScrollHorizontalState = false;
			_upSent = false;
			_downTime = e.getDownTime();
			processMotionEvent(MotionEvent.obtain(_downTime,
					SystemClock.uptimeMillis(),
					MotionEvent.ACTION_DOWN,
					e.getX(),
					e.getY(),
					0));
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return false;
		}

		@Override
		public boolean onUp(MotionEvent ev) {
			if (!_upSent) {
				_upSent = true;
				processMotionEvent(MotionEvent.obtain(
						_downTime,
						SystemClock.uptimeMillis(),
						MotionEvent.ACTION_UP,
						ev.getX(),
						ev.getY(),
						0));
			}
			
			// If the release started a refresh, the UI stays shown. Otherwise it is reported
			// hidden.
			if (!isRefreshing()) {
				_listener.refreshUiHidden();
			}
			
			_downTime = 0;
			_latestPosition.set(0,0);
			_isIntercepted = false;
			
			return true;
		}

		/**
		 * Queries whether this listener can handle the requested scroll at all.
		 * @param delta
		 *            the suggested scrolling amount.
		 * @return an object detailing how much of the requested scrolling it can consume.
		 *         If this returns {@code null}, then it indicates that it can't scroll at all.
		 */
		@Override
		public ScrollDescriptor canScroll(Vector2D delta) {
			ScrollDescriptor descriptor = null;
			
			if (!_scrollEnabled)
				return null;
			
			// The axis is fixed on the first scroll of a gesture by its larger component. A tie
			// goes vertical, so (3, 3) becomes vertical.
			if (!inScrollHorizontalState && !inScrollVerticalState) {
				if (Math.abs(delta.x) > Math.abs(delta.y)) {
					inScrollHorizontalState = true;
				} else {
					inScrollVerticalState = true;
				}
			}
			
			// A horizontal gesture returns null and is left to other handlers. A vertical one
			// claims the whole delta, and that delta is remembered so doScroll can tell whether it
			// got all of it.
			if (!inScrollHorizontalState) {
				descriptor = new ScrollDescriptor();
				descriptor.delta.x = delta.x;
				descriptor.delta.y = delta.y;
				descriptor.consumed.x = delta.x;
				descriptor.consumed.y = delta.y;
				_suggestedDelta = new Vector2D(descriptor.delta);
			}
			
			return descriptor;
		}

		/**
		 * Queries whether the requested change in scroll should be allowed, but doesn't
		 * cause an actual scroll to be performed yet.
		 * @param delta the requested scroll delta.
		 * @return the requested delta, unchanged.
		 */
		@Override
		public Vector2D allowScroll(Vector2D delta) {
			return delta;
		}

		/**
		 * Forwards the scroll to the superclass as synthesized touch events.
		 * @param delta the scroll delta.
		 * @param allowed  the allowed scroll amount.
		 * @return the allowed scroll amount.
		 */
		@Override
		public Vector2D doScroll(Vector2D delta,
				Vector2D allowed,
				ScrollDescriptor descriptor) {
			
			boolean isBeingIntercepted = false;
			
			// If the delta reaching doScroll differs from the one offered in canScroll, another
			// handler took part of the scroll. The refresh stream is then ended with an UP.
			if (!_suggestedDelta.equals(delta)) {
				isBeingIntercepted = true;
			}
			
			
			long time = SystemClock.uptimeMillis();
			// The event position moves opposite to the scroll delta. With the last y at 0 and
			// delta.y at -10, the event goes to y = 10.
			float x = (_latestPosition.x - delta.x);
			float y = (_latestPosition.y - delta.y);
			if (isBeingIntercepted) {
				processMotionEvent(MotionEvent.obtain(
						_downTime,
						time,
						MotionEvent.ACTION_UP,
						x,
						y,
						0));
				
				_listener.refreshUiHidden();
				
				_upSent = true;
				_isIntercepted = false;
			} else {
				// After an interception ended with an UP, a new DOWN at the last position restarts
				// the stream. This keeps the superclass from seeing MOVEs without a DOWN.
				if (_upSent) {
					_upSent = false;
					processMotionEvent(MotionEvent.obtain(
							_downTime,
							time,
							MotionEvent.ACTION_DOWN,
							_latestPosition.x,
							_latestPosition.y,
							0));
				}
			
				processMotionEvent(MotionEvent.obtain(
						_downTime,
						time,
						MotionEvent.ACTION_MOVE,
						x,
						y,
						0));
			}
			
			return allowed;
		}
		
		// Every synthesized event updates _latestPosition. Until the superclass intercepts, events
		// go to onInterceptTouchEvent; after that they go to onTouchEvent. refreshUiShown fires
		// once per interception.
		private void processMotionEvent(MotionEvent e) {
			_latestPosition.set(Math.round(e.getX()), Math.round(e.getY()));
			if (_isIntercepted) {
				DpsSwipeRefreshView.super.onTouchEvent(e);
			} else if (DpsSwipeRefreshView.super.onInterceptTouchEvent(e)) {
				_isIntercepted = true;
				_listener.refreshUiShown();
			}
		}
	};

	@Override
	public boolean canChildScrollUp() {
		// Always return false so the refresh can trigger.
		return false;
	}
	
	//***************************************************************************
	//* Public methods
	//***************************************************************************
	public DpsSwipeRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Ensure the view always consumes events so the views beneath it never receive them.
		setClickable(true);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// This is a pure UI container.  All of our gesture handling (when scroll is enabled at least)
		// is done by the onGesture listener.
		return false;
	}

	/**
	 * Touch event handling method
	 * @param event Touch event object.
	 * @return always {@code false}.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Let child views handle touch events.
		return false;
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

	@Override
	public void setOnRefreshListener(OnRefreshListener listener) {
		super.setOnRefreshListener(listener);
		
		// Only an OnDpsRefreshListener is kept for the UI callbacks. Other listener types leave
		// _listener unchanged.
		if (listener instanceof OnDpsRefreshListener) {
			_listener = (OnDpsRefreshListener) listener;
		}
	}

	public void setScrollEnabled(boolean b) {
		_scrollEnabled = b;
	}

}
