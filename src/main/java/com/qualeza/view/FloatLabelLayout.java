/*
 * Floats a hint-label over an EditText: the constructor adds the label as the first child, and
 * addView, which each child added later passes through, hooks the first EditText it sees. The hook
 * copies that EditText's hint into the label once, sets visibility for the text already present,
 * and adds a TextWatcher whose afterTextChanged calls updateLabel on every edit.
 */
package com.qualeza.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical layout around one EditText. A small label above the EditText starts as the EditText's
 * hint and is visible only while the EditText holds text. Later hint changes are not copied.
 */
public class FloatLabelLayout extends LinearLayout {
    private final TextView label;

    public FloatLabelLayout(Context context) {
        this(context, null);
    }

    public FloatLabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatLabelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        label = new TextView(context);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // INVISIBLE rather than GONE keeps the label's space, so the EditText does not move when
        // the label appears.
        label.setVisibility(INVISIBLE);
        // Added in the constructor, so it is the first child and sits above the EditText in this
        // vertical layout.
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // This override also runs for the label's own addView in the constructor; the label is a
        // TextView, not an EditText, so it is skipped.
        super.addView(child, index, params);
        if (child instanceof EditText) {
            final EditText editText = (EditText) child;
            label.setText(editText.getHint());
            // Text set before the EditText was added would otherwise leave the label hidden.
            updateLabel(editText.getText());
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateLabel(s);
                }
            });
        }
    }

    private void updateLabel(CharSequence text) {
        // Empty or null text hides the label while keeping its space.
        label.setVisibility(TextUtils.isEmpty(text) ? INVISIBLE : VISIBLE);
    }

    public TextView getLabel() {
        return label;
    }
}
