/*
 * Checks, under Robolectric, the alarms the app schedules with AlarmManager, telling them apart by
 * the extras saved in their PendingIntents: IS_DAILY_ALARM marks the repeating daily alarm, and
 * ALARM_DETAILS carries a serialized Alarm for each tracking start or end. setUp clears static
 * tracking state and moves the default time zone so that local time is 03:00; tearDown restores
 * the machine's zone. plan renders the tracking alarms as local clock times for comparison with
 * expectedPlan, and fire sends an alarm's PendingIntent and drains the main looper so its handlers
 * have run before the assertions.
 */
package com.qualeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.qualeza.model.Alarm;
import com.qualeza.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Job 4 (tracking schedule) and job 5 (boot): the daily alarm plans the day's tracking hours, 07:00-22:00 on
 * weekdays and 07:00-23:00 at weekends, whose alarms lift or set the forced restriction and start or stop the
 * updates; boot arms the alarms again.
 */
@RunWith(RobolectricTestRunner.class)
public class QualezaAlarmTest {

    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private TimeZone machineZone;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetTracking(app);
        // A zone where it is 03:00 now, so both of today's alarms are still ahead whenever the test runs.
        machineZone = TimeZone.getDefault();
        // Offset that turns the current UTC time of day into 03:00; e.g. at 10:30 UTC, 3 h - 10.5
        // h = -7.5 h, a zone at UTC-07:30.
        long offset = 3 * HOUR - System.currentTimeMillis() % (24 * HOUR);
        // Brings the offset into the range -12 h to +12 h without changing the local time of day;
        // e.g. at 23:00 UTC the raw -20 h becomes +4 h, and 23:00 + 4 h is still 03:00.
        offset = offset < -12 * HOUR ? offset + 24 * HOUR : offset >= 12 * HOUR ? offset - 24 * HOUR : offset;
        // A SimpleTimeZone built from only an offset and an id has no daylight-saving rules, so
        // the offset holds all day.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "local"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(machineZone);
    }

    private List<ScheduledAlarm> alarms(String extra) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            // Alarms carry no other marker, so the extra on the saved intent decides which list an
            // alarm belongs to.
            if (shadowOf(a.operation).getSavedIntent().hasExtra(extra)) {
                found.add(a);
            }
        }
        return found;
    }

    /** The tracking alarms as "HH:MM start/end", in time order. */
    private List<String> plan() {
        List<String> plan = new ArrayList<>();
        for (ScheduledAlarm a : alarms("ALARM_DETAILS")) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(a.getTriggerAtMs());
            // The Alarm read back from the serializable extra tells whether this alarm starts or
            // ends tracking.
            Alarm alarm = (Alarm) shadowOf(a.operation).getSavedIntent().getSerializableExtra("ALARM_DETAILS");
            plan.add(String.format("%02d:%02d %s", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), alarm.isStartTracking() ? "start" : "end"));
        }
        // Zero-padded HH:MM strings sort alphabetically in time order, so natural ordering gives
        // the chronological plan.
        plan.sort(null);
        return plan;
    }

    private List<String> expectedPlan() {
        // Read after setUp has moved the default zone, so this is the local day at 03:00.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean weekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY;
        return List.of("07:00 start", (weekend ? "23:00" : "22:00") + " end");
    }

    private void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        // Idling runs the receivers and tasks that the sent intent queued on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dailyAlarmPlansTrackingHoursWhoseAlarmsStartAndStopUpdates() throws Exception {
        // Clearing these leaves only the tracking alarms the daily alarm creates below, in the
        // test's zone.
        for (ScheduledAlarm a : alarms("ALARM_DETAILS")) {
            am.cancel(a.operation);   // armed at app start in the machine's zone
        }
        ScheduledAlarm daily = alarms("IS_DAILY_ALARM").get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, daily.interval);
        fire(daily);
        assertEquals(expectedPlan(), plan());

        List<ScheduledAlarm> tracking = alarms("ALARM_DETAILS");
        // Sorted by trigger time, so the start alarm comes first and the end alarm second.
        tracking.sort(null);
        // The restriction is switched on first so that the start alarm can be seen lifting it.
        Preferences.setForceTrackingRestrictionStatus(app, true);
        fire(tracking.get(0));
        assertFalse(Preferences.isForceTrackingRestrictionOn(app));
        // The start alarm requests activity updates with the service's PendingIntent.
        assertEquals(ActivityRecognitionIntentService.getPendingIntent(app), ActivityRecognitionClient.getRequestedUpdatesIntent());
        assertTrue(Preferences.isTracking(app));

        // The end alarm sets the restriction again and removes the requested updates, so none
        // remain.
        fire(tracking.get(1));
        assertTrue(Preferences.isForceTrackingRestrictionOn(app));
        assertNull(ActivityRecognitionClient.getRequestedUpdatesIntent());
        assertFalse(Preferences.isTracking(app));
    }

    @Test
    public void bootArmsDailyAndTrackingAlarmsAgain() throws Exception {
        // Every alarm is cancelled, the daily one included, so the alarms checked next can only
        // come from the boot broadcast.
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            am.cancel(a.operation);   // a reboot loses them
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one daily alarm, so arming at boot leaves no duplicate.
        assertEquals(1, alarms("IS_DAILY_ALARM").size());
        assertEquals(expectedPlan(), plan());
    }
}
