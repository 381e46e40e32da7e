/*
 * Stand-in for Google Maps Android API (not served by any registry): CameraUpdateFactory, the
 * camera moves the app asks for.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;
    /** Width of the whole world, in dp, at zoom 0. */
    private static final double WORLD_DP = 256;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, View mapView) {
                return new CameraPosition.Builder().target(latLng).zoom(zoom).build();
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, View mapView) {
                return new CameraPosition.Builder().target(latLng).zoom(current.zoom).build();
            }
        };
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, View mapView) {
                return cameraPosition;
            }
        };
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, View mapView) {
                return new CameraPosition.Builder().target(current.target)
                        .zoom(Math.max(MIN_ZOOM, current.zoom - 1)).build();
            }
        };
    }

    /**
     * Centres the camera on the bounds and, once the map view has a size, picks the largest zoom
     * at which the bounds fit inside it less the padding on every side (Mercator projection). A
     * map view not laid out yet keeps the current zoom.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int paddingPx) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, View mapView) {
                LatLng sw = bounds.southwest;
                LatLng ne = bounds.northeast;
                // A west edge east of the east edge means the bounds cross the antimeridian.
                double lngSpan = ne.longitude - sw.longitude;
                if (lngSpan < 0) {
                    lngSpan += 360;
                }
                double centreLng = sw.longitude + lngSpan / 2;
                if (centreLng > 180) {
                    centreLng -= 360;
                }
                LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, centreLng);

                float zoom = current.zoom;
                if (mapView.getWidth() > 0 && mapView.getHeight() > 0) {
                    float density = mapView.getResources().getDisplayMetrics().density;
                    double widthDp = (mapView.getWidth() - 2 * paddingPx) / density;
                    double heightDp = (mapView.getHeight() - 2 * paddingPx) / density;
                    double ySpan = mercatorY(ne.latitude) - mercatorY(sw.latitude);
                    double zoomX = log2(widthDp * 360 / (WORLD_DP * lngSpan));
                    double zoomY = log2(heightDp * 2 * Math.PI / (WORLD_DP * ySpan));
                    zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
                }
                return new CameraPosition.Builder().target(centre).zoom(zoom).build();
            }
        };
    }

    private static double mercatorY(double latitude) {
        double rad = Math.toRadians(latitude);
        return Math.log(Math.tan(Math.PI / 4 + rad / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
