/*
 * Tests the deals map screen and holds static helpers that the list and profile tests reuse.
 * setDeviceLocation feeds a location to the LocationManager shadow, and openMap builds the
 * activity, whose map fragment streams places from the stub server. mapOf, markers and markerNames
 * reach the fragment and its private marker adapter, and waitForMarkers polls until loading ends
 * with exactly the expected places. drag and search imitate moving the map and pressing "find
 * deals here". The tests cover markers and the snippet, feedback questions, a notification tap,
 * and leaving the screen before an alert's places are drawn.
 */
package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.qualeza.TestSupport;
import com.qualeza.android.client.ActionButtonNotificationDismissReceiver;
import com.qualeza.android.client.R;
import com.qualeza.model.AlertData;
import com.qualeza.ui.adapters.DealMarkerAdapter;
import com.qualeza.ui.fragments.DealsMapFragment;

import com.qualeza.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.AppServer;

/** Deals map: streamed places as markers, "find deals here", the snippet, feedback questions, a deal notification. */
@RunWith(RobolectricTestRunner.class)
public class DealsOnMapActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(ctx);
        TestSupport.signUp(ctx, "deals@example.com");
        // Every test starts from this location, since the map's first search runs from the device.
        setDeviceLocation(ctx, 37.7793, -122.4190);   // at Luigi's Trattoria, San Francisco
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A GPS and a network fix at the given point, as the platform delivers them. */
    static void setDeviceLocation(Context ctx, double lat, double lon) {
        // The same point is given to both providers, so a listener on either one receives it.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lon);
            l.setAccuracy(25);
            // The wall-clock and elapsed-realtime timestamps are both set to now, so the location
            // is current by either clock.
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            // simulateLocation records the location for its provider and passes it to the
            // listeners registered for it.
            shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        }
    }

    static DealsMapFragment mapOf(DealsOnMapActivity activity) {
        // The fragment is found by its tag; if no fragment has that tag, this returns null.
        return (DealsMapFragment) activity.getSupportFragmentManager().findFragmentByTag("map_fragment");
    }

    static DealMarkerAdapter markers(DealsMapFragment map) throws Exception {
        // markerAdapter is a private field read by reflection, so renaming it makes these helpers
        // throw NoSuchFieldException.
        Field f = DealsMapFragment.class.getDeclaredField("markerAdapter");
        f.setAccessible(true);
        return (DealMarkerAdapter) f.get(map);
    }

    static List<String> markerNames(DealsMapFragment map) throws Exception {
        List<String> names = new ArrayList<>();
        for (DealMarkerAdapter.DealMarkerModelPair p : markers(map).getMarkerList()) {
            names.add(p.getModel().getName());
        }
        // Sorting by natural order makes the comparison independent of the order in which places
        // were streamed.
        names.sort(null);
        return names;
    }

    /** Waits until the stream has ended: the overlay is gone and the markers are the given places. */
    static void waitForMarkers(DealsMapFragment map, String... names) throws Exception {
        // List.of rejects null names and is immutable, so the copy is what can be sorted.
        List<String> want = new ArrayList<>(List.of(names));
        want.sort(null);
        TestSupport.waitFor("markers " + want, () -> {
            try {
                // Both conditions must hold: the loading overlay being gone alone could match
                // before markers are drawn, and matching names alone could match an earlier
                // search.
                return map.getView().findViewById(R.id.loading_layout).getVisibility() == View.GONE
                        && markerNames(map).equals(want);
            } catch (Exception e) {
                // Reflection errors from markerNames are rethrown unchecked from inside the
                // condition.
                throw new RuntimeException(e);
            }
        });
    }

    static DealsOnMapActivity openMap(Intent intent) throws Exception {
        return Robolectric.buildActivity(DealsOnMapActivity.class, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void drag(View mapRoot) {
        long t = SystemClock.uptimeMillis();
        mapRoot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        mapRoot.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 90, 120, 0));
        mapRoot.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 90, 120, 0));
    }

    private static void search(DealsMapFragment map, double lat, double lon) {
        View root = map.getView();
        drag(root);
        View findHere = root.findViewById(R.id.btn_find_deal_here);
        assertEquals(View.VISIBLE, findHere.getVisibility());
        // The camera is moved directly at zoom 14, so the search runs at the given point rather
        // than wherever the drag left it.
        map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), 14));
        findHere.performClick();
    }

    // Job 1: deals around the device as markers, camera on the selected place, the snippet and its buttons,
    // "find deals here" after moving the map, and the "no deals" message.
    @Test
    public void mapShowsDealsAroundDeviceAndWhereMoved() throws Exception {
        DealsOnMapActivity activity = openMap(new Intent(ctx, DealsOnMapActivity.class).putExtra("USER_INITIATED", true));
        DealsMapFragment map = mapOf(activity);
        View root = map.getView();
        waitForMarkers(map, "Luigi's Trattoria", "Polished Nail Bar", "Sushi Wave");
        LatLng camera = map.getMap().getCameraPosition().target;
        assertEquals(37.7793, camera.latitude, 1e-6);
        // The expected longitude differs from the device's -122.4190, so the camera is centred on
        // the selected place rather than on the device.
        assertEquals(-122.4192, camera.longitude, 1e-6);
        assertEquals("Luigi's Trattoria", text(root, R.id.bottom_deal_name));
        // Find-here stays hidden until the user drags the map.
        assertEquals(View.GONE, root.findViewById(R.id.btn_find_deal_here).getVisibility());

        for (DealMarkerAdapter.DealMarkerModelPair p : markers(map).getMarkerList()) {
            if (p.getModel().getName().equals("Sushi Wave")) {
                // The adapter's public click listener is called with the marker directly, as a map
                // tap would.
                markers(map).dealMarkerClickListener.onMarkerClick(p.getMarker());
            }
        }
        assertEquals(View.VISIBLE, root.findViewById(R.id.deal_map_bottom_snippet).getVisibility());
        assertEquals("Sushi Wave", text(root, R.id.bottom_deal_name));
        assertEquals("Omakase dinner", text(root, R.id.bottom_deal_desc));
        assertEquals("$120  $79", text(root, R.id.bottom_deal_price));
        root.findViewById(R.id.bottom_go_to_deal_snippet).performClick();
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals(Uri.parse("https://deals.example/dealsnap/5-1"), buy.getData());
        // Tapping the snippet body, rather than its deal button, opens the detail screen.
        root.findViewById(R.id.deal_map_bottom_snippet).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DealDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Sushi Wave", ((AlertData.Data.Places) detail.getSerializableExtra("LOAD_DEAL_DETAIL")).getPlace_info().getName());

        search(map, 40.7120, -74.0060);   // lower Manhattan
        // The markers are replaced by the three places around the new centre.
        waitForMarkers(map, "Glam Studio", "Serenity Day Spa", "Thai Orchid");
        assertEquals(View.GONE, root.findViewById(R.id.btn_find_deal_here).getVisibility());

        search(map, 10.5, 10.5);   // nowhere near a deal
        TestSupport.waitFor("no deals toast", () -> ShadowToast.getLatestToast() != null);
        // The no-deals toast uses a custom view, so its text is read from R.id.text2 instead of
        // getTextOfLatestToast.
        assertTrue(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text2)).getText().toString()
                .startsWith("There are no deals at this location"));
    }

    // Job 2: the exposed questions streamed with the places are asked on the map and answered to user_feedback.
    @Test
    public void feedbackQuestionsOnMapAreAnswered() throws Exception {
        DealsMapFragment map = mapOf(openMap(new Intent(ctx, DealsOnMapActivity.class)));
        View root = map.getView();
        waitForMarkers(map, "Luigi's Trattoria", "Polished Nail Bar", "Sushi Wave");
        View tab = root.findViewById(R.id.show_feedback);
        // The feedback tab appears only once the stream has brought questions.
        assertEquals(View.VISIBLE, tab.getVisibility());
        tab.performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.feedback_layout).getVisibility());
        assertEquals("Would you use deals like these?", text(root, R.id.question_text));

        ((RadioButton) root.findViewById(R.id.ans_a)).performClick();   // Yes
        // Answering one question shows the next on the spot.
        assertEquals("How far would you go for a deal?", text(root, R.id.question_text));
        assertEquals("A short drive", text(root, R.id.ans_b));
        // a new search brings only the question left, and it is asked
        TestSupport.waitFor("first answer on the server", () -> {
            try {
                // This polls the server until the first question leaves the stream; otherwise the
                // search below could bring it back.
                return !TestSupport.api(ctx, "GET", "stream/places?lat=37.7793&long=-122.419", null).contains("Would you use");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Searching at the same point restarts the stream, which now carries only the unanswered
        // question.
        search(map, 37.7793, -122.419);
        waitForMarkers(map, "Luigi's Trattoria", "Polished Nail Bar", "Sushi Wave");
        assertEquals("How far would you go for a deal?", text(root, R.id.question_text));
        ((RadioButton) root.findViewById(R.id.ans_b)).performClick();   // A short drive
        // Answering the last question hides the feedback layout.
        assertEquals(View.GONE, root.findViewById(R.id.feedback_layout).getVisibility());
        assertEquals("Thanks for submitting your feedback!", ShadowToast.getTextOfLatestToast());

        // Answered questions are no longer streamed.
        TestSupport.waitFor("answers on the server", () -> {
            try {
                // Once every question is answered, the stream has no feedback_questions key at
                // all.
                return !TestSupport.api(ctx, "GET", "stream/places?lat=37.7793&long=-122.419", null).contains("feedback_questions");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    // Job 5: a deal notification's tap opens the map with the alert's place and posts deal_alert_click.
    @Test
    public void dealNotificationShowsAlertAndPostsClick() throws Exception {
        // The device is moved to the alert's place, so location updates match the place the alert
        // carries.
        setDeviceLocation(ctx, 37.7880, -122.4075);   // at Sushi Wave
        AlertData alert = new Gson().fromJson(TestSupport.api(ctx, "GET", "places?lat=37.788&long=-122.4075", null), AlertData.class);
        // The tap intent carries the extras a deal notification would; for this top-level class,
        // the canonical name equals getName.
        Intent tap = new Intent(ctx, ActionButtonNotificationDismissReceiver.class)
                .putExtra("ALERT_DATA", alert)
                .putExtra("CLASS_NAME", DealsOnMapActivity.class.getCanonicalName())
                .putExtra("ALERT_DATA_SOURCE", "parked_car")
                .putExtra("ALERT_ID", 0);
        new ActionButtonNotificationDismissReceiver().onReceive(ctx, tap);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DealsOnMapActivity.class.getName(), started.getComponent().getClassName());

        DealsMapFragment map = mapOf(openMap(started));
        // The map shows exactly the alert's place and not the three places around the earlier
        // point.
        waitForMarkers(map, "Sushi Wave");
        assertEquals("Sushi Wave", text(map.getView(), R.id.bottom_deal_name));
        TestSupport.waitFor("deal_alert_click", () -> server.saved(Preferences.getUserToken(ctx)).has("deal_alert_click"));
        // alert_id comes from the ALERT_ID extra, 0 here.
        assertEquals(0, server.saved(Preferences.getUserToken(ctx)).getAsJsonArray("deal_alert_click").get(0).getAsJsonObject().get("alert_id").getAsInt());
    }

    // Leaving at once, before the alert's places are drawn: the drawing and the location updates stop.
    @Test
    public void leavingAtOnceStopsDelayedDrawingAndUpdates() throws Exception {
        AlertData alert = new Gson().fromJson(TestSupport.api(ctx, "GET", "places?lat=37.7793&long=-122.419", null), AlertData.class);
        // A feedback question is added to the alert, so its places and question are pending when
        // the screen closes.
        alert.getData().setFeedbackQuestions(new Gson().fromJson("{\"feedback_questions\":[{\"question_text\":\"Parked?\","
                + "\"answer_options\":[{\"text\":\"Yes\"},{\"text\":\"No\"}]}]}", AlertData.Data.class).getFeedbackQuestions());
        ActivityController<DealsOnMapActivity> screen = Robolectric.buildActivity(DealsOnMapActivity.class,
                new Intent(ctx, DealsOnMapActivity.class).putExtra("ALERT_DATA", alert)).setup();
        DealsMapFragment map = mapOf(screen.get());
        // The screen is paused, stopped and destroyed right after setup, before the delayed
        // drawing has run.
        screen.pause().stop().destroy();
        // Advancing the main looper three seconds runs whatever was posted with a delay, and the
        // test requires this to pass without a crash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The destroyed fragment must no longer be registered for location updates.
        assertFalse(shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().contains(map));
    }
}
