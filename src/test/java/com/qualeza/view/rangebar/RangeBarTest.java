package com.qualeza.view.rangebar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.qualeza.android.client.R;
import com.qualeza.ui.activities.AlertPreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rule of the alert time window (job 27) on RangeBar: dragging a thumb past the other stops one tick before it. */
@RunWith(RobolectricTestRunner.class)
public class RangeBarTest {

    private static void drag(RangeBar bar, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    @Test
    public void thumbsNeverCross() {
        Activity activity = Robolectric.buildActivity(AlertPreferencesActivity.class).setup().get();
        RangeBar bar = (RangeBar) activity.findViewById(R.id.time_of_day);
        assertEquals(6, bar.getLeftIndex());
        assertEquals(22, bar.getRightIndex());

        drag(bar, 0, bar.getWidth());          // the left thumb to the far right
        assertEquals(21, bar.getLeftIndex());
        assertEquals(22, bar.getRightIndex());

        drag(bar, bar.getWidth(), 0);          // the right thumb to the far left
        assertEquals(21, bar.getLeftIndex());
        assertEquals(22, bar.getRightIndex());

        drag(bar, 0, 0);                       // the left thumb back to the start, then the right one down to it
        drag(bar, bar.getWidth(), 0);
        assertEquals(0, bar.getLeftIndex());
        assertEquals(1, bar.getRightIndex());
    }
}
