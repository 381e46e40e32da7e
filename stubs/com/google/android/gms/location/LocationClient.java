/*
 * Stand-in for Google Play services location (not served by any registry): LocationClient, here
 * handing on to the platform LocationManager. As with the real client, connect() returns at once
 * and the client is connected, and onConnected called, later on the main thread. Geofences
 * become LocationManager proximity alerts, whose intent carries
 * LocationManager.KEY_PROXIMITY_ENTERING; the platform alert fires on both entering and leaving,
 * whatever transition types the fence names.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.List;

public class LocationClient implements GooglePlayServicesClient {

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    private final LocationManager locationManager;
    private final ConnectionCallbacks connectionCallbacks;
    private boolean connected;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.connectionCallbacks = connectionCallbacks;
    }

    @Override
    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = true;
            connectionCallbacks.onConnected(null);
        });
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * The newer of the GPS and network providers' last known fixes, or null when neither has one.
     */
    public Location getLastLocation() {
        Location gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location network = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (gps == null) {
            return network;
        }
        if (network == null || gps.getTime() >= network.getTime()) {
            return gps;
        }
        return network;
    }

    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
            OnAddGeofencesResultListener listener) {
        String[] requestIds = new String[geofences.size()];
        for (int i = 0; i < geofences.size(); i++) {
            Geofence fence = geofences.get(i);
            locationManager.addProximityAlert(fence.latitude, fence.longitude, fence.radiusMeters,
                    fence.expirationDurationMillis, pendingIntent);
            requestIds[i] = fence.getRequestId();
        }
        listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, requestIds);
    }

    /**
     * The transition reported by a proximity alert intent: GEOFENCE_TRANSITION_ENTER or
     * GEOFENCE_TRANSITION_EXIT, or -1 when the intent is not one.
     */
    public static int getGeofenceTransition(Intent intent) {
        if (!intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) {
            return -1;
        }
        return intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
                ? Geofence.GEOFENCE_TRANSITION_ENTER
                : Geofence.GEOFENCE_TRANSITION_EXIT;
    }
}
