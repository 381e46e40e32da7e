/*
 * Stand-in for Google Play services location (not served by any registry): LocationStatusCodes,
 * the status codes reported to geofence listeners.
 */
package com.google.android.gms.location;

public class LocationStatusCodes {

    public static final int SUCCESS = 0;
}
