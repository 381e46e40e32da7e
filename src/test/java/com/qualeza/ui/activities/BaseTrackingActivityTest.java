/*
 * Checks when opening a tracked screen asks for activity-recognition updates. setUp clears any
 * earlier request. screenStartsTracking opens the bank set-up screen, tells whether a request was
 * recorded, and clears it again so that every check starts empty. logActivity saves a log row
 * dated a given number of minutes back, which is how the test fills the count of recent updates.
 */
package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.qualeza.ActivityRecognitionIntentService;
import com.qualeza.TestSupport;
import com.qualeza.entities.ActivityLogEntity;
import com.qualeza.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: a tracked screen starts activity-recognition updates, delivered to the service's PendingIntent. */
@RunWith(RobolectricTestRunner.class)
public class BaseTrackingActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetTracking(app);
    }

    /** Opens the bank set-up screen and tells whether it asked for updates (and clears the request). */
    private boolean screenStartsTracking() throws Exception {
        Robolectric.buildActivity(BankStuffActivity.class).setup();
        boolean started = ActivityRecognitionClient.getRequestedUpdatesIntent() != null;
        TestSupport.resetTracking(app);
        return started;
    }

    private static void logActivity(long minutesAgo) {
        ActivityLogEntity row = new ActivityLogEntity();
        // Minutes become milliseconds, so 11 minutes ago is 660,000 ms before now.
        row.setTimestamp(System.currentTimeMillis() - minutesAgo * 60_000);
        row.save();
    }

    @Test
    public void trackedScreenStartsActivityUpdates() {
        Robolectric.buildActivity(BankStuffActivity.class).setup();
        // The request must carry the recognition service's own PendingIntent, and the tracking
        // flag must be set.
        assertEquals(ActivityRecognitionIntentService.getPendingIntent(app), ActivityRecognitionClient.getRequestedUpdatesIntent());
        assertTrue(Preferences.isTracking(app));
    }

    /** Not started under a forced restriction (time of day or geofence), nor while 5 updates came in 10 minutes. */
    @Test
    public void notStartedWhileRestrictedOrRecentlyUpdated() throws Exception {
        // Each restriction flag is set on its own and then cleared, so each false result shows
        // that one flag alone blocks the start.
        Preferences.setForceTrackingRestrictionStatus(app, true);
        assertFalse(screenStartsTracking());
        Preferences.setForceTrackingRestrictionStatus(app, false);
        Preferences.setForceTrackingRestrictionStatusDueToGeoFencing(app, true);
        assertFalse(screenStartsTracking());
        Preferences.setForceTrackingRestrictionStatusDueToGeoFencing(app, false);

        // Tracking is already marked on, so the number of recent updates decides whether the
        // screen restarts it.
        Preferences.setTrackingStatus(app, true);
        // The row from 11 minutes ago lies outside the 10-minute window, so only the four rows
        // from 1 to 4 minutes ago count.
        logActivity(11);
        for (int i = 1; i <= 4; i++) {
            logActivity(i);
        }
        assertTrue("4 updates in 10 minutes: restarted", screenStartsTracking());
        // Set again so that the second check starts from the same on state as the first.
        Preferences.setTrackingStatus(app, true);
        // A fifth row, dated now, brings the window to five, which counts as tracking already
        // running.
        logActivity(0);
        assertFalse("5 updates: running", screenStartsTracking());
    }
}
