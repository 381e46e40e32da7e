/*
 * Sends bug reports through the contact screen to an in-process GreenMail SMTP server. setUp
 * starts the server on a free port with authentication off, points the app's SMTP host and port
 * preferences at it and stores the user's e-mail. It then builds whichever activity the manifest
 * maps to the CONTACT_MW action. report fills the details field and presses the report button; the
 * tests then check the toast, whether the screen finished and what the server received.
 */
package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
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
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;

import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class ReportBugActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private GreenMail mail;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets GreenMail pick a free port, which is read back below through
        // getSmtp().getPort().
        mail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        mail.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
        // commit writes synchronously, so the host and port are stored before the activity is
        // built and reads them.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("PREF_smtp_host", "127.0.0.1")
                .putString("PREF_smtp_port", String.valueOf(mail.getSmtp().getPort())).commit();
        // This e-mail is the one expected in the subject line of each message.
        Preferences.setEmail(ctx, "ann@example.com");
        Intent intent = new Intent("com.qualeza.action.CONTACT_MW");
        String screen = ctx.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        activity = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), intent).setup().get();
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    private void report(String text) {
        ((EditText) activity.findViewById(R.id.bug_details)).setText(text);
        ArrayList<View> buttons = new ArrayList<>();
        // The button is found by its label, and the last match is clicked, so if several views
        // contain that text, the one latest in the hierarchy is chosen.
        activity.getWindow().getDecorView().findViewsWithText(buttons, activity.getString(R.string.report_bug_button), View.FIND_VIEWS_WITH_TEXT);
        buttons.get(buttons.size() - 1).performClick();
    }

    /** Job 5: the report goes by SMTP to the three addresses, with the user's e-mail in the subject; the screen closes. */
    @Test
    public void mailsBugReport() throws Exception {
        report("Map pins vanish after zooming out");
        // Sending runs off the main thread, so the test polls for the success toast instead of
        // checking right after the click.
        TestSupport.waitFor("mail sent", () -> "Bug report submitted.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.isFinishing());
        MimeMessage[] received = mail.getReceivedMessages();
        // GreenMail keeps one copy per recipient, so three messages mean three addresses received
        // the report.
        assertEquals(3, received.length);
        assertEquals(activity.getString(R.string.bug_qualeza_android) + " - From : ann@example.com", received[0].getSubject());
        assertEquals("sender@mail.example", received[0].getFrom()[0].toString());
        // The body is trimmed because a mail body may end with a line break.
        assertEquals("Map pins vanish after zooming out", GreenMailUtil.getBody(received[0]).trim());
    }

    /** Job 5, errors: an empty report, a mail server that can't be reached, no connection: each its message, nothing sent. */
    @Test
    public void emptyReportUnreachableServerAndOffline() throws Exception {
        // A report of only spaces is treated as empty.
        report("   ");
        assertEquals("Please enter some details about the bug", ShadowToast.getTextOfLatestToast());

        int closedPort;
        // Opening and closing a socket on port 0 yields a port that nothing listens on, so the
        // SMTP connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("PREF_smtp_port", String.valueOf(closedPort)).commit();
        report("Crash on start");
        TestSupport.waitFor("failure", () -> "Unable to send bug report. Please try again".equals(ShadowToast.getTextOfLatestToast()));
        // On a send failure the screen stays open, so the user can retry.
        assertFalse(activity.isFinishing());

        // A null active network makes the app's connectivity check fail before any mail is
        // attempted.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        report("Crash on start");
        assertEquals(ctx.getString(R.string.no_internet_connection_msg), ShadowToast.getTextOfLatestToast());
        // Neither error path delivered anything, since the closed port never reached GreenMail.
        assertEquals(0, mail.getReceivedMessages().length);
    }
}
