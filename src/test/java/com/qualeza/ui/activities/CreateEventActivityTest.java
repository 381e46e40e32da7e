/*
 * Drives the three-step event-creation wizard end to end against a stub server: event type, then
 * services, then date. setUp signs up a user and stores the server's seed data in Preferences,
 * which the wizard reads for its choices. The next helper moves between steps, and each step is
 * first tried with nothing chosen to check its validation toast. Finally the test reads back what
 * the server saved for the user's token.
 */
package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.qualeza.TestSupport;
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
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import stubserver.AppServer;

/** Create an event: event type, services, a future date -> upcoming_event; nothing chosen can't continue. */
@RunWith(RobolectricTestRunner.class)
public class CreateEventActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(ctx);
        TestSupport.signUp(ctx, "event@example.com");
        // Seed data stored as AppUpgradeService stores it.
        SeedData seed = new Gson().fromJson(TestSupport.api(ctx, "GET", "seed_data", null), SeedData.class);
        // Parsing into SeedData and serializing again keeps only the fields the model maps, which
        // matches the form the app stores.
        Preferences.setSeedData(ctx, new Gson().toJson(seed, SeedData.class));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void next(CreateEventActivity activity) {
        // Pending fragment transactions are flushed before the click so that the continue button
        // belongs to the current step. They are flushed again afterwards so that the next step's
        // views can be found by id.
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.findViewById(R.id.pref_continue).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    @Test
    public void createsEventForChosenTypeServicesAndDate() throws Exception {
        Intent intent = new Intent("com.qualeza.action.CREATE_EVENT");
        String cls = ctx.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // Asserting the resolved class also checks the manifest's binding of the create-event
        // action.
        assertEquals(CreateEventActivity.class.getName(), cls);
        CreateEventActivity activity = Robolectric.buildActivity(CreateEventActivity.class, intent).setup().get();

        next(activity);   // no event type yet
        assertEquals("Please select an event type", ShadowToast.getTextOfLatestToast());
        GridView types = activity.findViewById(R.id.grid);
        // The four event types come from the seed data stored in setUp.
        assertEquals(4, types.getAdapter().getCount());
        // performItemClick takes (view, position, id); a null view is enough for the grid's
        // listener, and position 1 is the second type.
        types.performItemClick(null, 1, 1);   // Party
        assertTrue(types.isItemChecked(1));   // shown as chosen
        next(activity);

        TextView title = activity.findViewById(R.id.title);
        assertEquals("What beauty services do you need for your party?", title.getText().toString());
        next(activity);   // no service yet
        assertEquals("Please select at least one service.", ShadowToast.getTextOfLatestToast());
        // The services step shows a new fragment that reuses R.id.grid, so the grid is looked up
        // again rather than reusing the type grid.
        GridView services = activity.findViewById(R.id.grid);
        services.performItemClick(null, 1, 1);   // Nails
        services.performItemClick(null, 2, 2);   // Makeup
        next(activity);

        DatePicker date = activity.findViewById(R.id.event_date);
        Calendar day = Calendar.getInstance();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Today is rejected, so the chosen date must be strictly after the current day.
        next(activity);   // today is not in the future
        assertEquals("Please select a future event date.", ShadowToast.getTextOfLatestToast());
        day.add(Calendar.DAY_OF_MONTH, 10);
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        next(activity);

        View done = activity.findViewById(R.id.event_creation_done_layout);
        TestSupport.waitFor("event saved", () -> done.getVisibility() == View.VISIBLE);
        assertEquals("All Set!", activity.getSupportActionBar().getTitle().toString());
        assertTrue(((TextView) activity.findViewById(R.id.sub_text)).getText().toString().endsWith("fabulous on your party."));
        // server.saved returns the stored data for a user token; the first upcoming_event entry is
        // the one just created.
        JsonObject event = server.saved(Preferences.getUserToken(ctx)).getAsJsonArray("upcoming_event").get(0).getAsJsonObject();
        assertEquals("party", event.get("type").getAsString());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), event.get("date").getAsString());
        // Two services were picked but three ids are expected, so one service maps to more than
        // one category id; Nails' id comes first, in the order the services were chosen.
        assertEquals("[\"nail-salons\",\"makeup\",\"cosmetics\"]", event.get("category_ids").toString());

        activity.findViewById(R.id.exit).performClick();
        // The exit button on the done layout finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
