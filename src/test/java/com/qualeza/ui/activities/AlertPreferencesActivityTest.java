/*
 * Drives the alert-preferences screen, reached through its EDIT_ALERT_SETTINGS action.
 * assertSelected checks the two looks a choice button can have. A chosen button has white text on
 * the primary dark colour, and any other has dark text on transparent. touch turns a tick index
 * into a touch event on the range bar. The test picks one day button and one place button, then
 * moves both ends of the bar. It checks the labels after the move and the bar's indices after
 * save.
 */
package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import com.qualeza.android.client.R;
import com.qualeza.view.rangebar.RangeBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertPreferencesActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static void assertSelected(boolean selected, Button button) {
        int dark = button.getContext().getColor(R.color.color_primary_dark);
        assertEquals(selected ? Color.WHITE : dark, button.getCurrentTextColor());
        // The cast needs the background to be a plain ColorDrawable; any other drawable throws
        // ClassCastException.
        assertEquals(selected ? dark : Color.TRANSPARENT, ((ColorDrawable) button.getBackground()).getColor());
    }

    private static void touch(RangeBar bar, int action, int tick) {
        // The track is taken to start 12 dp inside the left padding and end 12 dp inside the
        // right, split into 23 equal steps for ticks 0 to 23.
        float r = 12 * bar.getResources().getDisplayMetrics().density;
        float left = bar.getPaddingLeft() + r;
        // Example: with width 480, padding 0 and density 1, left is 12 and the span is 456, so
        // tick 9 lands at 12 + 9 × 456 / 23 ≈ 190.4.
        float x = left + tick * (bar.getWidth() - bar.getPaddingRight() - r - left) / 23;
        // The touch lands at half the bar's height, with downTime 0 and meta state 0.
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, bar.getHeight() / 2f, 0);
        bar.dispatchTouchEvent(e);
        // recycle returns the event to the pool once it has been dispatched.
        e.recycle();
    }

    /** Job 3: one day choice and one place choice at a time, and the time window set on the range bar (6 AM-10 PM at first). */
    @Test
    public void daysPlacesAndTimeWindow() {
        Intent intent = new Intent("com.qualeza.action.EDIT_ALERT_SETTINGS");
        // resolveActivity shows the manifest maps this action to the activity.
        assertEquals(AlertPreferencesActivity.class.getName(), ctx.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        AlertPreferencesActivity activity = Robolectric.buildActivity(AlertPreferencesActivity.class, intent).setup().get();
        // The up arrow must be turned on in the action bar.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        Button allDays = activity.findViewById(R.id.all_days), weekends = activity.findViewById(R.id.weekends),
                weekdays = activity.findViewById(R.id.weekdays), notHome = activity.findViewById(R.id.not_home),
                notWork = activity.findViewById(R.id.not_work), allPlaces = activity.findViewById(R.id.all_locations);
        // Clicking one day choice must clear the other two; the place choices below follow the
        // same rule.
        weekends.performClick();
        assertSelected(true, weekends);
        assertSelected(false, allDays);
        assertSelected(false, weekdays);
        notWork.performClick();
        assertSelected(true, notWork);
        assertSelected(false, notHome);
        assertSelected(false, allPlaces);

        TextView start = activity.findViewById(R.id.start_time), end = activity.findViewById(R.id.end_time);
        assertEquals("6 AM", start.getText().toString());
        assertEquals("10 PM", end.getText().toString());
        RangeBar bar = activity.findViewById(R.id.time_of_day);
        // Tick and hour match, so the first down-up pair moves the start from 6 to 9 and the
        // second moves the end from 22 to 23.
        touch(bar, MotionEvent.ACTION_DOWN, 9);
        touch(bar, MotionEvent.ACTION_UP, 9);
        touch(bar, MotionEvent.ACTION_DOWN, 23);
        touch(bar, MotionEvent.ACTION_UP, 23);
        assertEquals("9 AM", start.getText().toString());
        assertEquals("11 PM", end.getText().toString());
        activity.findViewById(R.id.save_alert_prefs).performClick();
        // After save, the bar's left and right indices equal the hours shown.
        assertEquals(9, bar.getLeftIndex());
        assertEquals(23, bar.getRightIndex());
    }
}
