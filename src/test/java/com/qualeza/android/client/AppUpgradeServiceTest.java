/*
 * Checks the work the start-up service does and the home screen's resend of the push id. setUp
 * clears any tracking request and starts the server, and tearDown stops the server. The test takes
 * the service intent that sign-up started and runs it once through Robolectric's intent-service
 * controller. It then checks that activity-recognition updates point at the recognition service's
 * PendingIntent and that the seed data and push id arrived. Next it removes the device entry from
 * the server's copy and clears the sent flag, so that only HomeActivity can satisfy the last
 * check.
 */
package com.qualeza.android.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.gson.JsonObject;
import com.qualeza.ActivityRecognitionIntentService;
import com.qualeza.TestSupport;
import com.qualeza.ui.activities.HomeActivity;
import com.qualeza.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppServer;

/**
 * Job 6: AppUpgradeService, started at app start, restarts tracking, downloads the seed data, registers for push
 * and sends the id (PUT device); HomeActivity sends it when it was not sent yet.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        // Cleared first, so the later check on requested updates sees only the request made by
        // this service run.
        TestSupport.resetTracking(app);
        server = TestSupport.startServer(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void appStartRestartsTrackingDownloadsSeedDataAndSendsPushId() throws Exception {
        TestSupport.signUp(app, "pusher@example.com");
        // Sign-up is expected to have started the service. getNextStartedService removes and
        // returns the first service intent recorded.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppUpgradeService.class.getName(), started.getComponent().getClassName());
        // create, handleIntent and destroy drive one pass of the service on the test thread.
        Robolectric.buildIntentService(AppUpgradeService.class, started).create().handleIntent().destroy();

        // A restart of tracking shows up as an updates request made with the recognition service's
        // own PendingIntent.
        assertEquals(ActivityRecognitionIntentService.getPendingIntent(app), ActivityRecognitionClient.getRequestedUpdatesIntent());
        // Both results are awaited in one condition because the service produces them after
        // handleIntent returns.
        TestSupport.waitFor("seed data and push id sent", () -> !TextUtils.isEmpty(Preferences.getSeedData(app))
                && Preferences.isGcmRegIdSentToServer(app));
        // device.device_id in the server's saved object for this token must equal the registration
        // id kept in Preferences.
        JsonObject saved = server.saved(Preferences.getUserToken(app));
        assertEquals(Preferences.getGcmRegId(app), saved.getAsJsonObject("device").get("device_id").getAsString());

        // an id the server has not got (e.g. a failed send) goes out from the home screen
        saved.remove("device");
        // With the flag cleared and the server copy removed, the next check can pass only if
        // HomeActivity sends the id again.
        Preferences.setGcmRegIdSentToServer(app, false);
        // setup runs the home screen through create, start and resume, which is where the resend
        // is expected.
        Robolectric.buildActivity(HomeActivity.class).setup();
        TestSupport.waitFor("id sent from home", () -> Preferences.isGcmRegIdSentToServer(app));
        // The same saved object is read again, so this check relies on it being the server's live
        // copy for the user.
        assertEquals(Preferences.getGcmRegId(app), saved.getAsJsonObject("device").get("device_id").getAsString());
    }
}
