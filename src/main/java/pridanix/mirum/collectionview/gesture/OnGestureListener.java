/*
 * Defines a gesture callback contract that combines GestureDetector-style touch callbacks with a
 * scroll API of canScroll, allowScroll and doScroll, plus onUp and onCancel. Every scroll method
 * takes an integer delta. Vector2D is the parcelable integer point used for deltas and offsets.
 * SimpleOnGestureListener supplies inert defaults for every callback, including the double-tap
 * ones, so implementers override only what they need.
 */
package pridanix.mirum.collectionview.gesture;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.GestureDetector;
import android.view.MotionEvent;

public interface OnGestureListener {
	/**
	 * Integer 2D vector built on Point, so it keeps Point's public x and y fields and its
	 * parceling support.
	 */
	public class Vector2D extends Point {
		public Vector2D(int x, int y) {
			super(x, y);
		};

		/**
		 * Copies the coordinates, so later changes to o do not affect the new vector.
		 */
		public Vector2D(Vector2D o) {
			super(o.x, o.y);
		}
		
		/**
		 * Rebuilds a vector by creating one at (0, 0) and letting Point.readFromParcel overwrite
		 * both coordinates.
		 */
		public static final Parcelable.Creator<Vector2D> CREATOR = new Parcelable.Creator<Vector2D>() {
	        public Vector2D createFromParcel(Parcel in) {
	            Vector2D parcelPoint = new Vector2D(0, 0);
	            parcelPoint.readFromParcel(in);
	            return parcelPoint;
	        }

	        public Vector2D[] newArray(int size) {
	            return new Vector2D[size];
	        }
	    };
	};
	
	/**
	 * Holds two public, mutable vectors, consumed and delta, and both start at (0, 0).
	 */
	public class ScrollDescriptor {
		public Vector2D consumed = new Vector2D(0, 0);
		public Vector2D delta = new Vector2D(0, 0);
	}
	
	// Gesture stuff.
	public boolean onDown(MotionEvent e);
	public void onShowPress(MotionEvent e);
	public boolean onSingleTapUp(MotionEvent e);
	public void onLongPress(MotionEvent e);
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	
	// Scroll API.
	public ScrollDescriptor canScroll(Vector2D delta);
	public Vector2D allowScroll(Vector2D delta);
	public Vector2D doScroll(Vector2D delta, Vector2D offset, ScrollDescriptor descriptor);
	public boolean onUp(MotionEvent event);
	public void onCancel();

	/**
	 * Base class to extend when only a few callbacks are needed; every boolean callback returns
	 * false and the void ones do nothing.
	 */
	public class SimpleOnGestureListener implements GestureDetector.OnDoubleTapListener, OnGestureListener {
		    @Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}

			@Override
			public ScrollDescriptor canScroll(Vector2D delta) {
				return null;
			}

			@Override
			public Vector2D allowScroll(Vector2D delta) {
				return delta;
			}

			@Override
			public Vector2D doScroll(Vector2D delta, Vector2D offset, ScrollDescriptor descriptor) {
				return null;
			}

			@Override
			public void onCancel() {
			}

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY) {
				return false;
			}

			@Override
			public boolean onUp(MotionEvent event) {
				return false;
			}
	}
}
