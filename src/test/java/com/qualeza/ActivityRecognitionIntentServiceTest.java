package com.qualeza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.qualeza.android.client.R;
import com.qualeza.entities.ActivityLogEntity;
import com.qualeza.ui.activities.CreateRestaurantProfileActivity;
import com.qualeza.util.ActivityReconigtionHelper;
import com.qualeza.util.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import stubserver.AppServer;

/** Job 2: the parked-car deal alert, from the activity updates the app requested to the deal notification. */
@RunWith(RobolectricTestRunner.class)
public class ActivityRecognitionIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetTracking(app);
        server = TestSupport.startServer(app);
        TestSupport.signUp(app, "driver@example.com");
        Location spot = new Location(LocationManager.GPS_PROVIDER);
        spot.setLatitude(37.7793);   // at Luigi's Trattoria of the server's places.json
        spot.setLongitude(-122.4192);
        spot.setAccuracy(20);
        spot.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, spot);
        ActivityReconigtionHelper.getActivityReconigtionHelper(app).onStartUpdates("test");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** One detection sent to the PendingIntent the app requested updates with; the service it starts runs as an IntentService runs, on a worker thread. */
    private void detect(int type, int confidence) throws Exception {
        ActivityRecognitionResult result = new ActivityRecognitionResult(Arrays.asList(new DetectedActivity(type, confidence),
                new DetectedActivity(DetectedActivity.ON_BICYCLE, 100 - confidence)), System.currentTimeMillis(), 0);
        ActivityRecognitionClient.getRequestedUpdatesIntent().send(app, 0,
                new Intent().putExtra(ActivityRecognitionResult.EXTRA_ACTIVITY_RESULT, result));
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(ActivityRecognitionIntentService.class.getName())) {
            started = shadowOf(app).getNextStartedService();   // AppUpgradeService, started at app start
        }
        IntentServiceController<ActivityRecognitionIntentService> service = Robolectric.buildIntentService(ActivityRecognitionIntentService.class, started).create();
        service.get().onStartCommand(started, 0, 1);   // handled on the service's worker thread while the main looper runs
        TestSupport.waitFor("update handled", () -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void parkingAfterDrivingShowsTopDealNearbyAndGeofencesTheSpot() throws Exception {
        // The filter wants 60 s of parked readings, which real time can't give here: lowered through the alert's own
        // setter (NonDrivingAlertTest checks the 60 s with explicit times).
        AppUtils.getNonDrivingAlert(app).setSecondsThreshold(1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        detect(DetectedActivity.IN_VEHICLE, 90);
        detect(DetectedActivity.IN_VEHICLE, 90);
        detect(DetectedActivity.STILL, 100);
        detect(DetectedActivity.STILL, 100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no alert while driving or before parked", shadowOf(nm).getAllNotifications().isEmpty());

        detect(DetectedActivity.STILL, 100);
        TestSupport.waitFor("deal notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());

        List<ActivityLogEntity> rows = ActivityLogEntity.getLastNRecords(10);
        assertEquals(5, rows.size());
        assertEquals("STILL", rows.get(0).getMWStatus());
        assertEquals("the spot was read: its speed is logged", "0.0", rows.get(0).getSpeed());
        assertEquals("DRIVING", rows.get(4).getMWStatus());

        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(R.layout.expanded_notification, n.bigContentView.getLayoutId());
        View expanded = n.bigContentView.apply(app, new FrameLayout(app));
        assertEquals("A deal where you parked", ((TextView) expanded.findViewById(R.id.text1)).getText().toString());
        assertEquals("Luigi's Trattoria: $30 for $50 of Italian dinner", ((TextView) expanded.findViewById(R.id.text2)).getText().toString());
        assertEquals("$50 $30", ((TextView) expanded.findViewById(R.id.overlay_text)).getText().toString());
        // at a restaurant, with no restaurant profile saved yet, a tap opens the profile screen
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CreateRestaurantProfileActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Robolectric keeps no proximity alerts, so the geofence shows in GeofenceRequester's result log line
        assertTrue("geofence around the spot", ShadowLog.getLogsForTag("Qualeza").stream()
                .anyMatch(l -> l.msg.equals("Geofences added: [ALERT_GEO_FENCE_ID]")));
    }
}
