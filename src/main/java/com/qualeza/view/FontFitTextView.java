/*
 * Shrinks text to fit one line: the size the view was given at construction is kept as
 * maxTextSize, and refitText, called on each text change and each width change, starts from that
 * size and steps down until the text fits the padded width or reaches the 8 sp floor.
 */
package com.qualeza.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Single-line TextView that lowers its text size, from the size it was given, until the text
 * fits its width.
 */
public class FontFitTextView extends TextView {
    private float maxTextSize;

    public FontFitTextView(Context context) {
        this(context, null);
    }

    public FontFitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FontFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Taken once, so text shrunk earlier can grow back to this size when it gets shorter.
        maxTextSize = getTextSize();
        setSingleLine(true);
    }

    private void refitText(String text, int viewWidth) {
        int available = viewWidth - getPaddingLeft() - getPaddingRight();
        // TextView's constructor sets the text before maxTextSize is assigned, and width is 0
        // before layout; both calls return here and onSizeChanged refits later.
        if (available <= 0 || maxTextSize <= 0) return;
        Paint paint = new Paint(getPaint());
        // 8 sp in pixels; at scaledDensity 2 that is 16 px, the smallest size tried.
        float minSize = getResources().getDisplayMetrics().scaledDensity * 8;
        float size = maxTextSize;
        paint.setTextSize(size);
        // Steps of 1 px from maxTextSize: 40 px text measuring 320 px in 300 px of room shrinks
        // until it measures 300 or less.
        while (size > minSize && paint.measureText(text) > available) {
            size -= 1;
            paint.setTextSize(size);
        }
        // Skips setTextSize when the size is unchanged, avoiding a needless re-layout.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        refitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only width changes can change whether the text fits.
        if (w != oldw) refitText(getText().toString(), w);
    }
}
