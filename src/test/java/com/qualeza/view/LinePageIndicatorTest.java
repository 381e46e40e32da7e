/*
 * A Robolectric test that opens HowItWorksActivity and records the colour of each rectangle
 * LinePageIndicator draws. It checks that the highlighted colour moves from the first of four
 * lines to the third after next is pressed twice.
 */
package com.qualeza.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.qualeza.android.client.R;
import com.qualeza.ui.activities.HowItWorksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Rule of the "how it works" pages (job 29) on LinePageIndicator: the highlighted line follows the pager. */
@RunWith(RobolectricTestRunner.class)
public class LinePageIndicatorTest {

    /** The colours of the lines as drawn, left to right. */
    private static List<Integer> lineColours(LinePageIndicator indicator) {
        List<Integer> colours = new ArrayList<>();
        // This Canvas subclass records the paint colour of every drawRect call instead of drawing.
        // The bitmap only gives the canvas a target. If the indicator drew its lines some other
        // way, the list would stay empty.
        indicator.draw(new Canvas(Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                colours.add(paint.getColor());
            }
        });
        return colours;
    }

    @Test
    public void highlightedLineFollowsThePager() {
        Activity activity = Robolectric.buildActivity(HowItWorksActivity.class).setup().get();
        LinePageIndicator indicator = (LinePageIndicator) activity.findViewById(R.id.indicator);
        List<Integer> first = lineColours(indicator);
        // Four lines, one for each page.
        assertEquals(4, first.size());
        int selected = first.get(0);
        // The check below needs the selected and unselected colours to differ.
        assertNotEquals(selected, (int) first.get(1));

        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        List<Integer> third = lineColours(indicator);
        // Two clicks move to page index 2, so the third line must carry the selected colour and
        // the others the unselected one.
        assertEquals(List.of(first.get(1), first.get(1), selected, first.get(1)), third);
    }
}
