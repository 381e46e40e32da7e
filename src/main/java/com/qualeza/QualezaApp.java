package com.qualeza;

import android.app.Application;

import com.qualeza.android.client.AppUpgradeService;
import com.qualeza.entities.QualezaDatabase;
import com.qualeza.util.AppUtils;
import com.qualeza.util.Log;

/**
 * Runs once at process start: opens the database behind the entities, starts the upgrade service
 * and arms the tracking alarms (they are also re-armed after a reboot by BootCompletedReceiver).
 */
public class QualezaApp extends Application {

    /**
     * GCM sender id: the number of the Google API project that sends the push messages.
     * Placeholder value; replace it with the project's own number.
     */
    private static final String GCM_SENDER_ID = "000000000000";

    public static boolean bOnPushRequestPending = false;

    public static String getSenderId() {
        return GCM_SENDER_ID;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        QualezaDatabase.init(this);

        startService(AppUpgradeService.getIntent(this));

        AppUtils.setDailyAlarm(this);

        Log.d("setupTrackingRestrictionAlarms from QualezaApp");
        AppUtils.setupTrackingRestrictionAlarms(this);
    }
}
