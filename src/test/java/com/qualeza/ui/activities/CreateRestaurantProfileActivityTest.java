/*
 * Tests the restaurant-profile flow: choosing use cases, then food types, saving them, and
 * following "see nearby" to a map filtered by the profile. setUp logs in and stores seed data
 * without restaurant use cases, so the screen has to fetch seed data itself before it can show the
 * first grid. The screen is opened through the notification receiver, as a notification tap would
 * open it. The map helpers from DealsOnMapActivityTest check that the nearby map shows only places
 * matching the chosen food types.
 */
package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualeza.TestSupport;
import com.qualeza.android.client.ActionButtonNotificationDismissReceiver;
import com.qualeza.android.client.R;
import com.qualeza.model.SeedData;
import com.qualeza.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppServer;

/** Restaurant profile: use cases (seed data fetched when it lacks them), food types -> restaurant_profile, see nearby. */
@RunWith(RobolectricTestRunner.class)
public class CreateRestaurantProfileActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(ctx);
        TestSupport.signUp(ctx, "food@example.com");
        TestSupport.logIn(ctx);   // restaurant_profile is sent with the session cookie only
        // Seed data stored as AppUpgradeService stores it, from a server that had no restaurant use cases yet.
        JsonObject seed = JsonParser.parseString(TestSupport.api(ctx, "GET", "seed_data", null)).getAsJsonObject();
        seed.getAsJsonObject("data").remove("restaurant_use_cases");
        Preferences.setSeedData(ctx, new Gson().toJson(new Gson().fromJson(seed, SeedData.class), SeedData.class));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void savesUseCasesAndFoodTypesThenShowsNearbyDeals() throws Exception {
        // Opened as a deal notification naming the screen opens it.
        new ActionButtonNotificationDismissReceiver().onReceive(ctx, new Intent(ctx, ActionButtonNotificationDismissReceiver.class)
                .putExtra("CLASS_NAME", CreateRestaurantProfileActivity.class.getName()).putExtra("ALERT_ID", 0));
        // The receiver only starts the activity named by CLASS_NAME; the started intent is taken
        // from the application's shadow, and the test builds the activity from it.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        CreateRestaurantProfileActivity activity = Robolectric.buildActivity(CreateRestaurantProfileActivity.class, open).setup().get();
        GridView useCases = activity.findViewById(R.id.grid);
        // The adapter is set only once the use cases have been downloaded, so the test polls until
        // it exists.
        TestSupport.waitFor("use cases downloaded", () -> useCases.getAdapter() != null);
        assertEquals(4, useCases.getAdapter().getCount());
        assertTrue(Preferences.getSeedData(ctx).contains("restaurant_use_cases"));

        View next = activity.findViewById(R.id.pref_continue);
        // Continue stays disabled until at least one use case is checked.
        assertFalse(next.isEnabled());
        useCases.performItemClick(null, 0, 0);
        // A second click on the same position toggles the item off, so the checked count returns
        // to zero.
        useCases.performItemClick(null, 0, 0);   // unchecked again
        assertFalse(next.isEnabled());
        useCases.performItemClick(null, 1, 1);   // Family Dinner
        useCases.performItemClick(null, 3, 3);   // Quick Bite
        assertTrue(next.isEnabled());
        next.performClick();
        // This flush attaches the food-type fragment before R.id.grid and R.id.pref_continue are
        // looked up again.
        activity.getSupportFragmentManager().executePendingTransactions();

        GridView foods = activity.findViewById(R.id.grid);
        View submit = activity.findViewById(R.id.pref_continue);
        assertEquals(5, foods.getAdapter().getCount());
        assertFalse(submit.isEnabled());
        foods.performItemClick(null, 0, 0);   // Italian
        foods.performItemClick(null, 2, 2);   // Sushi
        submit.performClick();
        View done = activity.findViewById(R.id.restaurant_profiling_done_layout);
        TestSupport.waitFor("profile saved", () -> done.getVisibility() == View.VISIBLE);
        JsonObject profile = server.saved(Preferences.getUserToken(ctx)).getAsJsonObject("restaurant_profile");
        // Ids are saved as slugs in the order they were chosen: positions 1 and 3, then 0 and 2
        // for the food types.
        assertEquals("[\"family-dinner\",\"quick-bite\"]", profile.get("use_case_ids").toString());
        assertEquals("[\"italian\",\"sushi\"]", profile.get("food_types").toString());

        activity.findViewById(R.id.see_nearby).performClick();
        // "See nearby" closes the profile screen and starts the map; its intent is opened below.
        assertTrue(activity.isFinishing());
        Intent nearby = shadowOf(activity).getNextStartedActivity();
        // The device location is set before the map is built, so the map's first search runs from
        // this point.
        DealsOnMapActivityTest.setDeviceLocation(ctx, 37.7793, -122.4190);
        DealsOnMapActivityTest.waitForMarkers(DealsOnMapActivityTest.mapOf(DealsOnMapActivityTest.openMap(nearby)),
                "Luigi's Trattoria", "Sushi Wave");   // not the nail bar next door
    }
}
