package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.qualeza.android.client.R;
import com.qualeza.view.LinePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HowItWorksActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Job 4: four tutorial pages; "next" walks them with the line indicator following and stops at the last; "exit" closes. */
    @Test
    public void pagesThroughTutorial() {
        HowItWorksActivity activity = Robolectric.buildActivity(HowItWorksActivity.class, new Intent(ctx, HowItWorksActivity.class)).setup().get();
        ViewPager pager = activity.findViewById(R.id.tutorial_pager);
        LinePageIndicator indicator = activity.findViewById(R.id.indicator);
        View next = activity.findViewById(R.id.next);
        assertEquals(4, pager.getAdapter().getCount());
        for (int page = 1; page <= 3; page++) {
            assertTrue(next.isEnabled());
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
        }
        assertFalse(next.isEnabled());
        ArrayList<View> label = new ArrayList<>();
        pager.findViewsWithText(label, "Deep-Link you to the deal providers", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, label.size());

        // the indicator draws one line per page, the current (last) one in a colour of its own
        List<Integer> colours = new ArrayList<>();
        indicator.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                colours.add(paint.getColor());
            }
        });
        assertEquals(4, colours.size());
        assertEquals(List.of(colours.get(0), colours.get(0), colours.get(0)), colours.subList(0, 3));
        assertNotEquals(colours.get(0), colours.get(3));

        activity.findViewById(R.id.exit).performClick();
        assertTrue(activity.isFinishing());
    }
}
