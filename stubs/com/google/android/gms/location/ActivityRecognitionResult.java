/*
 * Stand-in for Google Play services location (not served by any registry):
 * ActivityRecognitionResult, the activities detected at one moment, carried to the app in the
 * extras of the intent its activity-update PendingIntent is sent with.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Parcelable {

    /** The intent extra that holds the result. */
    public static final String EXTRA_ACTIVITY_RESULT =
            "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final List<DetectedActivity> probableActivities;
    private final long time;
    private final long elapsedRealtimeMillis;

    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time,
            long elapsedRealtimeMillis) {
        // The list is kept as given with no check, so a null or empty list is accepted here, while
        // the library constructor throws IllegalArgumentException for it; with an empty list
        // getMostProbableActivity returns null.
        this.probableActivities = probableActivities;
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_RESULT);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        // A null intent throws NullPointerException here, while the library's extractResult
        // returns null whenever hasResult is false.
        return intent.getParcelableExtra(EXTRA_ACTIVITY_RESULT);
    }

    public List<DetectedActivity> getProbableActivities() {
        return probableActivities;
    }

    /** The activity with the highest confidence; the first one on a tie. */
    public DetectedActivity getMostProbableActivity() {
        DetectedActivity best = null;
        for (DetectedActivity activity : probableActivities) {
            if (best == null || activity.getConfidence() > best.getConfidence()) {
                best = activity;
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return "ActivityRecognitionResult [probableActivities=" + probableActivities
                + ", timeMillis=" + time + ", elapsedRealtimeMillis=" + elapsedRealtimeMillis + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(probableActivities.size());
        for (DetectedActivity activity : probableActivities) {
            dest.writeInt(activity.getType());
            dest.writeInt(activity.getConfidence());
        }
        dest.writeLong(time);
        dest.writeLong(elapsedRealtimeMillis);
    }

    public static final Creator<ActivityRecognitionResult> CREATOR =
            new Creator<ActivityRecognitionResult>() {
                @Override
                public ActivityRecognitionResult createFromParcel(Parcel source) {
                    int count = source.readInt();
                    List<DetectedActivity> activities = new ArrayList<DetectedActivity>(count);
                    for (int i = 0; i < count; i++) {
                        int type = source.readInt();
                        int confidence = source.readInt();
                        activities.add(new DetectedActivity(type, confidence));
                    }
                    long time = source.readLong();
                    long elapsedRealtimeMillis = source.readLong();
                    return new ActivityRecognitionResult(activities, time, elapsedRealtimeMillis);
                }

                @Override
                public ActivityRecognitionResult[] newArray(int size) {
                    return new ActivityRecognitionResult[size];
                }
            };
}
