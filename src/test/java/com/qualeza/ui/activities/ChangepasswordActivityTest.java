/*
 * Robolectric tests for the change-password screen, each run against a fresh stub server that is
 * started in setUp and stopped in tearDown. setUp signs up and logs in a user whose password the
 * tests take to be "secret123", then opens whichever activity the manifest binds to the
 * change-password action. submit fills the three fields and clicks the button, and login asks the
 * server whether a password is currently accepted. The tests therefore check both the toasts the
 * screen shows and the server's state after the change.
 */
package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.qualeza.TestSupport;
import com.qualeza.android.client.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ChangepasswordActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(ctx);
        TestSupport.signUp(ctx, "ann@example.com");
        TestSupport.logIn(ctx);
        Intent intent = new Intent("com.qualeza.action.VIEW_CHANGE_PASSWORD");
        // The screen class is resolved from the implicit action rather than named, so the manifest
        // binding is exercised as well; if nothing resolves, resolveActivity returns null and
        // setUp fails with a NullPointerException.
        String screen = ctx.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        activity = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void submit(String current, String next, String confirm) {
        ((EditText) activity.findViewById(R.id.current_password)).setText(current);
        ((EditText) activity.findViewById(R.id.new_password)).setText(next);
        ((EditText) activity.findViewById(R.id.confirm_password)).setText(confirm);
        ArrayList<View> buttons = new ArrayList<>();
        // findViewsWithText matches on the label, so more than one view can match. The last match
        // in traversal order is clicked, and an empty result throws IndexOutOfBoundsException.
        activity.getWindow().getDecorView().findViewsWithText(buttons, activity.getString(R.string.change_password_button), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(buttons.size() - 1).performClick();
    }

    private static String login(String password) throws Exception {
        // The JSON body is built by concatenation, so the password must not contain quotes or
        // backslashes. The server's raw response text is returned for the callers to search.
        return TestSupport.api(RuntimeEnvironment.getApplication(), "POST", "login",
                "{\"username\":\"ann@example.com\",\"password\":\"" + password + "\"}");
    }

    /** Job 2: the new password is sent with PUT change_password; the server takes it and the screen closes. */
    @Test
    public void changesPassword() throws Exception {
        submit("secret123", " newsecret9 ", "newsecret9");
        // The request finishes asynchronously, so this polls until the screen is finishing before
        // the toast is read.
        TestSupport.waitFor("screen closed", activity::isFinishing);
        assertEquals("password changed successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(login("newsecret9").contains("\"status_code\":\"success\""));
    }

    /** Job 2, checks: each empty or unequal field stops before the server; a wrong current password shows the server's message. */
    @Test
    public void fieldChecksAndWrongCurrentPassword() throws Exception {
        // A current password of a single space must count as empty.
        submit(" ", "newsecret9", "newsecret9");
        assertEquals("Please enter a valid current password", ShadowToast.getTextOfLatestToast());
        submit("secret123", "", "newsecret9");
        assertEquals("Please enter a valid new password", ShadowToast.getTextOfLatestToast());
        submit("secret123", "newsecret9", "");
        assertEquals("Please enter same password", ShadowToast.getTextOfLatestToast());
        submit("secret123", "newsecret9", "newsecret8");
        assertEquals("Please enter same password", ShadowToast.getTextOfLatestToast());

        submit("wrongpass1", "newsecret9", "newsecret9");
        // The four validation toasts above come first, so a fifth toast marks the server's reply;
        // waiting on the count keeps the previous toast from being taken as the answer.
        TestSupport.waitFor("server's answer", () -> ShadowToast.shownToastCount() == 5);
        assertEquals("The current password is not correct", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The old password still logs in, which shows that the rejected change left the account as
        // it was.
        assertTrue(login("secret123").contains("\"status_code\":\"success\""));
    }
}
