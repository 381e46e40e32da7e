/*
 * Stand-in for Google Play services (not served by any registry): GooglePlayServicesClient, the
 * connect/disconnect contract of the location and activity recognition clients and their
 * connection listeners.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    void connect();

    void disconnect();

    boolean isConnected();

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
