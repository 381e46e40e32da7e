/*
 * Drives the tutorial activity under Robolectric: it builds the activity from an explicit intent,
 * clicks its next control through every page and checks the pager index after each click. It then
 * checks that next is disabled on the last page, that a page label is present, and that exit
 * finishes the activity.
 */
package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.qualeza.android.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HowItWorksActivityTest {

    /**
     * Robolectric's application context, used here only to build the launching intent.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Job 4: four tutorial pages; "next" walks them and stops at the last; "exit" closes. */
    @Test
    public void pagesThroughTutorial() {
        HowItWorksActivity activity = Robolectric.buildActivity(HowItWorksActivity.class, new Intent(ctx, HowItWorksActivity.class)).setup().get();
        ViewPager pager = activity.findViewById(R.id.tutorial_pager);
        View next = activity.findViewById(R.id.next);
        assertEquals(4, pager.getAdapter().getCount());
        // After click k the pager should sit on index k, so three clicks reach index 3, the last
        // of the four pages.
        for (int page = 1; page <= 3; page++) {
            assertTrue(next.isEnabled());
            next.performClick();
            // Idling the main looper runs the page change the click posted, so the index read next
            // reflects it.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
        }
        assertFalse(next.isEnabled());
        ArrayList<View> label = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT does a case-insensitive contains match over the pager's
        // descendants, so exactly one hit means the label occurs once among the attached pages.
        pager.findViewsWithText(label, "Deep-Link you to the deal providers", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, label.size());

        activity.findViewById(R.id.exit).performClick();
        assertTrue(activity.isFinishing());
    }
}
