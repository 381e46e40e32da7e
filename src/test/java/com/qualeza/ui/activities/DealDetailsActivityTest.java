/*
 * Tests the place-detail screen, which is opened with a place passed as a serializable extra. The
 * first test takes the nearest place from the server's places endpoint and checks the header image
 * and the RecyclerView. In that view, rows 0 and 1 are deals and row 2 is the review footer, and
 * each clickable part is checked through the intent it starts. The second test opens the screen
 * with a place that has no deals, and again with no place at all, and expects the deal button to
 * be hidden both times.
 */
package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qualeza.TestSupport;
import com.qualeza.android.client.R;
import com.qualeza.model.AlertData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.AppServer;

/** Job 4: a place's detail: header image, one row per deal opening its buy URL, review footer with call and directions. */
@RunWith(RobolectricTestRunner.class)
public class DealDetailsActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(ctx);
        TestSupport.signUp(ctx, "detail@example.com");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void placeDetailShowsDealsAndReviewFooter() throws Exception {
        // The place as a deal notification carries it (the server's nearest place with deals).
        AlertData alert = new Gson().fromJson(TestSupport.api(ctx, "GET", "places?lat=37.788&long=-122.4075", null), AlertData.class);
        // LOAD_DEAL_DETAIL carries the first place of the server's answer, which the test expects
        // to be Sushi Wave with two deals.
        Intent intent = new Intent(ctx, DealDetailsActivity.class)
                .putExtra("LOAD_DEAL_DETAIL", alert.getData().getPlaces()[0])
                .putExtra("ALERT_DATA_SOURCE", "parked_car");   // also runs its "Notification Clicked" path
        DealDetailsActivity activity = Robolectric.buildActivity(DealDetailsActivity.class, intent).setup().get();

        assertEquals("Sushi Wave", text(activity.getWindow().getDecorView(), R.id.place_name));
        ImageView header = activity.findViewById(R.id.location_top_image);
        // The header image loads asynchronously, so the test polls until a drawable is set.
        TestSupport.waitFor("header image", () -> header.getDrawable() != null);

        RecyclerView rows = activity.findViewById(R.id.deal_snippet_container);
        assertEquals(3, rows.getAdapter().getItemCount());   // two deals and the footer
        // RecyclerView creates view holders only when it lays out, so waiting for position 2
        // ensures all three rows are bound.
        TestSupport.waitFor("rows laid out", () -> rows.findViewHolderForAdapterPosition(2) != null);
        // Position 1 is the second deal; position 0 is the first.
        View bento = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Weekday lunch", text(bento, R.id.bottom_deal_desc));
        // The original price and the deal price are joined by two spaces.
        assertEquals("$30  $18", text(bento, R.id.bottom_deal_price));
        bento.findViewById(R.id.deal_map_bottom_snippet).performClick();
        // Clicking a deal row starts a view intent whose data is that deal's buy URL.
        assertEquals("https://deals.example/citysaver/5-2", shadowOf(activity).getNextStartedActivity().getDataString());

        View footer = rows.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("125 Reviews", text(footer, R.id.yelp_review_count));
        assertEquals("$$$", text(footer, R.id.yelp_expensive_rate));
        assertEquals("Sushi", text(footer, R.id.yelp_place_category_type));
        assertEquals("\"Fresh fish, worth the wait.\"", text(footer, R.id.yelp_review));
        footer.findViewById(R.id.yelp_call_place_button).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        // ACTION_DIAL only opens the dialer with the number filled in, so no call is placed by the
        // tap.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:5550100005", call.getDataString());
        footer.findViewById(R.id.yelp_get_direction_to_place).performClick();
        assertEquals("google.navigation:q=37.788,-122.4075", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.bottom_go_to_deal_snippet).performClick();   // the first deal
        assertEquals("https://deals.example/dealsnap/5-1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    // A place without deals, or an intent without a place, opens with no deal button.
    @Test
    public void placeWithoutDealsOpens() throws Exception {
        // A minimal place built from JSON, with only a name and an empty deals_info array.
        AlertData.Data.Places bare = new Gson().fromJson("{\"place_info\":{\"name\":\"Sushi Wave\"},\"deals_info\":[]}", AlertData.Data.Places.class);
        DealDetailsActivity activity = Robolectric.buildActivity(DealDetailsActivity.class,
                new Intent(ctx, DealDetailsActivity.class).putExtra("LOAD_DEAL_DETAIL", bare)).setup().get();
        assertEquals("Sushi Wave", text(activity.getWindow().getDecorView(), R.id.place_name));
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_go_to_deal_snippet).getVisibility());
        // Here the intent has no LOAD_DEAL_DETAIL extra at all, and the screen must still open and
        // hide the deal button.
        activity = Robolectric.buildActivity(DealDetailsActivity.class, new Intent(ctx, DealDetailsActivity.class)).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_go_to_deal_snippet).getVisibility());
    }
}
