package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualeza.TestSupport;
import com.qualeza.android.client.R;
import com.qualeza.ui.fragments.WeeklyPlanFragment;
import com.qualeza.util.AppUtils;
import com.qualeza.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.GregorianCalendar;

import stubserver.AppServer;

/** Jobs 12 and 13: the debt goal and the weekly plan, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GoalSettingActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(ctx);
        TestSupport.signUp(ctx, "goal@example.com");
        TestSupport.logIn(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the screen and waits for the saved debt goal (GET user_goals). */
    private GoalSettingActivity start(Intent intent) throws Exception {
        GoalSettingActivity activity = Robolectric.buildActivity(GoalSettingActivity.class, intent).setup().get();
        TestSupport.waitFor("user goals", () -> !busy());
        return activity;
    }

    /** A progress dialog of the app is showing (a request is on its way). */
    private static boolean busy() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    private static Fragment shown(GoalSettingActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.onboarding_fragment);
    }

    /** Enters the balance, submits, and waits for the weekly plan's data (summary and weekly goals). */
    private static void submitDebt(GoalSettingActivity activity, String debt) throws Exception {
        ((TextView) activity.findViewById(R.id.onboarding_debt_goal)).setText(debt);
        activity.findViewById(R.id.onbaording_debt_goal_submit).performClick();
        TestSupport.waitFor("weekly plan", () -> shown(activity) instanceof WeeklyPlanFragment);
        TestSupport.waitFor("average spend", () -> !busy());
    }

    private JsonObject goals() throws Exception {
        return JsonParser.parseString(TestSupport.api(ctx, "GET", "user_goals", null)).getAsJsonObject().getAsJsonObject("data");
    }

    private double averageWeeklySpend() throws Exception {
        String body = TestSupport.api(ctx, "GET", "transactions/summary", null);
        return Double.parseDouble(JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data")
                .getAsJsonObject("overall_stats").get("average_weekly_spend").getAsString());
    }

    // Job 12, onboarding: no skip or Up; an empty balance is refused; a new goal is POSTed, then the weekly plan.
    @Test
    public void onboardingDebtGoalIsPostedThenWeeklyPlan() throws Exception {
        GoalSettingActivity activity = start(new Intent(ctx, GoalSettingActivity.class));
        assertEquals(View.GONE, activity.findViewById(R.id.onbaording_debt_goal_skip).getVisibility());
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        activity.findViewById(R.id.onbaording_debt_goal_submit).performClick();
        assertEquals("enter a goal amount", ShadowToast.getTextOfLatestToast());

        submitDebt(activity, "3000");
        JsonArray userGoals = goals().getAsJsonArray("user_goals");
        assertEquals(1, userGoals.size());
        assertEquals(3000, userGoals.get(0).getAsJsonObject().get("current_balance").getAsInt());
        assertEquals(1, Preferences.hasDebtGoal(ctx));
    }

    // Jobs 12 and 13 when editing: both saved goals are shown and PUT, then home; skip also goes home.
    @Test
    public void editingUpdatesBothGoalsThenHome() throws Exception {
        TestSupport.linkBankAndSetGoal(ctx, 50);
        double average = averageWeeklySpend();
        Intent edit = new Intent("com.qualeza.action.EDIT_DEBT_GOAL");
        assertEquals(GoalSettingActivity.class.getName(), ctx.getPackageManager().resolveActivity(edit, 0).activityInfo.name);
        edit.setClass(ctx, GoalSettingActivity.class);

        GoalSettingActivity activity = start(edit);
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("5000", ((TextView) activity.findViewById(R.id.onboarding_debt_goal)).getText().toString());
        submitDebt(activity, "4000");

        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        assertEquals((int) (average - 50), seekBar.getProgress());   // the saved weekly goal's cut
        seekBar.setProgress(5);
        activity.findViewById(R.id.weekly_plan_submit).performClick();
        TestSupport.waitFor("home", activity::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Debt Payoff goal saved.", ShadowToast.getTextOfLatestToast());

        JsonObject data = goals();
        assertEquals(1, data.getAsJsonArray("user_goals").size());
        assertEquals(4000, data.getAsJsonArray("user_goals").get(0).getAsJsonObject().get("current_balance").getAsInt());
        assertEquals(1, data.getAsJsonArray("weekly_goals").size());
        assertEquals(average - 5, data.getAsJsonArray("weekly_goals").get(0).getAsJsonObject().get("max_dollar").getAsDouble(), 0.001);

        Preferences.setGoalSettingComplete(ctx, false);
        activity = start(edit);
        activity.findViewById(R.id.onbaording_debt_goal_skip).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Preferences.isGoalSettingComplete(ctx));
    }

    // Job 13, onboarding: the summary is asked again while the import is pending; the cut sets the weekly limit and
    // the payoff month; the new goal is POSTed from this Monday; then the deal categories.
    @Test
    public void weeklyPlanWaitsForImportThenPostsGoal() throws Exception {
        TestSupport.api(ctx, "POST", "site_credentials", "{\"site_id\":\"chase\",\"username\":\"demo\",\"password\":\"demo1234\"}");
        GoalSettingActivity activity = start(new Intent(ctx, GoalSettingActivity.class));
        submitDebt(activity, "3000");   // the first summary answers transaction_pull_pending; the retry follows 5 s later

        double average = averageWeeklySpend();
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.weekly_goal_layout).getVisibility());
        assertEquals(Math.min((int) (average - 1), 20), seekBar.getMax());
        assertEquals(seekBar.getMax() / 2, seekBar.getProgress());

        // the payoff month follows the cut, taken as 4 x the weekly cut a month on top of the minimum payment
        WeeklyPlanFragment plan = (WeeklyPlanFragment) shown(activity);
        TextView payoffView = activity.findViewById(R.id.payoff_date);
        SimpleDateFormat month = new SimpleDateFormat("MMM yyyy");
        for (int cut : new int[] {seekBar.getProgress(), 15}) {
            seekBar.setProgress(cut);
            String payoff = month.format(plan.debtFreeDate(3000, 0.18f, cut * 4, new Date(), 0.04f, 15f, "DAILY"));
            TestSupport.waitFor("payoff month " + payoff, () -> payoffView.getText().toString().equals(payoff));
        }
        assertEquals("$" + new DecimalFormat("#.00").format(average - 15) + " / Week",
                ((TextView) activity.findViewById(R.id.weekly_amount)).getText().toString());

        activity.findViewById(R.id.weekly_plan_submit).performClick();
        TestSupport.waitFor("categories", activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryPreferencesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ONBOARDING_DATA", next.getStringExtra("WHICH_CATEGORY_DATA_TO_USE"));
        assertTrue(Preferences.isGoalSettingComplete(ctx));
        JsonObject goal = goals().getAsJsonArray("weekly_goals").get(0).getAsJsonObject();
        assertEquals(average - 15, goal.get("max_dollar").getAsDouble(), 0.001);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(AppUtils.getDateWithWeekResetToMonday(new Date())),
                goal.get("start_date").getAsString());
    }

    // Job 13, no plan possible: without a bank a dialog goes on to the categories; with low spending the
    // "add another account" button opens ADD_BANK.
    @Test
    public void weeklyPlanWithoutBankOrWithLowSpending() throws Exception {
        GoalSettingActivity activity = start(new Intent(ctx, GoalSettingActivity.class));
        submitDebt(activity, "3000");
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(dialog.getMessage().toString().startsWith("You have not added any bank account"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CategoryPreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        TestSupport.api(ctx, "POST", "site_credentials", "{\"site_id\":\"usbank\",\"username\":\"frugal\",\"password\":\"demo1234\"}");
        TestSupport.api(ctx, "GET", "transactions/summary", null);   // past the pending import
        Preferences.setGoalSettingComplete(ctx, false);
        activity = start(new Intent(ctx, GoalSettingActivity.class));
        submitDebt(activity, "3000");   // the saved balance, unchanged
        assertEquals(View.VISIBLE, activity.findViewById(R.id.low_spending_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.weekly_goal_layout).getVisibility());
        activity.findViewById(R.id.add_bank).performClick();
        assertEquals("com.qualeza.action.ADD_BANK", shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(Preferences.isGoalSettingComplete(ctx));
        assertTrue(activity.isFinishing());
    }

    // Job 13: leaving the weekly plan while the pending summary waits to be asked again ends the wait; when the
    // summary and then the weekly goals fail, the wait ends with the bar at its middle.
    @Test
    public void weeklyPlanWaitEndsOnBackAndOnErrors() throws Exception {
        TestSupport.api(ctx, "POST", "site_credentials", "{\"site_id\":\"chase\",\"username\":\"demo\",\"password\":\"demo1234\"}");
        TestSupport.api(ctx, "POST", "user_goals", "{\"current_balance\":3000,\"label\":\"MY GOAL\",\"interest_rate\":18}");
        GoalSettingActivity activity = start(new Intent(ctx, GoalSettingActivity.class));
        activity.findViewById(R.id.onbaording_debt_goal_submit).performClick();   // the saved balance, unchanged
        TestSupport.waitForQueued("the retry of the pending summary", Duration.ofSeconds(4));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        TestSupport.waitFor("user goals", () -> !busy());

        Preferences.setSession(ctx, "expired");
        submitDebt(activity, "3000");
        assertEquals(10, ((SeekBar) activity.findViewById(R.id.seek_bar)).getProgress());
    }

    // Job 13, payoff rule: monthly payments at 18 % APR compounded daily, each the larger of 1 % of the balance
    // plus interest and $15, plus the extra; the estimate is the month of the last payment.
    @Test
    public void payoffEstimateFollowsMinimumPaymentRule() {
        WeeklyPlanFragment plan = new WeeklyPlanFragment();
        Date start = new GregorianCalendar(2024, 0, 15).getTime();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // $15 floor: 100.79 owed on Feb 1, then $15 a month until the rest is paid on Sep 1
        assertEquals("2024-09-01", day.format(plan.debtFreeDate(100, 0.18f, 0, start, 0.04f, 15f, "DAILY")));
        // $40 extra a month: 55 on Feb 1, the remaining 46.50 on Mar 1
        assertEquals("2024-03-01", day.format(plan.debtFreeDate(100, 0.18f, 40, start, 0.04f, 15f, "DAILY")));
        // 1 % + interest above the floor (17.92 on Feb 1 for 1000): paid off, though $15 alone would not cover the interest
        assertEquals("2033-07-01", day.format(plan.debtFreeDate(1000, 0.18f, 0, start, 0.04f, 15f, "DAILY")));
        assertEquals(day.format(new Date()), day.format(plan.debtFreeDate(0, 0.18f, 0, start, 0.04f, 15f, "DAILY")));
    }
}
