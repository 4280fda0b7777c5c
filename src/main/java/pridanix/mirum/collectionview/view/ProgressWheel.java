/*
 * Draws a faint full ring with a bright arc on top of it, both fitted into the largest square that
 * lies inside the padding. The progress setters only record target degrees and request a redraw.
 * onDraw advances the drawn arc by the time since the previous frame and keeps asking for frames
 * until it reaches the target, or for as long as the wheel is indeterminate. _lastFrameTime is
 * shared between the setters and onDraw, and resetting it to 0 makes the next frame advance by
 * nothing.
 */
package pridanix.mirum.collectionview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A circular progress indicator. A determinate wheel draws an arc for a progress between 0 and 1
 * and animates towards a new value; an indeterminate wheel spins a fixed arc.
 */
public class ProgressWheel extends View {

    /**
     * 0.36 degrees per ms is one full turn per second, used both for catching up and for spinning.
     */
    private static final float ANIMATION_DEGREES_PER_MS = 0.36f;
    private static final float SPIN_ARC_DEGREES = 90f;

    private final Paint _rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _bounds = new RectF();

    private boolean _determinate = true;
    /** Degrees currently drawn, and the degrees the wheel moves towards (0 to 360). */
    private float _drawnDegrees = 0f;
    private float _targetDegrees = 0f;
    private long _lastFrameTime = 0;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both strokes are 3dp, converted to pixels for this display.
        float stroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        _rimPaint.setStyle(Paint.Style.STROKE);
        _rimPaint.setStrokeWidth(stroke);
        _rimPaint.setColor(0x44FFFFFF);
        _barPaint.setStyle(Paint.Style.STROKE);
        _barPaint.setStrokeWidth(stroke);
        _barPaint.setStrokeCap(Paint.Cap.ROUND);
        _barPaint.setColor(0xFFFFFFFF);
    }

    public boolean isDeterminate() {
        return _determinate;
    }

    /**
     * An indeterminate wheel ignores progress values and spins until made determinate again.
     */
    public void setDeterminate(boolean determinate) {
        _determinate = determinate;
        // Becoming determinate shows the target at once; becoming indeterminate restarts the spin
        // from the top.
        _drawnDegrees = determinate ? _targetDegrees : 0f;
        _lastFrameTime = 0;
        invalidate();
    }

    /**
     * Animates the wheel to the given progress, clamped to [0, 1].
     */
    public void setProgress(float progress) {
        // A progress of 0.25 becomes 90 degrees, and 1.5 is clamped to 360.
        _targetDegrees = clamp(progress) * 360f;
        // Going backwards (a new operation) jumps instead of unwinding.
        if (_targetDegrees < _drawnDegrees) {
            _drawnDegrees = _targetDegrees;
        }
        _lastFrameTime = 0;
        invalidate();
    }

    /**
     * Shows the given progress at once, without animating.
     */
    public void setImmediateProgress(float progress) {
        _targetDegrees = clamp(progress) * 360f;
        _drawnDegrees = _targetDegrees;
        invalidate();
    }

    public float getProgress() {
        return _targetDegrees / 360f;
    }

    private static float clamp(float progress) {
        return Math.max(0f, Math.min(1f, progress));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float inset = _barPaint.getStrokeWidth() / 2;
        // For 100 x 60 with no padding and a 9 px stroke, the square is 60 px at left 20, inset by
        // 4.5 px so the stroke is not clipped, giving bounds 24.5, 4.5, 75.5, 55.5.
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2;
        _bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(_bounds, 0, 360, false, _rimPaint);

        long now = SystemClock.uptimeMillis();
        // The first frame after a reset counts as 0 ms, so a stale timestamp cannot make the arc
        // jump.
        long elapsed = _lastFrameTime == 0 ? 0 : now - _lastFrameTime;
        _lastFrameTime = now;

        if (_determinate) {
            if (_drawnDegrees < _targetDegrees) {
                // With 90 degrees drawn, a target of 180 and a 16 ms frame, the arc grows by 5.76
                // degrees; min stops it exactly at the target.
                _drawnDegrees = Math.min(_targetDegrees, _drawnDegrees + elapsed * ANIMATION_DEGREES_PER_MS);
                postInvalidateOnAnimation();
            }
            // Starting at -90 puts the arc's start at the top of the ring.
            canvas.drawArc(_bounds, -90, _drawnDegrees, false, _barPaint);
        } else {
            // Here _drawnDegrees is the rotation of the fixed 90 degree arc, wrapped to stay below
            // 360.
            _drawnDegrees = (_drawnDegrees + elapsed * ANIMATION_DEGREES_PER_MS) % 360f;
            canvas.drawArc(_bounds, _drawnDegrees - 90, SPIN_ARC_DEGREES, false, _barPaint);
            postInvalidateOnAnimation();
        }
    }
}
