/*
 * Reaches the landing tour the way a user does, from the welcome screen's learn-more control, and
 * checks its pager, its dot indicator and where its final buttons lead. tourFromWelcome captures
 * the intent the welcome activity started and builds LandingActivity from it, so the tour receives
 * the same extras a real launch would give it. The second test seeds Preferences before building
 * the activity, to show that stored account state redirects the user during setup, before any tour
 * page is used.
 */
package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.qualeza.android.client.R;
import com.qualeza.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 2: the product tour from the welcome screen's "learn more". */
@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Tour name that both the sign-up and the log-in intents must carry in their TOUR_NAME extra.
     */
    private static final String TOUR = "07072015-card-focused-onboarding";

    private LandingActivity tourFromWelcome() {
        // The package manager's launch intent is used so that WelcomeActivity gets the same intent
        // the launcher would deliver.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        welcome.findViewById(R.id.learn_more).performClick();
        // The intent the welcome screen fired on the click becomes the tour's launching intent.
        return Robolectric.buildActivity(LandingActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
    }

    /**
     * Reads the fill colour of the i-th dot. This assumes every child of the indicator has a
     * GradientDrawable background; any other drawable throws ClassCastException.
     */
    private static int dotColor(View indicator, int i) {
        return ((GradientDrawable) ((android.view.ViewGroup) indicator).getChildAt(i).getBackground()).getColor().getDefaultColor();
    }

    // Job 2: five card-focused pages with one dot each; the last page's buttons open sign-up and log-in.
    @Test
    public void tourPagesLeadToSignUpAndLogIn() {
        LandingActivity tour = tourFromWelcome();
        ViewPager pager = (ViewPager) tour.findViewById(R.id.tutorial_pager);
        View indicator = tour.findViewById(R.id.page_indicator);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals(5, ((android.view.ViewGroup) indicator).getChildCount());

        tour.findViewById(R.id.continue_tutorial).performClick();
        // Runs the pager's posted page change before the index and the dot colours are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertNotEquals(dotColor(indicator, 0), dotColor(indicator, 1));   // the active dot moved to page 2
        // Dots 0 and 2 are both inactive, so they share a colour; the test compares colours
        // relative to each other and never hard-codes them.
        assertEquals(dotColor(indicator, 0), dotColor(indicator, 2));

        // Jumps straight to the fifth and last page with no animation; the tour hides the
        // indicator there.
        pager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, indicator.getVisibility());

        tour.findViewById(R.id.not_a_member).performClick();
        ShadowActivity.IntentForResult signUp = shadowOf(tour).getNextStartedActivityForResult();
        assertEquals(UserEntryActivity.class.getName(), signUp.intent.getComponent().getClassName());
        // Request code 100 is the one whose RESULT_OK later closes the tour.
        assertEquals(100, signUp.requestCode);
        assertTrue(signUp.intent.getBooleanExtra("GO_TO_SIGNUP", false));
        assertEquals(TOUR, signUp.intent.getStringExtra("TOUR_NAME"));

        tour.findViewById(R.id.already_a_member).performClick();
        Intent logIn = shadowOf(tour).getNextStartedActivity();
        assertTrue(logIn.getBooleanExtra("GO_TO_LOGIN", false));
        assertEquals(TOUR, logIn.getStringExtra("TOUR_NAME"));

        // A finished sign-up or log-in (RESULT_OK for request 100) closes the tour.
        shadowOf(tour).receiveResult(logIn, Activity.RESULT_OK, null);
        assertTrue(tour.isFinishing());
    }

    // Job 2: a user who has not logged out goes home, a logged-out user with a stored e-mail goes to log-in.
    @Test
    public void knownUserSkipsTheTour() {
        Preferences.setEmail(ctx, "ann@example.com");
        // A stored e-mail makes the activity redirect and finish during setup, so no tour page is
        // shown.
        LandingActivity tour = Robolectric.buildActivity(LandingActivity.class, new Intent(ctx, LandingActivity.class)).setup().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tour.isFinishing());

        // Logging out leaves a stored e-mail behind, so the next launch must choose log-in instead
        // of home.
        Preferences.logout(ctx);
        // A fresh activity is built, since the first one has already finished.
        tour = Robolectric.buildActivity(LandingActivity.class, new Intent(ctx, LandingActivity.class)).setup().get();
        Intent logIn = shadowOf(tour).getNextStartedActivity();
        assertEquals(UserEntryActivity.class.getName(), logIn.getComponent().getClassName());
        assertTrue(logIn.getBooleanExtra("GO_TO_LOGIN", false));
        assertTrue(tour.isFinishing());
    }
}
