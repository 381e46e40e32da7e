/*
 * Runs the bank-linking and deal-provider screens of BankStuffActivity against a local AppServer.
 * setUp starts the server, signs up and logs in, and stores the server's seed data in Preferences
 * in the form the screens read; tearDown stops the server. The helpers find the fragment in the
 * onboarding container after flushing pending transactions and wait for a given fragment class
 * there. They also read or set TextView text by id and pick a bank from the list by its item text.
 * The tests walk the intro, bank list, credentials, security questions and providers. They also
 * cover skipping, a bank step already done, and the ADD_BANK entry from settings.
 */
package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qualeza.TestSupport;
import com.qualeza.android.client.R;
import com.qualeza.model.SeedData;
import com.qualeza.model.UserDetails;
import com.qualeza.ui.fragments.BankCredentialsFragment;
import com.qualeza.ui.fragments.BankIntroFragment;
import com.qualeza.ui.fragments.BankMfaFragment;
import com.qualeza.ui.fragments.SelectBankFragment;
import com.qualeza.ui.fragments.SelectDealProviderFragment;
import com.qualeza.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppServer;

/** Jobs 10 and 11: linking a bank (onboarding and ADD_BANK) and choosing deal providers, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BankStuffActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(ctx);
        TestSupport.signUp(ctx, "bank@example.com");
        TestSupport.logIn(ctx);
        // Parsing into SeedData and writing it back out with Gson stores the seed in the shape the
        // app's own model produces, not as the raw reply text.
        SeedData seed = new Gson().fromJson(TestSupport.api(ctx, "GET", "seed_data", null), SeedData.class);
        Preferences.setSeedData(ctx, new Gson().toJson(seed, SeedData.class));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Fragment shown(BankStuffActivity activity) {
        // Commits still queued are applied first, so the lookup sees the fragment just shown and
        // not the one before it.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.onboarding_fragment);
    }

    private static void waitForScreen(BankStuffActivity activity, Class<?> screen) throws InterruptedException {
        // Screens change after server replies, so the class check is awaited instead of asserted
        // once.
        TestSupport.waitFor(screen.getSimpleName(), () -> screen.isInstance(shown(activity)));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /**
     * Each list item whose toString equals the name is clicked, and null items are skipped. A name
     * not in the list clicks nothing, so the wait for the credentials screen cannot succeed.
     */
    private static void pickBank(BankStuffActivity activity, String name) throws InterruptedException {
        ListView banks = activity.findViewById(R.id.onboarding_select_bank_list);
        for (int i = 0; i < banks.getCount(); i++) {
            if (banks.getItemAtPosition(i) != null && banks.getItemAtPosition(i).toString().equals(name)) {
                banks.performItemClick(null, i, i);
            }
        }
        waitForScreen(activity, BankCredentialsFragment.class);
    }

    // Job 10: intro (brand logos), bank list with the security note, wrong password, then two MFA questions
    // (one wrong answer); the linked bank is kept and the deal providers follow.
    @Test
    public void linksBankThroughCredentialsAndSecurityQuestions() throws Exception {
        ActivityController<BankStuffActivity> controller = Robolectric.buildActivity(BankStuffActivity.class,
                new Intent(ctx, BankStuffActivity.class)).setup();
        controller.recreate();   // turned: the restored intro stays the only step
        BankStuffActivity activity = controller.get();
        // Exactly one fragment after recreate means onCreate did not add a second intro on top of
        // the restored one.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        assertTrue(shown(activity) instanceof BankIntroFragment);
        // The intro's brand grid shows six logos.
        assertEquals(6, ((GridView) activity.findViewById(R.id.brands)).getAdapter().getCount());
        activity.findViewById(R.id.continue_bank_creds).performClick();
        waitForScreen(activity, SelectBankFragment.class);

        ListView banks = activity.findViewById(R.id.onboarding_select_bank_list);
        assertEquals(7 + 1, banks.getCount());   // the banks of model/Bank.java and the "card not listed" footer
        activity.findViewById(R.id.about_qualeza_security).performClick();
        // The security link must open an alert dialog with the security_info_msg text. It is
        // dismissed so that it is not taken for a later dialog.
        assertEquals(ctx.getString(R.string.security_info_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Dismissed here so the dialog does not stay over the bank list for the steps that follow.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // The bank is picked by the text its list item shows.
        pickBank(activity, "WELLS");
        type(activity, R.id.onboarding_bank_username, "demo");
        type(activity, R.id.onboarding_bank_password, "wrong");
        // The submit goes to the server, so the refusal is awaited.
        activity.findViewById(R.id.onboarding_bank_credentials_submit).performClick();
        String refused = ctx.getString(R.string.external_invalid_credentials_onboarding);
        TestSupport.waitFor("refusal", () -> text(activity, R.id.onboarding_error_message).equals(refused));
        // After a refusal the password field is emptied, while the user stays on the credentials
        // screen.
        assertEquals("", text(activity, R.id.onboarding_bank_password));

        type(activity, R.id.onboarding_bank_password, "demo1234");
        activity.findViewById(R.id.onboarding_bank_credentials_submit).performClick();
        waitForScreen(activity, BankMfaFragment.class);
        // The first question's text comes from the server's reply for the bank picked.
        assertEquals("In what city were you born?", text(activity, R.id.onboarding_bank_mfa_hint));

        type(activity, R.id.onboarding_bank_mfa_answer, "paris");
        // A wrong answer keeps the same question and shows the MFA error text.
        activity.findViewById(R.id.onboarding_bank_mfa_submit).performClick();
        TestSupport.waitFor("wrong answer", () -> text(activity, R.id.onboarding_error_message)
                .equals("Invalid Multi Factor Authentication credentials. Please re-enter your credentials."));

        // The right answer to the first question brings a second one, and answering that ends the
        // MFA step.
        type(activity, R.id.onboarding_bank_mfa_answer, "boston");
        activity.findViewById(R.id.onboarding_bank_mfa_submit).performClick();
        TestSupport.waitFor("second question", () -> text(activity, R.id.onboarding_bank_mfa_hint).equals("What is your favorite color?"));
        type(activity, R.id.onboarding_bank_mfa_answer, "blue");
        activity.findViewById(R.id.onboarding_bank_mfa_submit).performClick();

        // Reaching the providers screen is the sign that linking finished.
        waitForScreen(activity, SelectDealProviderFragment.class);
        // Success is checked in three places: the bank-complete flag, the cached user details, and
        // the server's list of active credentials.
        assertTrue(Preferences.isBankStuffComplete(ctx));
        assertEquals("wells", UserDetails.getUserDetails(ctx).getData().getBanks().get(0).getSiteId());
        assertTrue(TestSupport.api(ctx, "GET", "site_credentials?only_active=true", null).contains("\"site_id\":\"wells\""));
    }

    // Job 10, skipping: "card not listed" goes home; skip on the credentials screen goes on to the deal providers.
    @Test
    public void skippingGoesOn() throws Exception {
        // With SHOW_BANK_INTRO false the activity opens straight on the bank list.
        Intent noIntro = new Intent(ctx, BankStuffActivity.class).putExtra("SHOW_BANK_INTRO", false);
        BankStuffActivity activity = Robolectric.buildActivity(BankStuffActivity.class, noIntro).setup().get();
        ListView banks = activity.findViewById(R.id.onboarding_select_bank_list);
        // The last position is the card-not-listed footer; its view is taken from the adapter and
        // its skip button is clicked.
        banks.getAdapter().getView(banks.getCount() - 1, null, banks)
                .findViewById(R.id.onboarding_bank_credentials_skip).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Skipping from the footer both starts the home screen and finishes this activity.
        assertTrue(activity.isFinishing());

        // A new activity is built because the first one is finishing.
        activity = Robolectric.buildActivity(BankStuffActivity.class, noIntro).setup().get();
        pickBank(activity, "CHASE");
        // Skipping on the credentials screen still marks the bank step complete.
        activity.findViewById(R.id.onboarding_bank_credentials_skip).performClick();
        waitForScreen(activity, SelectDealProviderFragment.class);
        assertTrue(Preferences.isBankStuffComplete(ctx));
    }

    // Job 11 (and the bank-complete restart): deal providers are posted, then home with RESULT_OK.
    @Test
    public void dealProvidersArePostedThenHome() throws Exception {
        // With the bank step already complete, the screen opens straight on the providers.
        Preferences.setBankStuffComplete(ctx, true);
        BankStuffActivity activity = Robolectric.buildActivity(BankStuffActivity.class, new Intent(ctx, BankStuffActivity.class))
                .setup().get();
        assertTrue(shown(activity) instanceof SelectDealProviderFragment);
        GridView providers = activity.findViewById(R.id.grid);
        // Three providers are listed, and continue stays disabled until one is chosen.
        assertEquals(3, providers.getCount());
        assertFalse(activity.findViewById(R.id.pref_continue).isEnabled());

        // Position 1 is the one provider expected in the selected list below.
        providers.performItemClick(null, 1, 1);
        activity.findViewById(R.id.pref_continue).performClick();
        TestSupport.waitFor("home", activity::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // RESULT_OK is set for whoever started the screen, besides opening home.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The server keeps the posted providers under deal_providers, with an empty installed
        // list.
        assertEquals("{\"selected\":[\"citysaver\"],\"installed\":[]}",
                server.saved(Preferences.getUserToken(ctx)).get("deal_providers").toString());
    }

    // Job 10 from settings: ADD_BANK opens the bank list directly and hands RESULT_OK back to its caller.
    @Test
    public void addBankReturnsOkToCaller() throws Exception {
        // Marked complete as it would be after onboarding, so the test covers only the ADD_BANK
        // path.
        Preferences.setBankStuffComplete(ctx, true);
        Intent intent = new Intent("com.qualeza.action.ADD_BANK");
        // resolveActivity shows the manifest maps ADD_BANK to this activity. setClass keeps the
        // action and lets Robolectric build the activity by class.
        assertEquals(BankStuffActivity.class.getName(), ctx.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        BankStuffActivity activity = Robolectric.buildActivity(BankStuffActivity.class, intent.setClass(ctx, BankStuffActivity.class))
                .setup().get();
        assertTrue(shown(activity) instanceof SelectBankFragment);

        pickBank(activity, "USAA");   // a bank with a PIN
        type(activity, R.id.onboarding_bank_username, "demo");
        type(activity, R.id.onboarding_bank_password, "demo1234");
        activity.findViewById(R.id.onboarding_bank_credentials_submit).performClick();
        // A missing PIN is refused locally; the message is there right after the click, with no
        // wait.
        assertEquals("PIN is required.", text(activity, R.id.onboarding_error_message));
        type(activity, R.id.onboarding_bank_pin, "1234");
        // With the PIN filled in, this submit goes to the server.
        activity.findViewById(R.id.onboarding_bank_credentials_submit).performClick();

        // ADD_BANK ends by finishing with RESULT_OK and a toast instead of moving on to the
        // providers.
        TestSupport.waitFor("back to caller", activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Bank Added Successfully", ShadowToast.getTextOfLatestToast());
        assertNotNull(UserDetails.getUserDetails(ctx).getData().getBanks());
        // The added bank is first in the cached user details.
        assertEquals("usaa", UserDetails.getUserDetails(ctx).getData().getBanks().get(0).getSiteId());
    }
}
