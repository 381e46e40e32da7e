/*
 * Tests the list view of deals that the map's switch-view menu opens. The map is opened and
 * allowed to finish streaming, then the list activity is built from the intent the map started.
 * The test checks a row's text and the intents each of its controls starts, including that the
 * directions URL ignores a locale with decimal commas. It then rebinds the row to places without
 * images, sends a new intent carrying a different origin, and closes the list. After the list is
 * destroyed, the test checks that it has stopped receiving location updates.
 */
package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qualeza.TestSupport;
import com.qualeza.android.client.R;
import com.qualeza.model.AlertData;
import com.qualeza.ui.fragments.DealsMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Locale;

import stubserver.AppServer;

/** Job 3: the map's switch-view menu lists the deals with distance, address, go to deal and directions. */
@RunWith(RobolectricTestRunner.class)
public class DealListActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(ctx);
        TestSupport.signUp(ctx, "list@example.com");
        // The device location is set before any screen opens, so both the map and the list measure
        // from this point.
        DealsOnMapActivityTest.setDeviceLocation(ctx, 37.7793, -122.4190);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void switchViewListsDealsWithDistanceAndActions() throws Exception {
        DealsOnMapActivity mapActivity = DealsOnMapActivityTest.openMap(new Intent(ctx, DealsOnMapActivity.class));
        DealsMapFragment map = DealsOnMapActivityTest.mapOf(mapActivity);
        DealsOnMapActivityTest.waitForMarkers(map, "Luigi's Trattoria", "Polished Nail Bar", "Sushi Wave");
        // Selecting the menu item starts DealListActivity; the test builds that activity from the
        // started intent itself.
        mapActivity.onOptionsItemSelected(new RoboMenuItem(R.id.action_switch_view));
        Intent listIntent = shadowOf(mapActivity).getNextStartedActivity();
        assertEquals(DealListActivity.class.getName(), listIntent.getComponent().getClassName());

        ActivityController<DealListActivity> controller = Robolectric.buildActivity(DealListActivity.class, listIntent).setup();
        DealListActivity list = controller.get();
        ListView listView = list.findViewById(R.id.list);
        assertEquals(3, listView.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row; position 2 holds the third
        // place streamed.
        View row = listView.getAdapter().getView(2, null, listView);   // streamed nearest first: Sushi Wave last
        assertEquals("Sushi Wave", ((TextView) row.findViewById(R.id.place_name)).getText().toString());
        assertEquals("Omakase for two", ((TextView) row.findViewById(R.id.deal_text)).getText().toString());
        String address = ((TextView) row.findViewById(R.id.address_distance)).getText().toString();
        // Only the format is pinned: the distance in miles with two decimals, a dash, then the
        // street.
        assertTrue(address, address.matches("0\\.\\d\\d mi - 500 Post St"));

        row.findViewById(R.id.go_to_deal).performClick();
        assertEquals(Uri.parse("https://deals.example/dealsnap/5-1"), shadowOf(list).getNextStartedActivity().getData());
        // The default locale is German only for this click, so any coordinate formatted with a
        // comma would appear in the URL asserted below; it is reset to US at once.
        Locale.setDefault(Locale.GERMANY);   // a decimal comma must not reach the route's coordinates
        row.findViewById(R.id.directions).performClick();
        Locale.setDefault(Locale.US);
        Intent directions = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // saddr is the device location with six decimals; daddr holds the place's coordinates as
        // the server sent them.
        assertEquals("http://maps.google.com/maps?saddr=37.779300,-122.419000&daddr=37.788,-122.4075",
                directions.getDataString());
        // Tapping the row itself opens the detail screen with the place as LOAD_DEAL_DETAIL.
        row.performClick();
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(DealDetailsActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Sushi Wave", ((AlertData.Data.Places) detail.getSerializableExtra("LOAD_DEAL_DETAIL")).getPlace_info().getName());

        // The row rebound to a place whose deal has no image, without reviews or with an empty review image: no image.
        ImageView image = row.findViewById(R.id.restaurant_image);
        // Waiting for the image first means the null checks below show that rebinding clears it,
        // not that it never loaded.
        TestSupport.waitFor("Sushi Wave's image", () -> image.getDrawable() != null);
        // Entries are swapped in the array taken from the intent's extra; the getView calls below
        // see them only because the adapter binds from that same array.
        AlertData.Data.Places[] places = ((AlertData) listIntent.getSerializableExtra("ALERT_DATA")).getData().getPlaces();
        // Gson accepts the single quotes here. The first place has no yelp_info, the second has an
        // empty image_url, and neither deal has an image.
        AlertData.Data.Places[] bare = new Gson().fromJson("[{'place_info':{'name':'Cafe','street':'1 Main St'},'deals_info':[{'name':'Tea'}]},"
                + "{'place_info':{'name':'Deli','street':'2 Main St','yelp_info':{'image_url':''}},'deals_info':[{'name':'Tea'}]}]", AlertData.Data.Places[].class);
        places[0] = bare[0];
        places[1] = bare[1];
        // Passing row as the convertView rebinds the same view, so image is the view being
        // checked.
        listView.getAdapter().getView(0, row, listView);
        assertEquals(null, image.getDrawable());
        listView.getAdapter().getView(1, row, listView);
        assertEquals(null, image.getDrawable());

        // A new intent from the map, from Sushi Wave: the distances are from there.
        controller.newIntent(new Intent(listIntent).putExtra("LATITUDE", 37.788).putExtra("LONGITUDE", -122.4075));
        row = listView.getAdapter().getView(2, null, listView);
        assertEquals("0.00 mi - 500 Post St", ((TextView) row.findViewById(R.id.address_distance)).getText().toString());

        // Back to the map: the list only closes, since it came from there, and stops its location updates.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_switch_view));
        assertTrue(list.isFinishing());
        // Closing back to the map starts no new activity.
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        controller.destroy();
        // After destroy the list must no longer be registered with the LocationManager.
        assertFalse(shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().contains(list));
    }
}
