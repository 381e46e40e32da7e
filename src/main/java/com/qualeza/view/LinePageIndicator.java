/*
 * Shows a ViewPager's pages as a row of bars: setViewPager keeps the pager, reads its current page
 * and registers a listener that updates currentPage and redraws. onMeasure sizes the view from the
 * page count, taken from the pager's adapter, times lineWidth, and onDraw paints one bar per page,
 * the current one in the darker paint.
 */
package com.qualeza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One line per page of a ViewPager, side by side, with the current page's line highlighted. It
 * follows the pager through a page-change listener.
 */
public class LinePageIndicator extends View {
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;
    private float lineWidth;
    private final float strokeWidth;

    public LinePageIndicator(Context context) {
        this(context, null);
    }

    public LinePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // 4 dp bar height and 24 dp bar width, converted to pixels.
        strokeWidth = 4 * density;
        lineWidth = 24 * density;
        selectedPaint.setColor(0xFF424242);
        unselectedPaint.setColor(0xFFBDBDBD);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        currentPage = pager.getCurrentItem();
        // Each call adds another listener to the pager it is given.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        // The measured width depends on the page count, so a new pager needs a new layout.
        requestLayout();
        invalidate();
    }

    /**
     * lineWidth is in pixels, not dp.
     */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        // Without a pager or adapter there are no bars and the width is only the padding.
        if (viewPager == null || viewPager.getAdapter() == null) return 0;
        return viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Three pages at 24 dp on a density-2 screen give 3 * 48 = 144 px plus padding.
        int width = (int) Math.ceil(getPageCount() * lineWidth) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(strokeWidth) + getPaddingTop() + getPaddingBottom();
        // resolveSize lets the parent's limits override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getPageCount();
        float top = getPaddingTop();
        for (int i = 0; i < count; i++) {
            // Bars abut with no gap; the highlighted bar sets them apart.
            float left = getPaddingLeft() + i * lineWidth;
            canvas.drawRect(left, top, left + lineWidth, top + strokeWidth,
                    i == currentPage ? selectedPaint : unselectedPaint);
        }
    }
}
