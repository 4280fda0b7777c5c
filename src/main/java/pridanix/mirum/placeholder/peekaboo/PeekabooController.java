/*
 * Lays out up to five preview views side by side in one horizontal strip, ordered far-left,
 * near-left, in-view, near-right, far-right. onMeasure gives every present child the same exact
 * size of one fifth of the width less 2 pixels, and onLayout places each in its own fifth with a
 * 1-pixel margin on both sides. Null slots are skipped in both passes. setMaxSize forwards one
 * dimension to all five views.
 */
package pridanix.mirum.placeholder.peekaboo;

import pridanix.mirum.articlemodel.Dimension;

import android.view.ViewGroup;

public class PeekabooController extends ViewGroup {
	private PeekabooView _farLeft;
	private PeekabooView _nearLeft;
	private PeekabooView _inView;
	private PeekabooView _nearRight;
	private PeekabooView _farRight;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// The strip takes only a fifth of the offered height, so 1000 pixels offered gives a
		// 200-pixel-tall strip and 200-pixel-tall children.
		height = height/5;
		
		setMeasuredDimension(width, height);
		
		// Each of the five previews gets a fifth of the width, minus a 1px gap on each side
		int scaledWidth = (width/5) - 2;
		int scaledHeight = height;
		
		int scaledWidthMeasureSpec = MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY);
		int scaledHeightMeasureSpec = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY);

		if (_inView != null) {
			_inView.measure(scaledWidthMeasureSpec, scaledHeightMeasureSpec);
		}
		
		if (_nearLeft != null) {
			_nearLeft.measure(scaledWidthMeasureSpec, scaledHeightMeasureSpec);
		}
		
		if (_nearRight != null) {
			_nearRight.measure(scaledWidthMeasureSpec, scaledHeightMeasureSpec);
		}
		
		if (_farLeft != null) {
			_farLeft.measure(scaledWidthMeasureSpec, scaledHeightMeasureSpec);
		}
		
		if (_farRight != null) {
			_farRight.measure(scaledWidthMeasureSpec, scaledHeightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (_inView != null) {
			// With a measured width of 1000 the centre slot spans x 401 to 599, a width of 198
			// that matches the 1000/5 - 2 from onMeasure.
			_inView.layout((2*getMeasuredWidth()/5) + 1, 0,
					(3*getMeasuredWidth()/5) - 1, getMeasuredHeight());
		}
		
		if (_nearRight != null) {
			_nearRight.layout((3*getMeasuredWidth()/5) + 1, 0,
					(4*getMeasuredWidth()/5) - 1, getMeasuredHeight());
		}
		
		if (_nearLeft != null) {
			_nearLeft.layout((1*getMeasuredWidth()/5) + 1, 0,
					(2*getMeasuredWidth()/5) - 1, getMeasuredHeight());
		}
		
		if (_farLeft != null) {
			// The far-left slot starts at x 1 rather than 0 to keep the same 1-pixel margin the
			// other slots get.
			_farLeft.layout(1, 0, (1*getMeasuredWidth()/5) - 1, getMeasuredHeight());
		}
		
		if (_farRight != null) {
			_farRight.layout((4*getMeasuredWidth()/5) + 1, 0, 
					getMeasuredWidth() - 1, getMeasuredHeight());
		}
	}

	/**
	 * Calls each of the five views directly without null checks, so all five must be set before
	 * this is called.
	 */
	public void setMaxSize(Dimension maxDimension) {
		_inView.setMaxSize(maxDimension);
		_nearRight.setMaxSize(maxDimension);
		_nearLeft.setMaxSize(maxDimension);
		_farRight.setMaxSize(maxDimension);
		_farLeft.setMaxSize(maxDimension);
	}

	protected PeekabooController() {
		super(null);
	}
}
