/*
 * Stand-in for Google Play services location (not served by any registry): LocationListener, the
 * callback for location updates.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
