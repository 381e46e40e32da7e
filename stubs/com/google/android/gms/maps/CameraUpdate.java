/*
 * Stand-in for Google Maps Android API (not served by any registry): CameraUpdate, a move of the
 * map camera, made by CameraUpdateFactory and applied by GoogleMap.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {

    CameraUpdate() {
    }

    /** The camera position after this move, from the current one on a map shown in mapView. */
    abstract CameraPosition apply(CameraPosition current, View mapView);
}
