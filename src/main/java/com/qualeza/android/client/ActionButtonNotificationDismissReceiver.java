/*
 * Cancels the notification identified by the broadcast's extras and then, if a target class name
 * or action name was supplied, opens that activity with the same extras. A class name takes
 * priority over an action name, and a failure to resolve or start the target is only logged.
 */
package com.qualeza.android.client;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qualeza.util.Log;

public class ActionButtonNotificationDismissReceiver extends BroadcastReceiver {
    /*
       * Supports following mechanisms for launching an activity,
       * Intent.setClass(ctx, class)---use className
    * Intent.setAction(action string)----use actionName
     */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Reads the id from "notificationId", then falls back to "ALERT_ID", then to 0; for
        // example, an intent carrying only ALERT_ID=7 cancels notification 7.
        int notificationId = intent.getIntExtra("notificationId", intent.getIntExtra("ALERT_ID", 0));
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
        try {
            if (!TextUtils.isEmpty(intent.getStringExtra("CLASS_NAME")) || !TextUtils.isEmpty(intent.getStringExtra("ACTION_NAME"))) {
                Intent launchIntent = new Intent();
                // NEW_TASK is needed because the activity is started from a receiver context
                // rather than from an activity.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!TextUtils.isEmpty(intent.getStringExtra("CLASS_NAME"))) {
                    // If both extras are set, only the class is used and the action is ignored; an
                    // unknown class name is caught and logged, and the notification stays
                    // cancelled.
                    Class launchClazz = Class.forName(intent.getStringExtra("CLASS_NAME"));
                    launchIntent.setClass(ctx, launchClazz);
                } else if (!TextUtils.isEmpty(intent.getStringExtra("ACTION_NAME"))) {
                    launchIntent.setAction(intent.getStringExtra("ACTION_NAME"));
                    launchIntent.setData(intent.getData());
                }
                // Copies every incoming extra, including the notification id, so the opened
                // activity sees the same data.
                launchIntent.putExtras(intent);
                ctx.startActivity(launchIntent);
          }
        } catch (ClassNotFoundException e) {
            Log.e("ActionButtonNotificationDismissReceiver",e);
        } catch (Exception e) {
            Log.e("ActionButtonNotificationDismissReceiver",e);
        }
    }
}
