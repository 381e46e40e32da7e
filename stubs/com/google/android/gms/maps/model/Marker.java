/*
 * Stand-in for Google Maps Android API (not served by any registry): Marker, a marker on the map.
 * The map that owns it supplies removal and the info window (GoogleMap makes its markers as
 * subclasses of this one).
 */
package com.google.android.gms.maps.model;

public abstract class Marker {

    private final String id;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;

    protected Marker(String id, MarkerOptions options) {
        this.id = id;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public abstract void remove();

    public abstract void showInfoWindow();

    @Override
    public String toString() {
        return "Marker{id=" + id + ", position=" + position + ", title=" + title
                + ", snippet=" + snippet + "}";
    }
}
