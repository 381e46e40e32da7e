/*
 * Launches whichever activity the manifest names as launcher, under Robolectric, and checks where
 * it routes. A fresh install stays on the welcome screen, whose learn-more button opens the
 * landing screen. Progress flags stored in Preferences between launches send each new launch on to
 * the first step not yet marked done.
 */
package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qualeza.android.client.R;
import com.qualeza.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: the launcher routes a new install to the welcome screen and a known user to the first unfinished step. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Resolves the launcher from the package manager instead of naming a class, so the test
     * follows whatever the manifest declares. asSubclass fails at once if that component is not an
     * Activity.
     */
    private Activity launch() throws Exception {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
    }

    @Test
    public void freshInstallShowsWelcomeScreen() throws Exception {
        Activity activity = launch();
        assertEquals(WelcomeActivity.class, activity.getClass());
        assertNotNull(activity.findViewById(R.id.get_started));
        activity.findViewById(R.id.learn_more).performClick();
        assertEquals(LandingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resumesAtFirstUnfinishedStep() throws Exception {
        // An email alone marks a signed-up user with no step done, so the launcher forwards to
        // user entry. Each flag set below moves the expected destination one step further, ending
        // at home.
        Preferences.setEmail(ctx, "ann@example.com");
        Activity activity = launch();
        assertEquals(UserEntryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Preferences.setBankStuffComplete(ctx, true);
        activity = launch();
        assertEquals(GoalSettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        Preferences.setGoalSettingComplete(ctx, true);
        activity = launch();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
