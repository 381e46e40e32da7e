/*
 * Stand-in for the Localytics SDK (not served by any registry): Localytics, session, screen and
 * event tagging. Nothing is sent anywhere: tags are logged (android.util.Log, tag "Localytics")
 * and upload() logs how many were tagged since the last upload.
 */
package com.localytics.android;

import android.util.Log;

import java.util.Map;

public class Localytics {

    private static final String TAG = "Localytics";

    private static int pendingTags;

    private Localytics() {
    }

    public static synchronized void openSession() {
        Log.i(TAG, "open session");
    }

    public static synchronized void tagScreen(String screen) {
        pendingTags++;
        Log.i(TAG, "screen: " + screen);
    }

    public static synchronized void tagEvent(String event) {
        pendingTags++;
        Log.i(TAG, "event: " + event);
    }

    public static synchronized void tagEvent(String event, Map<String, String> attributes) {
        pendingTags++;
        Log.i(TAG, "event: " + event + " " + attributes);
    }

    public static synchronized void upload() {
        Log.i(TAG, "upload (not sent): " + pendingTags + " tags");
        pendingTags = 0;
    }
}
