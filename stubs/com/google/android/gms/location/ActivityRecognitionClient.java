/*
 * Stand-in for Google Play services location (not served by any registry):
 * ActivityRecognitionClient. No activity detection runs on the device; the client keeps the
 * PendingIntent it is given, and whoever detects activities (a run or a test) delivers each
 * ActivityRecognitionResult by sending that PendingIntent an intent holding the result under
 * ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesClient;

public class ActivityRecognitionClient implements GooglePlayServicesClient {

    private static PendingIntent updatesIntent;

    private final ConnectionCallbacks connectionCallbacks;
    private boolean connected;

    public ActivityRecognitionClient(Context context, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        this.connectionCallbacks = connectionCallbacks;
    }

    @Override
    public void connect() {
        connected = true;
        connectionCallbacks.onConnected(null);
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /** Detection runs outside the app here, so the interval is left to whoever delivers results. */
    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
        updatesIntent = callbackIntent;
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
        if (callbackIntent.equals(updatesIntent)) {
            updatesIntent = null;
        }
    }

    /** The PendingIntent activity updates are currently requested with, or null. */
    public static PendingIntent getRequestedUpdatesIntent() {
        return updatesIntent;
    }
}
