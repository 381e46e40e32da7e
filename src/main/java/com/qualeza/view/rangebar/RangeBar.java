/*
 * Draws a tick track with a highlighted span between two thumbs, and maps touch x positions to
 * tick indices. Tick positions are computed on demand from the current width and padding through
 * barLeft, tickSpacing and tickX, so drawing and touch handling use the same geometry. Every index
 * change, from a drag or from a caller, goes through setThumbIndices, which redraws and notifies
 * the listener.
 */
package com.qualeza.view.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal bar of 24 ticks with two thumbs snapping to ticks. The left thumb always stays
 * before the right one. Touching drags the nearer thumb.
 */
public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);
    }

    private static final int TICK_COUNT = 24;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private final float tickHeight;
    private int leftIndex;
    /**
     * Starts on the last tick, so with leftIndex at 0 the range first covers the whole bar.
     */
    private int rightIndex = TICK_COUNT - 1;
    /**
     * Chosen on ACTION_DOWN and kept for the following moves, so a drag keeps moving the same
     * thumb even when it passes near the other one.
     */
    private boolean draggingLeft;
    private OnRangeBarChangeListener listener;

    public RangeBar(Context context) {
        this(context, null);
    }

    public RangeBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 12 * density;
        tickHeight = 8 * density;
        barPaint.setColor(0xFFBDBDBD);
        barPaint.setStrokeWidth(2 * density);
        activePaint.setColor(0xFF0277BD);
        activePaint.setStrokeWidth(4 * density);
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    public void setThumbIndices(int left, int right) {
        leftIndex = left;
        rightIndex = right;
        invalidate();
        // The listener is called for changes made by callers as well as by drags.
        if (listener != null) listener.onIndexChangeListener(this, leftIndex, rightIndex);
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    private float barLeft() {
        // Inset by the thumb radius so the end thumbs are drawn inside the padding.
        return getPaddingLeft() + thumbRadius;
    }

    private float tickSpacing() {
        // The track is split into 23 gaps; e.g. width 600 px, no padding and a 24 px radius give
        // (600 - 24 - 24) / 23 = 24 px per tick.
        return (getWidth() - getPaddingRight() - thumbRadius - barLeft()) / (TICK_COUNT - 1);
    }

    private float tickX(int index) {
        return barLeft() + index * tickSpacing();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Tall enough for a thumb's diameter plus vertical padding; resolveSize lets an EXACTLY
        // spec replace this height and an AT_MOST spec cap it.
        int height = (int) Math.ceil(2 * thumbRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Vertical center of the padded area, where the track, ticks and thumbs are all drawn.
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(tickX(0), cy, tickX(TICK_COUNT - 1), cy, barPaint);
        for (int i = 0; i < TICK_COUNT; i++) {
            canvas.drawLine(tickX(i), cy - tickHeight / 2, tickX(i), cy + tickHeight / 2, barPaint);
        }
        canvas.drawLine(tickX(leftIndex), cy, tickX(rightIndex), cy, activePaint);
        canvas.drawCircle(tickX(leftIndex), cy, thumbRadius, activePaint);
        canvas.drawCircle(tickX(rightIndex), cy, thumbRadius, activePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A touch exactly midway between the thumbs picks the left one.
                draggingLeft = Math.abs(x - tickX(leftIndex)) <= Math.abs(x - tickX(rightIndex));
                // Keeps a scrolling parent from taking the gesture while a thumb is dragged;
                // released again on ACTION_UP or ACTION_CANCEL.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: a tap moves the thumb too
            case MotionEvent.ACTION_MOVE:
                // Rounds to the nearest tick; e.g. with barLeft 24 and 24 px spacing, x = 100
                // gives round(76 / 24 = 3.17) = 3. Indices past either end are clamped below.
                int index = Math.round((x - barLeft()) / tickSpacing());
                int left = leftIndex;
                int right = rightIndex;
                if (draggingLeft) {
                    // Clamped to 0 and to one tick before the right thumb, so the two thumbs never
                    // share a tick.
                    left = Math.max(0, Math.min(index, rightIndex - 1));
                } else {
                    right = Math.min(TICK_COUNT - 1, Math.max(index, leftIndex + 1));
                }
                // Skips the redraw and the listener call while the finger stays on the same tick.
                if (left != leftIndex || right != rightIndex) {
                    setThumbIndices(left, right);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                // Returning true for every action keeps this view receiving the rest of the
                // gesture.
                return true;
        }
    }
}
