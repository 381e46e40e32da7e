/*
 * Exercises the savings center section, drawer position 2, against a local AppServer. Each test
 * builds the bank, debt goal and weekly goal state it needs through direct API calls, stores fresh
 * login details where needed, and opens a new home screen. It then compares the screen with the
 * server's own savings_center or summary figures. Without a weekly goal the section waits on a
 * transactions summary that is retried and can fail. The last test checks the Monday-to-Sunday
 * week helpers in AppUtils on which these figures rest.
 */
package com.qualeza.ui.fragments;

import static com.qualeza.ui.activities.HomeActivityTest.choose;
import static com.qualeza.ui.activities.HomeActivityTest.home;
import static com.qualeza.ui.activities.HomeActivityTest.section;
import static com.qualeza.ui.activities.HomeActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualeza.TestSupport;
import com.qualeza.android.client.R;
import com.qualeza.model.UserDetails;
import com.qualeza.model.UserResponseModel;
import com.qualeza.ui.activities.HomeActivity;
import com.qualeza.util.AppUtils;
import com.qualeza.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.DecimalFormat;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;
import stubserver.AppServer;

/** Savings center (issue 12): savings so far and ahead, the debt-free dates, the goal and data states. */
@RunWith(RobolectricTestRunner.class)
public class SavingsCenterFragmentTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(ctx);
        TestSupport.signUp(ctx, "save@example.com");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A chase user whose weekly goal of maxDollar began three weeks ago. */
    private int goalSinceThreeWeeks(int maxDollar) throws Exception {
        // Logging in after the goal is set makes the stored user details include it, so its id can
        // be read below.
        TestSupport.linkBankAndSetGoal(ctx, maxDollar);
        TestSupport.logIn(ctx);
        int goalId = UserDetails.getUserDetails(ctx).getData().getWeeklyGoals().get(0).getId();
        // Moves the start back to the Monday three weeks before this one, so the past weeks have
        // savings figures; the id is returned for the savings_center requests.
        TestSupport.api(ctx, "PUT", "weekly_goals/" + goalId,
                "{\"start_date\":\"" + LocalDate.now().with(DayOfWeek.MONDAY).minusWeeks(3) + "\"}");
        return goalId;
    }

    // Job 2: baseline against current weekly spend, the debt-free dates without and with the plan (bars on one
    // month scale), and six columns of cumulative savings: the weeks so far (this week marked), then projections.
    @Test
    public void showsSavingsDebtFreeDatesAndChart() throws Exception {
        int goalId = goalSinceThreeWeeks(20);
        View view = choose(home(null), 2).getView();
        // data_view turns visible only once the savings response has been shown.
        TestSupport.waitFor("the savings", () -> view.findViewById(R.id.data_view).getVisibility() == View.VISIBLE);
        JsonObject s = JsonParser.parseString(TestSupport.api(ctx, "GET", "weekly_goals/" + goalId + "/savings_center", null))
                .getAsJsonObject().getAsJsonObject("data");
        DecimalFormat df = new DecimalFormat("#0.00");
        // Shown as "$ " with a space and two decimals, e.g. 80 becomes "$ 80.00".
        assertEquals("$ " + df.format(s.get("baseline_spend_per_week").getAsDouble()), text(view, R.id.before_value));
        assertEquals("$ " + df.format(s.get("current_spend_per_week").getAsDouble()), text(view, R.id.after_value));

        LocalDate without = LocalDate.parse(s.get("debt_free_date_without_mw").getAsString());
        LocalDate with = LocalDate.parse(s.get("debt_free_date_with_mw").getAsString());
        DateTimeFormatter label = DateTimeFormatter.ofPattern("MMM dd, yyyy");
        assertEquals(label.format(without), text(view, R.id.paying_minimum_bar_label));
        assertEquals(label.format(with), text(view, R.id.qualeza_savings_bar_label));
        // Counts whole months between year-months, ignoring the day: a date anywhere in the fifth
        // calendar month from now counts as 5.
        long monthsWithout = ChronoUnit.MONTHS.between(YearMonth.now(), YearMonth.from(without));
        long monthsWith = ChronoUnit.MONTHS.between(YearMonth.now(), YearMonth.from(with));
        assertTrue(monthsWith < monthsWithout);
        SeekBar minimum = view.findViewById(R.id.paying_minimum_bar), plan = view.findViewById(R.id.qualeza_savings_bar);
        // Progress is polled because the bars are filled after the data shows. Both share the
        // without-plan count as maximum, so the plan bar appears shorter on one scale.
        TestSupport.waitFor("the bars", () -> minimum.getProgress() == monthsWithout && plan.getProgress() == monthsWith);
        assertEquals(monthsWithout, minimum.getMax());
        assertEquals(monthsWithout, plan.getMax());

        ColumnChartData chart = ((ColumnChartView) view.findViewById(R.id.cumulative_savings_chart)).getColumnChartData();
        assertEquals(Color.parseColor("#4a4a4a"), chart.getValueLabelTextColor());
        List<Column> columns = chart.getColumns();
        JsonArray weeks = s.getAsJsonArray("cumulative_savings_by_week");
        // The three-week backdating gives four weeks of figures: three finished weeks and the
        // current one.
        assertEquals(4, weeks.size());
        assertEquals(6, columns.size());
        double last = Math.max(0, weeks.get(3).getAsJsonObject().get("cumulative_saving").getAsDouble());
        for (int i = 0; i < 6; i++) {
            SubcolumnValue value = columns.get(i).getValues().get(0);
            // Columns 0-3 are the actual weeks. Columns 4 and 5 add one and two weeks of projected
            // saving to the last actual total, e.g. 30 and 10 give 40 and 50. Every value is
            // clamped at zero.
            double expected = i < 4 ? Math.max(0, weeks.get(i).getAsJsonObject().get("cumulative_saving").getAsDouble())
                    : Math.max(0, last + (i - 3) * s.get("projected_saving_per_week").getAsDouble());
            assertEquals(expected, value.getValue(), 0.01);
            // The first three columns take one colour; the current week at index 3 and both
            // projections take the other.
            assertEquals(Color.parseColor(i < 3 ? "#00A2E1" : "#FFAB40"), value.getColor());
        }
    }

    // Job 2: a goal above the usual spend asks to reset it (edit the goal, or skip home); too little eating-out
    // spending says so and offers another account.
    @Test
    public void resetGoalDialogAndTooLittleSpending() throws Exception {
        // A weekly goal of 1000 sits above the user's usual spend, which brings up the reset
        // dialog.
        goalSinceThreeWeeks(1000);
        HomeActivity first = home(null);
        choose(first, 2);
        // A ProgressDialog is itself an AlertDialog and may be the latest one while data loads, so
        // the wait skips it.
        TestSupport.waitFor("the reset dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(text(reset.getWindow().getDecorView(), android.R.id.message).contains("reset your weekly goal"));
        // The positive button starts the edit-debt-goal action.
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.qualeza.action.EDIT_DEBT_GOAL", shadowOf(first).getNextStartedActivity().getAction());

        HomeActivity second = home(null);
        choose(second, 2);
        // The latest alert dialog still points at the first one, so the wait needs a different
        // instance from this screen.
        TestSupport.waitFor("the dialog again", () -> ShadowAlertDialog.getLatestAlertDialog() != reset
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button skips to home, replacing the section with the home feed.
        assertTrue(section(second) instanceof MWHomeFragment);

        TestSupport.signUp(ctx, "frugal@example.com");
        TestSupport.logIn(ctx);
        // This user gets a bank, a debt goal and a weekly goal of 2. The stored login details
        // below let the section read them.
        TestSupport.api(ctx, "POST", "site_credentials", "{\"site_id\":\"usbank\",\"username\":\"frugal\",\"password\":\"demo1234\"}");
        TestSupport.api(ctx, "POST", "user_goals", "{\"current_balance\":5000,\"label\":\"MY GOAL\",\"interest_rate\":18}");
        TestSupport.api(ctx, "POST", "weekly_goals", "{\"max_dollar\":2}");
        String details = TestSupport.api(ctx, "POST", "login", "{\"username\":\"frugal@example.com\",\"password\":\"secret123\"}");
        Preferences.setUserDetails(ctx, new Gson().fromJson(details, UserResponseModel.class));
        View view = choose(home(null), 2).getView();
        // The screen shows the low-spending note and offers to add another account.
        TestSupport.waitFor("the low-spending note", () -> text(view, R.id.msg).equals(ctx.getString(R.string.low_spending_bank_msg)));
        assertEquals(ctx.getString(R.string.add_another_account), text(view, R.id.add_bank));
        assertEquals(View.VISIBLE, view.findViewById(R.id.add_bank).getVisibility());
    }

    // Job 2 without a weekly goal: leaving while the pending summary waits to be asked again ends the wait; a
    // summary that keeps failing is asked twice more, then its error shows and the progress ends.
    @Test
    public void leavingOrAFailingSummaryEndsTheWait() throws Exception {
        TestSupport.logIn(ctx);
        // A bank and a debt goal but no weekly goal, so the section relies on the transactions
        // summary.
        TestSupport.api(ctx, "POST", "site_credentials", "{\"site_id\":\"chase\",\"username\":\"demo\",\"password\":\"demo1234\"}");
        TestSupport.api(ctx, "POST", "user_goals", "{\"current_balance\":5000,\"label\":\"MY GOAL\",\"interest_rate\":18}");
        String details = TestSupport.api(ctx, "POST", "login", "{\"username\":\"save@example.com\",\"password\":\"secret123\"}");
        Preferences.setUserDetails(ctx, new Gson().fromJson(details, UserResponseModel.class));
        HomeActivity activity = home(null);
        choose(activity, 2);
        // Waits up to 4 seconds for the summary retry to be queued on the main looper.
        TestSupport.waitForQueued("the retry of the pending summary", Duration.ofSeconds(4));
        choose(activity, 0);
        // Leaves for home and runs 6 seconds of main-looper time past the queued retry. The step
        // passes if that time runs out without an exception.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        // The server answers requests listed in failing with a 500, whose status text the screen
        // then shows.
        server.failing.add("GET transactions/summary");
        View view = choose(activity, 2).getView();
        TestSupport.waitFor("the error", () -> text(view, R.id.msg).equals("500 - Internal Server Error"));
        // Once the retries have failed, the last shown dialog, the progress, must be closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // The week rules the centres rest on: weeks run Monday to Sunday, so a Sunday belongs to the Monday before.
    @Test
    public void weeksRunMondayToSunday() {
        // A Monday, a Wednesday and the Sunday of one week that spans a year boundary, each at
        // 15:30 local time. Each must map to that same Monday and Sunday.
        LocalDate wednesday = LocalDate.of(2025, 12, 31), sunday = LocalDate.of(2026, 1, 4), monday = LocalDate.of(2025, 12, 29);
        for (LocalDate day : new LocalDate[]{monday, wednesday, sunday}) {
            Date date = Date.from(day.atTime(15, 30).atZone(ZoneId.systemDefault()).toInstant());
            assertEquals(date(monday), AppUtils.getDateWithWeekResetToMonday(date));
            assertEquals(date(sunday), AppUtils.getDateWithWeekResetToSunday(date));
        }
    }

    /**
     * Start of the given day in the default zone, the form both AppUtils helpers are checked
     * against.
     */
    private static Date date(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
