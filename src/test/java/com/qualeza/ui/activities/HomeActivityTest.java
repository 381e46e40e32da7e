package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.qualeza.TestSupport;
import com.qualeza.model.UserDetails;
import com.qualeza.util.AppUtils;
import com.qualeza.android.client.R;
import com.qualeza.ui.fragments.MWHomeFragment;
import com.qualeza.ui.fragments.SavingsCenterFragment;
import com.qualeza.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.AppServer;

/** Home (issue 11): the drawer and its sections, settings, log-out and the old-app prompt. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(ctx);
        TestSupport.signUp(ctx, "home@example.com");
        TestSupport.logIn(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts HomeActivity from its intent (action may be null). */
    public static HomeActivity home(String action) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With a weekly goal and no cached feed, home fetches its header (spending, then savings): wait for it,
        // as a user would, before another section replaces home.
        boolean fetchesHeader = action == null && TextUtils.isEmpty(Preferences.getNewsFeedResponse(app))
                && AppUtils.isNotEmpty(UserDetails.getUserDetails(app).getData().getWeeklyGoals());
        Intent intent = new Intent(app, HomeActivity.class).setAction(action);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (fetchesHeader) {
            TestSupport.waitFor("home header", () -> activity.findViewById(R.id.header) != null
                    && activity.findViewById(R.id.header).getVisibility() == View.VISIBLE);
        }
        return activity;
    }

    public static ListView drawer(HomeActivity activity) {
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
    }

    /** Chooses a drawer row as a tap does and returns the section then shown. */
    public static Fragment choose(HomeActivity activity, int row) {
        drawer(activity).performItemClick(null, row, 0);
        return section(activity);
    }

    public static Fragment section(HomeActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private List<String> rows(HomeActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer(activity).getCount(); i++) {
            rows.add(String.valueOf(drawer(activity).getItemAtPosition(i)));
        }
        return rows;
    }

    // Job 1: the rows follow the goals, the first row shows on creation, a row shows its section (the row of the
    // section shown keeps it), Back returns home and marks its row.
    @Test
    public void drawerShowsSectionsAndBackReturnsHome() throws Exception {
        HomeActivity activity = home(null);
        assertEquals(List.of("Home", "Transactions", "Settings", "Logout"), rows(activity));
        assertTrue(section(activity) instanceof MWHomeFragment);
        assertNull(ShadowDialog.getLatestDialog());   // no old app installed

        TestSupport.linkBankAndSetGoal(ctx, 20);
        activity = home(null);
        assertEquals(List.of("Home", "Spending Center", "Savings Center", "Transactions", "Settings", "Logout"), rows(activity));
        assertEquals(0, drawer(activity).getCheckedItemPosition());
        choose(activity, 0);
        assertEquals(activity.findViewById(R.id.container), activity.getHomeFragment().getView().getParent());
        assertTrue(choose(activity, 2) instanceof SavingsCenterFragment);
        assertEquals(2, drawer(activity).getCheckedItemPosition());
        activity.onBackPressed();
        assertTrue(section(activity) instanceof MWHomeFragment);
        assertEquals(0, drawer(activity).getCheckedItemPosition());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Job 4: settings lists the screens nothing else opens, each row opening its screen; no developer row in a release build.
    @Test
    public void settingsRowsOpenTheirScreens() throws Exception {
        HomeActivity activity = home(null);
        ListView list = choose(activity, 2).getView().findViewById(R.id.settings_list);
        Class<?>[] screens = {LinkedBanksActivity.class, ChangepasswordActivity.class, AlertPreferencesActivity.class,
                CategoryPreferencesActivity.class, GoalSettingActivity.class, HowItWorksActivity.class,
                ReportBugActivity.class, CreateEventActivity.class, WebviewActivity.class};
        assertEquals(screens.length, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(null, i, 0);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), ctx.getPackageManager().resolveActivity(started, 0).activityInfo.name);
        }
    }

    // Job 5: log out ends the server session, clears the user (and the Facebook login) and opens user entry;
    // a failed call says why and returns home.
    @Test
    public void logoutOpensUserEntry() throws Exception {
        Preferences.setIsUsingFb(ctx, true);
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token"));
        HomeActivity activity = home(null);
        choose(activity, 3);
        TestSupport.waitFor("log-out", activity::isFinishing);
        assertEquals(UserEntryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Preferences.hasUserLoggedOut(ctx));
        assertNull(AccessToken.getCurrentAccessToken());

        HomeActivity second = home(null);
        server.stop();
        choose(second, 3);
        TestSupport.waitFor("failure toast", () -> ShadowToast.getLatestToast() != null);
        assertTrue(section(second) instanceof MWHomeFragment);
        assertFalse(second.isFinishing());
    }

    // Job 6: with the old app installed, a dialog offers to uninstall it; cancelling it leaves.
    @Test
    public void offersToUninstallTheOldApp() throws Exception {
        PackageInfo old = new PackageInfo();
        old.packageName = "com.qualeza.android";
        old.applicationInfo = new ApplicationInfo();
        old.applicationInfo.packageName = old.packageName;
        shadowOf(ctx.getPackageManager()).installPackage(old);

        HomeActivity activity = home(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.uninstall).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, started.getAction());
        assertEquals("package:com.qualeza.android", started.getDataString());
        assertFalse(dialog.isShowing());

        HomeActivity second = home(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
    }
}
