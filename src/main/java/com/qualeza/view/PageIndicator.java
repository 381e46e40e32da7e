/*
 * Builds a row of equal-sized dots, each a plain View with a GradientDrawable background, and
 * colors one of them as active. setDotType only stores the shape for the next setDotCount.
 * setDotCount rebuilds every child and then reapplies the stored active index through
 * setActiveDot, so the count and the active index can be set in either order.
 */
package com.qualeza.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Horizontal row of dots, one per page, with the active page's dot highlighted.
 */
public class PageIndicator extends LinearLayout {
    private static final int ACTIVE_COLOR = 0xFF424242;
    private static final int INACTIVE_COLOR = 0xFFBDBDBD;

    /**
     * Defaults to 0, so dots are round until setDotType is called with another value.
     */
    private int dotType;
    /**
     * Kept so that a later setDotCount colors the new dots with the same active index.
     */
    private int activeDot;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Type 0 draws round dots; any other type draws square ones. Applies to dots made afterwards.
     */
    public void setDotType(int dotType) {
        this.dotType = dotType;
    }

    /**
     * Replaces the row with {@code count} dots.
     */
    public void setDotCount(int count) {
        removeAllViews();
        // 8 dp converted to pixels and rounded; e.g. density 2.75 gives round(22.0) = 22 px per
        // side, with an 11 px margin on every side.
        int size = Math.round(8 * getResources().getDisplayMetrics().density);
        int margin = size / 2;
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(dotType == 0 ? GradientDrawable.OVAL : GradientDrawable.RECTANGLE);
            dot.setBackground(shape);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            addView(dot, params);
        }
        setActiveDot(activeDot);
    }

    public void setActiveDot(int index) {
        activeDot = index;
        // Each child is a dot made by setDotCount, so its background is a GradientDrawable; an
        // index outside 0..count-1 leaves every dot inactive.
        for (int i = 0; i < getChildCount(); i++) {
            ((GradientDrawable) getChildAt(i).getBackground()).setColor(i == index ? ACTIVE_COLOR : INACTIVE_COLOR);
        }
    }
}
