package com.qualeza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualeza.model.Alarm;
import com.qualeza.util.ActivityReconigtionHelper;
import com.qualeza.util.AppUtils;
import com.qualeza.util.Log;
import com.qualeza.util.Preferences;

/**
 * Receives the alarms set by AppUtils: the daily alarm plans the day's tracking alarms, and each
 * tracking alarm starts or stops activity updates and sets the tracking restriction flag.
 */
public class QualezaAlarm extends BroadcastReceiver {

    private static final String SOURCE = "From QualezaAlarm";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra("IS_DAILY_ALARM", false)) {
            Log.d("setupTrackingRestrictionAlarms from QualezaAlarm");
            AppUtils.setupTrackingRestrictionAlarms(context);
        } else {
            Alarm alarm = (Alarm) intent.getSerializableExtra("ALARM_DETAILS");
            Log.d("Tracking alarm " + alarm.getHour() + ":" + alarm.getMinute() + ", start: " + alarm.isStartTracking());
            if (alarm.isStartTracking()) {
                Preferences.setForceTrackingRestrictionStatus(context, false);
                ActivityReconigtionHelper.getActivityReconigtionHelper(context).onStartUpdates(SOURCE);
            } else {
                Preferences.setForceTrackingRestrictionStatus(context, true);
                ActivityReconigtionHelper.getActivityReconigtionHelper(context).onStopUpdates(SOURCE);
            }
        }
    }
}
