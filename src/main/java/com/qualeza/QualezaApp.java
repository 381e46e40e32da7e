package com.qualeza;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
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

    private RequestQueue requestQueue;

    public static String getSenderId() {
        return GCM_SENDER_ID;
    }

    /**
     * One Volley queue for the helpers' requests, started on first use and kept while the app runs,
     * so a request does not start a queue of its own whose threads are never stopped.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        QualezaApp app = (QualezaApp) context.getApplicationContext();
        if (app.requestQueue == null) {
            app.requestQueue = Volley.newRequestQueue(app);
        }
        return app.requestQueue;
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
