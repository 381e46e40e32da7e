/*
 * Stand-in for Google Play services location (not served by any registry): Geofence, a circular
 * region whose entering and leaving the app is told about, and its Builder.
 */
package com.google.android.gms.location;

public class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    final String requestId;
    final int transitionTypes;
    final double latitude;
    final double longitude;
    final float radiusMeters;
    final long expirationDurationMillis;

    private Geofence(Builder builder) {
        this.requestId = builder.requestId;
        this.transitionTypes = builder.transitionTypes;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.radiusMeters = builder.radiusMeters;
        this.expirationDurationMillis = builder.expirationDurationMillis;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "Geofence [requestId=" + requestId + ", transitionTypes=" + transitionTypes
                + ", latitude=" + latitude + ", longitude=" + longitude
                + ", radiusMeters=" + radiusMeters + ", expirationDurationMillis="
                + expirationDurationMillis + "]";
    }

    public static final class Builder {
        private String requestId;
        private int transitionTypes;
        private double latitude;
        private double longitude;
        private float radiusMeters;
        private long expirationDurationMillis;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radiusMeters) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radiusMeters = radiusMeters;
            return this;
        }

        /** Milliseconds from now; -1 means the fence never expires. */
        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDurationMillis = durationMillis;
            return this;
        }

        /**
         * Builds with no checks, so an unset request ID, region, transition types or expiration
         * stays null or zero, while the library's build() throws IllegalArgumentException for each
         * of these.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }
}
