/*
 * Runs LinkedBanksActivity against a local stub server. setUp starts the server, signs a user up,
 * links two banks through the API and logs in, so the screen loads real server responses. The test
 * waits on the adapter count because the list fills asynchronously. It then disables one bank
 * through its dialog and confirms the change both on screen and in the server's stored
 * credentials. Finally it answers the add-bank request with RESULT_OK and waits for the list to
 * reload; tearDown stops the server after each test.
 */
package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeza.TestSupport;
import com.qualeza.android.client.R;
import com.qualeza.model.Bank;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class LinkedBanksActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(ctx);
        TestSupport.signUp(ctx, "ann@example.com");
        // Both banks are linked before the activity is built, so its very first load already
        // returns two entries.
        link("chase");
        link("amex");
        TestSupport.logIn(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void link(String site) throws Exception {
        // The JSON body is built by concatenation, so a site id containing a quote character would
        // produce invalid JSON.
        TestSupport.api(ctx, "POST", "site_credentials", "{\"site_id\":\"" + site + "\",\"username\":\"demo\",\"password\":\"demo1234\"}");
    }

    /**
     * Builds each row through the adapter with a null convertView and reads its name field, so the
     * list needs no layout pass.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.onboarding_select_bank_list_item_name)).getText().toString());
        }
        return names;
    }

    /** Job 1: lists the active banks, disables a tapped bank on the server and reloads; reloads after "add bank" succeeds. */
    @Test
    public void listsDisablesAndAddsBanks() throws Exception {
        Activity activity = Robolectric.buildActivity(LinkedBanksActivity.class, new Intent(ctx, LinkedBanksActivity.class)).setup().get();
        ListView banks = activity.findViewById(R.id.banks);
        // The adapter stays null until the first server response arrives; waitFor polls until both
        // the adapter and the expected count are present.
        TestSupport.waitFor("two linked banks", () -> banks.getAdapter() != null && banks.getAdapter().getCount() == 2);
        List<String> names = names(banks);
        assertTrue(names.toString(), names.contains(Bank.CHASE.getName()) && names.contains(Bank.AMEX.getName()));

        int chase = names.indexOf(Bank.CHASE.getName());
        // The click passes a null view and uses the row index as both position and id.
        banks.performItemClick(null, chase, chase);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disable " + Bank.CHASE.getName(), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A count of one shows that the list was reloaded from the server after the disable
        // request.
        TestSupport.waitFor("chase gone", () -> banks.getAdapter().getCount() == 1);
        assertEquals(List.of(Bank.AMEX.getName()), names(banks));
        assertEquals(ctx.getString(R.string.bank_disabled_sucessfully), ShadowToast.getTextOfLatestToast());
        // The server keeps the disabled credential and marks it active "false" as a string, so the
        // check matches that exact fragment.
        assertTrue(TestSupport.api(ctx, "GET", "site_credentials", null).contains("\"site_id\":\"chase\",\"active\":\"false\""));

        activity.findViewById(R.id.add_bank).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.qualeza.action.ADD_BANK", started.intent.getAction());
        // ADD_BANK is an implicit action; resolving it through the package manager checks that the
        // manifest maps it to BankStuffActivity.
        assertEquals(BankStuffActivity.class.getName(), ctx.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name);
        // the bank flow links chase again and answers RESULT_OK
        link("chase");
        // Delivering RESULT_OK for the started intent triggers a reload, which brings the count
        // back to two.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        TestSupport.waitFor("reloaded list", () -> banks.getAdapter().getCount() == 2);
    }
}
