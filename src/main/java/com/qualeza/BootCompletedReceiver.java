/*
 * Reschedules the daily alarm and the tracking-restriction alarms through AppUtils whenever this
 * broadcast arrives, since alarms set with AlarmManager do not survive a reboot.
 */
package com.qualeza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualeza.util.AppUtils;
import com.qualeza.util.Log;

public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action is not checked, so any broadcast reaching this receiver reschedules
        // both.
        AppUtils.setDailyAlarm(context);

        Log.d("setupTrackingRestrictionAlarms from BootCompletedReceiver");
        AppUtils.setupTrackingRestrictionAlarms(context);
    }
}
