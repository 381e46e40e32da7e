/*
 * Robolectric tests for the transactions screen that compare what the list shows with what the
 * server's transactions API returns. Before each test a server is started and an account is signed
 * up, given a linked bank and a goal of 20, and logged in. shown() opens the screen through the
 * drawer and reads each rendered row into text. expected() builds the same text from the API's
 * JSON, so the two lists can be compared whole. The test then sets a category for one opening,
 * forces an empty result, and replaces the session to check that the error message takes the
 * list's place.
 */
package com.qualeza.ui.fragments;

import static com.qualeza.ui.activities.HomeActivityTest.choose;
import static com.qualeza.ui.activities.HomeActivityTest.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualeza.TestSupport;
import com.qualeza.android.client.R;
import com.qualeza.ui.activities.HomeActivity;
import com.qualeza.util.AppUtils;
import com.qualeza.util.Preferences;
import com.qualeza.view.PinnedSectionListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import stubserver.AppServer;

/** Transactions (issue 12): the list under pinned date headers, a one-shot category filter, errors. */
@RunWith(RobolectricTestRunner.class)
public class TransactionFragmentTest {

    /**
     * The application context is used for the server, the account steps, the preferences and the
     * resources.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(ctx);
        TestSupport.signUp(ctx, "txn@example.com");
        TestSupport.linkBankAndSetGoal(ctx, 20);
        TestSupport.logIn(ctx);
    }

    @After
    public void tearDown() {
        // Runs after every test, failed or not, so a server does not outlive its test.
        server.stop();
    }

    /** The rows the transactions row of the drawer shows: headers as they read, transactions as "title amount [green]". */
    private List<String> shown(HomeActivity activity) throws Exception {
        // choose is called on every read, so each call to shown opens the transactions screen
        // again; the one-shot category check below depends on this.
        ListView list = choose(activity, 3).getView().findViewById(R.id.transacitons);
        // The adapter appears only once the data has loaded, so this polls until it is set rather
        // than reading an empty list.
        TestSupport.waitFor("the transactions", () -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        // Row type 1 is the header type the loop below tests for, so it must be the pinned one.
        assertTrue(((PinnedSectionListView.PinnedSectionListAdapter) adapter).isItemViewTypePinned(1));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // With a null convertView, a fresh row is built for each position, not a recycled one.
            View row = adapter.getView(i, null, list);
            TextView amount = row.findViewById(R.id.amount);
            String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
            // A header keeps only its title. A transaction becomes "title amount", with " green"
            // added when the amount's text colour equals R.color.green, as in "Refund $12.00
            // green".
            rows.add(adapter.getItemViewType(i) == 1 ? title : title + " " + amount.getText()
                    + (amount.getCurrentTextColor() == ctx.getResources().getColor(R.color.green) ? " green" : ""));
        }
        return rows;
    }

    /** What the server's list should read as, a header before each new date. */
    private List<String> expected(String query) throws Exception {
        List<String> rows = new ArrayList<>();
        // Gives at least one integer digit and exactly two decimals: 4.5 becomes "4.50" and 0.25
        // stays "0.25".
        DecimalFormat df = new DecimalFormat("#0.00");
        // Starts as null so the first transaction always gets a header.
        String lastDay = null;
        // The query is appended to the path, as in
        // "transactions?high_level_category_id=restaurant". The rows are read from
        // data.transactions in the order the server returns them.
        for (JsonElement e : JsonParser.parseString(TestSupport.api(ctx, "GET", "transactions" + query, null)).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonArray("transactions")) {
            JsonObject t = e.getAsJsonObject();
            String day = t.get("transaction_date").getAsString();
            // A header is added only when the date changes from the previous row, so a date that
            // comes back later in the list gets a second header.
            if (!day.equals(lastDay)) {
                // Turns the ISO date into the full weekday, the short month, a two-digit day and
                // the year, using the default locale.
                rows.add(DateTimeFormatter.ofPattern("EEEE MMM dd, yyyy").format(LocalDate.parse(day)));
                lastDay = day;
            }
            double amount = t.get("amount").getAsDouble();
            // Only amounts above zero get "$" and " green". Zero and negative amounts get "-$"
            // with the value negated, so -4.5 gives "-$4.50" and 0 gives "-$0.00".
            rows.add(t.get("description").getAsString() + " " + (amount > 0 ? "$" + df.format(amount) + " green" : "-$" + df.format(-amount)));
        }
        return rows;
    }

    // Job 3: GET transactions listed under pinned date headers, signed and coloured amounts; a category narrows one
    // opening only; none to show says so, and an error shows the code's message in place of the list.
    @Test
    public void listsTransactionsByDateAndShowsErrors() throws Exception {
        HomeActivity activity = home(null);
        List<String> all = shown(activity);
        assertEquals(expected(""), all);
        // Makes sure at least one positive amount exists, so the colour check is not passing on an
        // empty case.
        assertTrue(all.stream().anyMatch(row -> row.endsWith(" green")));

        AppUtils.setCategory("restaurant");
        List<String> restaurants = shown(activity);
        assertEquals(expected("?high_level_category_id=restaurant"), restaurants);
        // Strictly fewer rows shows that the filter removed something, rather than matching the
        // full list by chance.
        assertTrue(restaurants.size() < all.size());
        // The next opening, with no new category set, must show the full list again.
        assertEquals(all, shown(activity));

        AppUtils.setCategory("travel");   // none in that category
        TextView none = choose(activity, 3).getView().findViewById(R.id.empty);
        // The empty view appears only after the load finishes, so this waits for it before reading
        // its text.
        TestSupport.waitFor("no transactions", () -> none.getVisibility() == View.VISIBLE);
        assertEquals(ctx.getString(R.string.no_transactions), none.getText().toString());

        // Replacing the stored session makes the next load fail. The empty view then shows the
        // error text and the list is set to GONE.
        Preferences.setSession(ctx, "expired");
        View view = choose(activity, 3).getView();
        TextView empty = view.findViewById(R.id.empty);
        TestSupport.waitFor("the error", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals("Error in loading transactions. Session Expired - Please logout and login again", empty.getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.transacitons).getVisibility());
    }
}
