/*
 * Checks, under Robolectric, what happens when the deal notification's body or its action button
 * is used. setUp starts a local AppServer and signs up a user, and tearDown stops the server, so
 * each test begins with fresh server state. showAlert asks the server for places and builds the
 * notification from the first deal of the first place. It then returns the first notification the
 * manager holds. Each test fires one of the notification's intents and idles the main looper. It
 * then checks that the notification was cancelled and reads the activity intent that was started.
 */
package com.qualeza.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.gson.Gson;
import com.qualeza.TestSupport;
import com.qualeza.model.AlertData;
import com.qualeza.ui.activities.DealsOnMapActivity;
import com.qualeza.util.AppUtils;
import com.qualeza.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppServer;

/** Job 3: the actions of the deal notification, handled by ActionButtonNotificationDismissReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ActionButtonNotificationDismissReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager is read to see which notifications are currently posted.
     */
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        // Kept in a field so that tearDown can stop it and the tests can read what it saved for
        // the user.
        server = TestSupport.startServer(app);
        TestSupport.signUp(app, "tapper@example.com");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The parked-car alert the server gives at Luigi's Trattoria, shown as the service shows it. */
    private Notification showAlert() throws Exception {
        // The alert is the server's reply to a place query, so the notification carries AlertData
        // parsed with Gson rather than a hand-built object.
        String body = TestSupport.api(app, "GET", "places?lat=37.7793&long=-122.4192", null);
        AlertData alert = new Gson().fromJson(body, AlertData.class);
        // Index 0 is taken twice, for the first place and its first deal. An empty array in the
        // reply would throw ArrayIndexOutOfBoundsException here.
        AlertData.Data.Deals deal = alert.getData().getPlaces()[0].getDeals_info()[0];
        // The whole alert is passed in with the deal's image and buy URLs; the tapped notification
        // later hands that alert on to the screen it opens.
        AppUtils.showNotification(app, "A deal where you parked", "Luigi's", "$50 $30", deal.getImage_url(), deal.getBuy_url(), alert, "Via Activity Tracking");
        // The test waits until the manager's shadow lists a notification before taking index 0.
        TestSupport.waitFor("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void tapCancelsAndOpensTheAlertsScreenWithItsData() throws Exception {
        // Posted before showAlert so that the places reply is built with this profile already on
        // the server.
        TestSupport.api(app, "POST", "restaurant_profile", "{\"food_types\":[\"italian\"]}");   // so the alert names no screen
        // Sending contentIntent is what a tap on the notification body does.
        showAlert().contentIntent.send();
        // Idling runs the work the send queued on the main looper, so the cancel and the activity
        // start have happened before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // getNextStartedActivity removes and returns the oldest activity intent recorded by the
        // shadow application.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(DealsOnMapActivity.class.getName(), open.getComponent().getClassName());
        // The ALERT_DATA extra must hold the serialized alert, with the same first place the query
        // returned.
        assertEquals("Luigi's Trattoria", ((AlertData) open.getSerializableExtra("ALERT_DATA")).getData().getPlaces()[0].getPlace_info().getName());
        // Building the activity from that intent runs its setup, after which the server is
        // expected to hold a deal_alert_click for this user's token.
        Robolectric.buildActivity(DealsOnMapActivity.class, open).setup();
        TestSupport.waitFor("deal_alert_click", () -> server.saved(Preferences.getUserToken(app)).has("deal_alert_click"));
    }

    @Test
    public void dealButtonOpensBuyUrl() throws Exception {
        // The big content view is inflated into a throwaway FrameLayout so that btn_action1 can be
        // clicked as on a real device, firing its PendingIntent.
        showAlert().bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.btn_action1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        Intent open = shadowOf(app).getNextStartedActivity();
        // An ACTION_VIEW intent whose data is the deal's buy URL is the hand-off to a browser.
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://deals.example/dealsnap/1-1", open.getDataString());
    }
}
