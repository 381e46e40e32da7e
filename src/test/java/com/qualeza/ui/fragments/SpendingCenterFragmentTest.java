/*
 * Checks the spending center section, drawer position 1, against a local AppServer. Tests log in a
 * user with the bank and goal state they need and open home, either through an intent action or by
 * choosing the section. They then compare the shown week, amounts and messages with the server's
 * current responses. Without a weekly goal the section asks first for a bank, then for a goal, and
 * waits on a transactions summary that is retried and can fail.
 */
package com.qualeza.ui.fragments;

import static com.qualeza.ui.activities.HomeActivityTest.choose;
import static com.qualeza.ui.activities.HomeActivityTest.drawer;
import static com.qualeza.ui.activities.HomeActivityTest.home;
import static com.qualeza.ui.activities.HomeActivityTest.section;
import static com.qualeza.ui.activities.HomeActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualeza.TestSupport;
import com.qualeza.android.client.R;
import com.qualeza.model.UserDetails;
import com.qualeza.model.UserResponseModel;
import com.qualeza.ui.activities.HomeActivity;
import com.qualeza.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import stubserver.AppServer;

/** Spending center (issue 12): this week against the goal, and what it says without a weekly goal. */
@RunWith(RobolectricTestRunner.class)
public class SpendingCenterFragmentTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(ctx);
        TestSupport.signUp(ctx, "spend@example.com");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void refreshDetails() throws Exception {
        // A new login returns details that include banks and goals created since. Storing them
        // makes the next home screen read that state.
        String body = TestSupport.api(ctx, "POST", "login", "{\"username\":\"spend@example.com\",\"password\":\"secret123\"}");
        Preferences.setUserDetails(ctx, new Gson().fromJson(body, UserResponseModel.class));
    }

    // Job 1: the spending-centre action opens it directly (its row marked): the week of this Monday, this week's
    // spend against the goal, visits and average; "see transactions" lists this week's.
    @Test
    public void actionOpensThisWeekAgainstTheGoal() throws Exception {
        TestSupport.linkBankAndSetGoal(ctx, 20);
        TestSupport.logIn(ctx);
        // The overspend action opens this section directly, checks its drawer row and shows a
        // toast whose text view reads "Oops".
        HomeActivity activity = home("com.qualeza.action.MW_SPENDING_CENTER_OVERSPEND");
        View view = section(activity).getView();
        assertTrue(section(activity) instanceof SpendingCenterFragment);
        assertEquals(1, drawer(activity).getCheckedItemPosition());
        assertEquals("Oops", text(ShadowToast.getLatestToast().getView(), R.id.text1));
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        // The label uses this week's Monday at start of day in MMM dd, yyyy form.
        assertEquals("Week of " + new SimpleDateFormat("MMM dd, yyyy").format(
                Date.from(monday.atStartOfDay(ZoneId.systemDefault()).toInstant())), text(view, R.id.week_name));

        TestSupport.waitFor("this week's figures", () -> view.findViewById(R.id.data_view).getVisibility() == View.VISIBLE);
        int goalId = UserDetails.getUserDetails(ctx).getData().getWeeklyGoals().get(0).getId();
        JsonObject week = JsonParser.parseString(TestSupport.api(ctx, "GET", "weekly_goals/" + goalId
                + "/goal_performance_current_week", null)).getAsJsonObject().getAsJsonObject("data");
        JsonObject stats = week.getAsJsonObject("spending_data").getAsJsonArray("weekly_stats").get(0).getAsJsonObject();
        DecimalFormat df = new DecimalFormat("#0.00");
        // For example, a 20 goal with 26.40 spent gives -6.40: "$6.40" with the overspent label.
        // 15 spent gives "$5.00" with the what's-left label.
        double left = week.get("weekly_goal_max_dollar").getAsDouble() - stats.get("total_spend").getAsDouble();
        assertEquals("$" + df.format(Math.abs(left)), text(view, R.id.sc_value_msg));
        assertEquals(ctx.getString(left < 0 ? R.string.overspent : R.string.whats_left), text(view, R.id.sc_label_msg));
        assertEquals(stats.get("transaction_count").getAsString(), text(view, R.id.res_visits));
        // The average shows two decimals with no dollar sign.
        assertEquals(df.format(stats.get("average_transaction_amount").getAsDouble()), text(view, R.id.avg_txns));

        view.findViewById(R.id.see_txn).performClick();
        // See-transactions replaces the section's view, so the list is looked up again through the
        // section.
        ListView list = section(activity).getView().findViewById(R.id.transacitons);
        TestSupport.waitFor("this week's transactions", () -> list.getAdapter() != null);
        // The expected list runs from this Monday to the Sunday six days on.
        String thisWeek = TestSupport.api(ctx, "GET", "transactions?start_date=" + monday + "&end_date=" + monday.plusDays(6), null);
        int rows = 0;
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter mixes row kinds; only view type 0 counts as a transaction, so other
            // types stay out of the count.
            rows += adapter.getItemViewType(i) == 0 ? 1 : 0;
        }
        assertEquals(JsonParser.parseString(thisWeek).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("transactions").size(), rows);
    }

    // Job 1: without a weekly goal: no bank asks to add one; with a bank, the average from the summary (once the
    // import is done) asks to set a goal.
    @Test
    public void withoutWeeklyGoalAsksForBankThenGoal() throws Exception {
        TestSupport.logIn(ctx);
        // A debt goal but no bank, so the section asks for a bank.
        TestSupport.api(ctx, "POST", "user_goals", "{\"current_balance\":5000,\"label\":\"MY GOAL\",\"interest_rate\":18}");
        refreshDetails();
        HomeActivity activity = home(null);
        View view = choose(activity, 1).getView();
        TestSupport.waitFor("no bank", () -> text(view, R.id.msg).equals(ctx.getString(R.string.no_active_bank_msg)));
        assertEquals(ctx.getString(R.string.add_bank_account), text(view, R.id.add_bank));
        // The add-bank button starts the ADD_BANK action.
        view.findViewById(R.id.add_bank).performClick();
        assertEquals("com.qualeza.action.ADD_BANK", shadowOf(activity).getNextStartedActivity().getAction());

        TestSupport.api(ctx, "POST", "site_credentials", "{\"site_id\":\"chase\",\"username\":\"demo\",\"password\":\"demo1234\"}");
        // With a bank linked and details stored, a new home screen asks for a weekly goal. Its
        // proceed button starts the edit-debt-goal action.
        refreshDetails();
        HomeActivity next = home(null);
        View goalView = choose(next, 1).getView();
        TestSupport.waitFor("the goal prompt", () -> text(goalView, R.id.msg).equals(ctx.getString(R.string.no_weekly_goal_msg)));
        goalView.findViewById(R.id.proceed).performClick();
        assertEquals("com.qualeza.action.EDIT_DEBT_GOAL", shadowOf(next).getNextStartedActivity().getAction());
    }

    // Job 1 without a weekly goal: leaving while the pending summary waits to be asked again ends the wait; a
    // summary that keeps failing is asked twice more, then its error shows and the progress ends.
    @Test
    public void leavingOrAFailingSummaryEndsTheWait() throws Exception {
        TestSupport.logIn(ctx);
        TestSupport.api(ctx, "POST", "user_goals", "{\"current_balance\":5000,\"label\":\"MY GOAL\",\"interest_rate\":18}");
        // A debt goal and a bank but no weekly goal, so the section relies on the transactions
        // summary.
        TestSupport.api(ctx, "POST", "site_credentials", "{\"site_id\":\"chase\",\"username\":\"demo\",\"password\":\"demo1234\"}");
        refreshDetails();
        HomeActivity activity = home(null);
        choose(activity, 1);
        // Waits up to 4 seconds for the summary retry to be queued, then leaves for home. It runs
        // 6 seconds of main-looper time, which must pass without an exception.
        TestSupport.waitForQueued("the retry of the pending summary", Duration.ofSeconds(4));
        choose(activity, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // Every summary request now answers 500. The error text must show and the progress dialog
        // must be closed after the retries.
        server.failing.add("GET transactions/summary");
        View view = choose(activity, 1).getView();
        TestSupport.waitFor("the error", () -> text(view, R.id.msg).equals("500 - Internal Server Error"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
