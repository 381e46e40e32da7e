/*
 * Stand-in for Google Analytics (Google Play services, not served by any registry): Tracker. Hits
 * are logged (android.util.Log, tag "Analytics") and sent nowhere.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

    private static final String TAG = "Analytics";

    private final String trackingId;
    private final Logger logger;
    private boolean advertisingIdCollection;
    private String screenName;

    Tracker(String trackingId, Logger logger) {
        this.trackingId = trackingId;
        this.logger = logger;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    /** The screen every later hit is reported for. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<String, String>();
        hit.put("trackingId", trackingId);
        if (screenName != null) {
            hit.put("screenName", screenName);
        }
        hit.putAll(params);
        if (logger.isLoggable(Logger.LogLevel.INFO)) {
            Log.i(TAG, "hit (not sent): " + hit);
        } else {
            Log.d(TAG, "hit (not sent): " + hit);
        }
    }
}
