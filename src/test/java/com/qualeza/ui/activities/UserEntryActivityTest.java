package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.qualeza.TestSupport;
import com.qualeza.android.client.R;
import com.qualeza.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import stubserver.AppServer;

/** Jobs 3, 4, 5, 7, 8: sign-up, Facebook, log-in, forgot password and GCM registration at user entry. */
@RunWith(RobolectricTestRunner.class)
public class UserEntryActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        AccessToken.setCurrentAccessToken(null);
        server = TestSupport.startServer(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The launcher, as the user meets it: "get started" on a fresh install, the login screen with an e-mail stored. */
    private Activity launch() throws Exception {
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        return Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
    }

    /** "get started" opens the log-in screen, whose "new user" link switches to sign-up. */
    private UserEntryActivity signUpScreen() throws Exception {
        Activity welcome = launch();
        welcome.findViewById(R.id.get_started).performClick();
        UserEntryActivity a = Robolectric.buildActivity(UserEntryActivity.class, shadowOf(welcome).getNextStartedActivity())
                .setup().get();
        a.findViewById(R.id.onboarding_login_new_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String error(Activity a) {
        return ((TextView) a.findViewById(R.id.onboarding_error_message)).getText().toString();
    }

    private static Intent waitForNext(Activity a) throws Exception {
        final Intent[] next = new Intent[1];
        TestSupport.waitFor("next screen", () -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    private void submitSignUp(UserEntryActivity a, String email, String password, String confirm) {
        type(a, R.id.onboarding_signup_username, email);
        type(a, R.id.onboarding_signup_password, password);
        type(a, R.id.onboarding_signup_password_confirm, confirm);
        a.findViewById(R.id.onboarding_singup_button).performClick();
    }

    // Job 3: sign up by e-mail stores the account and goes on to the onboarding's next screen.
    @Test
    public void signUpByEmail() throws Exception {
        UserEntryActivity a = signUpScreen();
        a.findViewById(R.id.create_new_account).performClick();
        submitSignUp(a, "ann@example.com", "secret123", "secret123");

        Intent next = waitForNext(a);
        assertEquals(CategoryPreferencesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("brands_cats", next.getStringExtra("BW_ONBOARDING"));
        assertTrue(a.isFinishing());
        assertEquals("ann@example.com", Preferences.getEmail(ctx));
        assertNotNull(Preferences.getUserDetails(ctx).getData().getProfileId());
        assertTrue(TestSupport.api(ctx, "GET", "profile_id", null).contains("Success"));   // the stored token is the account's
        assertFalse(Preferences.hasUserLoggedOut(ctx));
        assertFalse(Preferences.isUsingFb(ctx));
        assertFalse(Preferences.isBankStuffComplete(ctx));
        // getNewsFeed(ctx, true): the feed is fetched, stored and broadcast.
        TestSupport.waitFor("news feed", () -> !Preferences.getNewsFeedResponse(ctx).isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "real_news_feed_downloaded".equals(i.getAction())));
    }

    // Job 3: an empty field, a malformed e-mail, a short or unconfirmed password and a taken e-mail show the code's message.
    @Test
    public void signUpShowsTheCodesMessages() throws Exception {
        TestSupport.api(ctx, "POST", "users", "{\"username\":\"taken@example.com\",\"password\":\"secret123\"}");
        UserEntryActivity a = signUpScreen();
        a.findViewById(R.id.create_new_account).performClick();

        submitSignUp(a, "", "", "");
        assertEquals("Username must be a valid Email address.", error(a));
        submitSignUp(a, "ann.example.com", "secret123", "secret123");
        assertEquals("Username must be a valid Email address.", error(a));
        submitSignUp(a, "ann@example.com", "short", "short");
        assertEquals("Password must be 8 characters or more.", error(a));
        submitSignUp(a, "ann@example.com", "secret123", "secret124");
        assertEquals("Passwords must match", error(a));

        submitSignUp(a, "taken@example.com", "secret123", "secret123");
        TestSupport.waitFor("server's answer", () -> error(a).equals(ctx.getString(R.string.username_exists)));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("", Preferences.getEmail(ctx));
    }

    // Job 4: Facebook sign-up creates the account; after log-out from the drawer, Facebook log-in finds the same
    // account and its goal and goes home.
    @Test
    public void facebookSignUpThenReturningUserGoesHome() throws Exception {
        UserEntryActivity a = signUpScreen();
        TestSupport.waitFor("registration id", () -> Preferences.hasRegId(ctx));
        a.findViewById(R.id.fb_login_layout).performClick();
        Intent next = waitForNext(a);
        assertEquals(CategoryPreferencesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Preferences.isUsingFb(ctx));
        String token = Preferences.getUserToken(ctx);
        assertNotNull(token);
        TestSupport.api(ctx, "POST", "weekly_goals", "{\"max_dollar\":20}");
        // POST users carried the push id the app then marks as sent
        assertEquals(Preferences.getGcmRegId(ctx), server.saved(token).getAsJsonObject("device").get("device_id").getAsString());

        HomeActivity home = HomeActivityTest.home(null);
        HomeActivityTest.choose(home, 3);   // Logout
        TestSupport.waitFor("log-out", home::isFinishing);
        assertNull(AccessToken.getCurrentAccessToken());
        a = Robolectric.buildActivity(UserEntryActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        a.findViewById(R.id.onboarding_login_new_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.fb_login_layout).performClick();
        next = waitForNext(a);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(token, Preferences.getUserToken(ctx));
        assertEquals(1, Preferences.getUserDetails(ctx).getData().getWeeklyGoals().size());
        assertTrue(Preferences.isUsingFb(ctx));
    }

    // Job 5: log in by e-mail from the launcher (e-mail stored); a wrong password shows the code's message, the right one goes home.
    @Test
    public void logInByEmail() throws Exception {
        TestSupport.signUp(ctx, "bob@example.com");
        TestSupport.linkBankAndSetGoal(ctx, 40);   // below the usual spend, so the savings centre answers success
        Preferences.logout(ctx);
        Preferences.setUserToken(ctx, null);

        Activity welcome = launch();
        UserEntryActivity a = Robolectric.buildActivity(UserEntryActivity.class, shadowOf(welcome).getNextStartedActivity())
                .setup().get();
        // The layouts' links switch between log-in and sign-up.
        a.findViewById(R.id.onboarding_login_new_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> links = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(links, ctx.getString(R.string.signup_already_member), View.FIND_VIEWS_WITH_TEXT);
        links.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        type(a, R.id.onboarding_login_username, "bob@example.com");
        type(a, R.id.onboarding_login_password, "wrong-pass");
        a.findViewById(R.id.onboarding_login_button).performClick();
        TestSupport.waitFor("server's answer", () -> error(a).equals(ctx.getString(R.string.invalid_password_msg)));
        assertTrue(Preferences.hasUserLoggedOut(ctx));

        type(a, R.id.onboarding_login_password, "secret123");
        a.findViewById(R.id.onboarding_login_button).performClick();
        Intent next = waitForNext(a);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Preferences.hasUserLoggedOut(ctx));
        assertFalse(Preferences.isUsingFb(ctx));
        assertEquals(1, Preferences.getUserDetails(ctx).getData().getWeeklyGoals().size());
        assertTrue(TestSupport.api(ctx, "GET", "profile_id", null).contains("Success"));
        // getNewsFeed(ctx, false): after the feed, the centres of the first weekly goal are fetched too.
        TestSupport.waitFor("savings centre", () -> !Preferences.getSavingCenterResponse(ctx).isEmpty()
                && !Preferences.getSpendingCenterResponse(ctx).isEmpty());
    }

    // Job 7: "forgot password" asks for CONTACT_MW, which the manifest gives to ReportBugActivity.
    @Test
    public void forgotPasswordOpensContactScreen() throws Exception {
        UserEntryActivity a = Robolectric.buildActivity(UserEntryActivity.class,
                new Intent(ctx, UserEntryActivity.class).putExtra("GO_TO_LOGIN", true)).setup().get();
        a.findViewById(R.id.onboarding_login_forgot_password).performClick();
        Intent contact = shadowOf(a).getNextStartedActivity();
        assertEquals("com.qualeza.action.CONTACT_MW", contact.getAction());
        ResolveInfo info = ctx.getPackageManager().resolveActivity(contact, 0);
        assertEquals(ReportBugActivity.class.getName(), info.activityInfo.name);
        Activity report = Robolectric.buildActivity(ReportBugActivity.class, contact).setup().get();
        assertFalse(report.isFinishing());
    }

    // Job 8: user entry registers with GCM when no id is stored for the installed version, and keeps a current one.
    @Test
    public void registersGcmIdPerVersion() throws Exception {
        int version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        Intent intent = new Intent(ctx, UserEntryActivity.class);
        Robolectric.buildActivity(UserEntryActivity.class, intent).setup();
        TestSupport.waitFor("registration id", () -> Preferences.hasRegId(ctx));
        String regId = Preferences.getGcmRegId(ctx);
        assertEquals(version, Preferences.getAppVersion(ctx));

        // Stored under another version: registers again.
        Preferences.setGcmRegId(ctx, "old-id");
        Preferences.setAppVersion(ctx, version + 1);
        Robolectric.buildActivity(UserEntryActivity.class, intent).setup();
        TestSupport.waitFor("new registration", () -> regId.equals(Preferences.getGcmRegId(ctx)));
        assertEquals(version, Preferences.getAppVersion(ctx));

        // Current: kept.
        Preferences.setGcmRegId(ctx, "current-id");
        Robolectric.buildActivity(UserEntryActivity.class, intent).setup();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("current-id", Preferences.getGcmRegId(ctx));
    }
}
