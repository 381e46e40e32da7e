/*
 * Draws a progress ring from max and progress: onDraw fits a circle inside the padding, leaving
 * room for the halo, strokes the full track, then an arc from the top whose sweep comes from
 * sweepAngle, and puts the halo and pointer at the arc's end. Each setter stores its value or
 * colour and calls invalidate so the next draw uses it. When interactable, onTouchEvent turns the
 * touch angle around the centre into a progress value through setProgress.
 */
package com.qualeza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Ring showing progress / max: a full circle track with an arc from the top, clockwise, and a
 * pointer with a halo at the arc's end. Touch dragging works only while interactable.
 */
public class CircularSeekBar extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private float strokeWidth;
    private float pointerRadius;
    private int max = 100;
    private int progress;
    private boolean interactable;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // 6 dp converted to pixels; on a density-2 screen both stroke and pointer radius are 12
        // px.
        strokeWidth = 6 * density;
        pointerRadius = 6 * density;
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(strokeWidth);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        setCircleColor(0xFFE0E0E0);
        setCircleProgressColor(0xFF2E7D32);
        setPointerColor(0xFF2E7D32);
        setPointerHaloColor(0xFF2E7D32);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setInteractable(boolean interactable) {
        this.interactable = interactable;
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setCircleProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setPointerColor(int color) {
        pointerPaint.setColor(color);
        invalidate();
    }

    /**
     * The halo is drawn in the given colour at a third of its alpha.
     */
    public void setPointerHaloColor(int color) {
        haloPaint.setColor(color);
        // A third of the colour's own alpha: an opaque colour (255) becomes 85.
        haloPaint.setAlpha(Math.round(haloPaint.getAlpha() / 3f));
        invalidate();
    }

    private float sweepAngle() {
        // Guards the division below; with max 0 or less no arc is drawn.
        if (max <= 0) return 0;
        // Progress above max is clamped to a full circle. With max 100, progress 25 gives 90
        // degrees and progress 150 gives 360.
        return 360f * Math.min(progress, max) / max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float haloRadius = pointerRadius * 2;
        float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        // The halo radius, twice the pointer radius, is taken off so the halo at the ring's edge
        // stays inside the view.
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f - haloRadius;
        // Too small a view leaves no room for the ring, so nothing is drawn.
        if (radius <= 0) return;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, circlePaint);
        float sweep = sweepAngle();
        // Canvas angles start at three o'clock, so -90 starts the arc at the top and it runs
        // clockwise.
        canvas.drawArc(arcRect, -90, sweep, false, progressPaint);
        // Same frame as the arc: sweep 90 gives 0 radians, the point at three o'clock.
        double end = Math.toRadians(sweep - 90);
        float px = cx + (float) (radius * Math.cos(end));
        float py = cy + (float) (radius * Math.sin(end));
        // The halo is drawn first so the pointer sits on top of it.
        canvas.drawCircle(px, py, haloRadius, haloPaint);
        canvas.drawCircle(px, py, pointerRadius, pointerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Falls back to plain View handling when not interactable or when max would make progress
        // meaningless.
        if (!interactable || max <= 0) return super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The angle is measured from the centre of the whole view, padding not subtracted.
                float dx = event.getX() - getWidth() / 2f;
                float dy = event.getY() - getHeight() / 2f;
                // Angle clockwise from the top, 0..360.
                double angle = Math.toDegrees(Math.atan2(dx, -dy));
                if (angle < 0) angle += 360;
                // A touch straight right of centre gives 90 degrees, so with max 100 progress
                // becomes 25.
                setProgress((int) Math.round(angle / 360 * max));
                // Stops a scrolling parent from taking over the gesture while the ring is dragged.
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            default:
                // Other actions are consumed too, so the gesture stays with this view until it
                // ends.
                return true;
        }
    }
}
