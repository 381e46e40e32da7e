package com.qualeza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.qualeza.util.Log;
import com.qualeza.util.Preferences;

/**
 * Receives the transitions of the geofence set around the parking spot (GeofenceRequester).
 * While the user is inside it, tracking is not started (BaseTrackingActivity).
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int transition = LocationClient.getGeofenceTransition(intent);
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            Log.d("Geofence entered, tracking restricted");
            Preferences.setForceTrackingRestrictionStatusDueToGeoFencing(context, true);
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            Log.d("Geofence exited, tracking restriction lifted");
            Preferences.setForceTrackingRestrictionStatusDueToGeoFencing(context, false);
        }
    }
}
