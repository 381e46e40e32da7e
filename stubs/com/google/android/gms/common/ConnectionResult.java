/*
 * Stand-in for Google Play services (not served by any registry): ConnectionResult, the status of
 * a Play services connection. Only the code this app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
