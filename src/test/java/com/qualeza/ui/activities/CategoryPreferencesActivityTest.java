/*
 * Drives the category and brand screens of CategoryPreferencesActivity against a local AppServer.
 * Onboarding or settings mode is chosen by intent extras or by the EDIT_DEAL_CATEGORIES action.
 * setUp starts the server, signs up, logs in and stores the seed data, and tearDown stops the
 * server. start builds the activity and waits until it has loaded. favorites reads the saved
 * choices back from the server. The tests pick top-level categories in a list and children in a
 * grid, then compare what the server stored.
 */
package com.qualeza.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualeza.TestSupport;
import com.qualeza.android.client.R;
import com.qualeza.model.SeedData;
import com.qualeza.ui.fragments.SelectBrandsFragment;
import com.qualeza.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.AppServer;

/** Jobs 8 and 9: deal categories (onboarding and settings) and brands, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CategoryPreferencesActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(ctx);
        TestSupport.signUp(ctx, "cat@example.com");
        TestSupport.logIn(ctx);
        // stored as AppUpgradeService's download stores it
        SeedData seed = new Gson().fromJson(TestSupport.api(ctx, "GET", "seed_data", null), SeedData.class);
        Preferences.setSeedData(ctx, new Gson().toJson(seed, SeedData.class));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private CategoryPreferencesActivity start(Intent intent) throws Exception {
        CategoryPreferencesActivity activity = Robolectric.buildActivity(CategoryPreferencesActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.hlc_listview);
        // The wait ends once the list has an adapter, the activity is still open and the latest
        // dialog is closed. ShadowDialog.getLatestDialog must return a dialog by then, or this
        // check throws NullPointerException.
        TestSupport.waitFor("saved categories", () -> list.getAdapter() != null && !activity.isFinishing()
                && !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    private JsonObject favorites() throws Exception {
        // Only the data object of the reply is returned, with the three id arrays the tests
        // compare.
        return JsonParser.parseString(TestSupport.api(ctx, "GET", "favorite_categories", null)).getAsJsonObject().getAsJsonObject("data");
    }

    // Job 8, onboarding: nothing chosen is refused; a child picked in the grid is saved, then brands follow.
    @Test
    public void onboardingSavesChildChosenInGridThenShowsBrands() throws Exception {
        // ONBOARDING_DATA selects the three-row onboarding set; with brands_cats the brand screen
        // follows the saved categories.
        Intent intent = new Intent(ctx, CategoryPreferencesActivity.class)
                .putExtra("WHICH_CATEGORY_DATA_TO_USE", "ONBOARDING_DATA").putExtra("BW_ONBOARDING", "brands_cats");
        CategoryPreferencesActivity activity = start(intent);
        ListView list = activity.findViewById(R.id.hlc_listview);
        assertEquals(3, list.getCount());   // the onboarding set

        activity.findViewById(R.id.pref_continue).performClick();
        // Continue with nothing chosen only shows this toast and keeps the screen open.
        assertEquals("Please select at least one category.", ShadowToast.getTextOfLatestToast());

        // Restaurants: grid of "All" + Italian, Mexican, Sushi; Sushi (the last child) stands at 3
        list.performItemClick(null, 0, 0);
        GridView grid = activity.findViewById(R.id.categories);
        assertEquals(4, grid.getCount());
        grid.performItemClick(null, 3, 3);
        // Back from the grid returns to the list, where the parent row is now checked because one
        // of its children was picked.
        activity.onBackPressed();
        assertTrue(list.isItemChecked(0));

        activity.findViewById(R.id.pref_continue).performClick();
        // The brand fragment replaces the list in the container only after the save, so it is
        // awaited.
        TestSupport.waitFor("brands screen", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof SelectBrandsFragment);
        JsonObject saved = favorites();
        // Picking one child saves both the parent's id and the child's id.
        assertEquals("[\"restaurant\"]", saved.get("high_level_category_ids").toString());
        assertEquals("[\"sushi\"]", saved.get("category_ids").toString());
    }

    // Job 8, settings: saved choices come back checked (grid child i at i + 1, "All" at 0); saving finishes the screen.
    @Test
    public void settingsShowSavedChoicesAndSaveThem() throws Exception {
        // Entertainment saved whole and Fitness saved as a group are posted before the screen
        // opens, so settings have choices to restore.
        TestSupport.api(ctx, "POST", "favorite_categories",
                "{\"high_level_category_ids\":[\"entertainment\"],\"category_ids\":[],\"category_group_ids\":[\"fitness\"]}");
        SeedData seed = new Gson().fromJson(Preferences.getSeedData(ctx), SeedData.class);
        // With no children, row 5 has no grid to open, so the double click later on it toggles the
        // row directly.
        seed.getData().getCategories().getSettingsPageCategories()[5].setCategories(new SeedData.CategoryType[0]);   // Pets, childless
        Preferences.setSeedData(ctx, new Gson().toJson(seed, SeedData.class));
        Intent intent = new Intent("com.qualeza.action.EDIT_DEAL_CATEGORIES");
        assertEquals(CategoryPreferencesActivity.class.getName(),
                ctx.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // setClass keeps the action while naming the class, so Robolectric can build the activity.
        CategoryPreferencesActivity activity = start(intent.setClass(ctx, CategoryPreferencesActivity.class));
        ListView list = activity.findViewById(R.id.hlc_listview);
        assertEquals(6, list.getCount());   // the settings set
        // Positions 2 and 3 are the two saved parents; their checks are awaited because the
        // choices come from the server.
        TestSupport.waitFor("saved choices", () -> list.isItemChecked(2) && list.isItemChecked(3));
        assertFalse(list.isItemChecked(0));

        // Entertainment, saved whole: its grid's "All" (position 0) is checked, and kept on the way back
        list.performItemClick(null, 3, 3);
        assertTrue(((GridView) activity.findViewById(R.id.categories)).isItemChecked(0));
        activity.onBackPressed();
        assertTrue(list.isItemChecked(3));

        // Health & Beauty: Cosmetics at 1, Fitness (saved) at 2
        list.performItemClick(null, 2, 2);
        GridView grid = activity.findViewById(R.id.categories);
        // The saved Fitness group is restored as checked in the grid.
        assertTrue(grid.isItemChecked(2));
        assertFalse(grid.isItemChecked(1));
        // Cosmetics is added while Fitness stays checked.
        grid.performItemClick(null, 1, 1);
        activity.findViewById(R.id.pref_continue).performClick();   // "Save" on the grid: back to the list
        list.performItemClick(null, 5, 5);   // Pets checked, then cleared again
        list.performItemClick(null, 5, 5);
        // This continue is the list's save, which sends the choices and closes the screen.
        activity.findViewById(R.id.pref_continue).performClick();

        TestSupport.waitFor("screen closed", activity::isFinishing);
        JsonObject saved = favorites();
        // Health & Beauty is listed first, before Entertainment. The Cosmetics pick lands in
        // category_ids while Fitness stays a group id, and the toggled Pets row is absent.
        assertEquals("[\"health-beauty\",\"entertainment\"]", saved.get("high_level_category_ids").toString());
        assertEquals("[\"cosmetics\"]", saved.get("category_ids").toString());
        assertEquals("[\"fitness\"]", saved.get("category_group_ids").toString());
    }

    // Recreated (turned), settings keep one category list, and Back still closes them.
    @Test
    public void recreatedSettingsKeepOneList() throws Exception {
        ActivityController<CategoryPreferencesActivity> controller = Robolectric.buildActivity(CategoryPreferencesActivity.class,
                new Intent(ctx, CategoryPreferencesActivity.class)).setup();
        // recreate rebuilds the activity from saved state. A single fragment shows the list was
        // restored and not added a second time.
        controller.recreate();
        CategoryPreferencesActivity activity = controller.get();
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        activity.onBackPressed();
        // Back still finishes the activity after the rebuild.
        assertTrue(activity.isFinishing());
    }

    // Job 9: brands for the just_brands tag; submit waits for a choice, then bank set-up without the intro.
    @Test
    public void brandsGoOnToBankSetUp() throws Exception {
        Intent intent = new Intent(ctx, CategoryPreferencesActivity.class)
                .putExtra("WHICH_CATEGORY_DATA_TO_USE", "ONBOARDING_DATA").putExtra("BW_ONBOARDING", "just_brands");
        CategoryPreferencesActivity activity = Robolectric.buildActivity(CategoryPreferencesActivity.class, intent).setup().get();
        GridView grid = activity.findViewById(R.id.grid);
        // Six brands are shown, and submit stays disabled until one is picked.
        assertEquals(6, grid.getCount());
        assertFalse(activity.findViewById(R.id.pref_continue).isEnabled());

        grid.performItemClick(null, 1, 1);
        assertTrue(activity.findViewById(R.id.pref_continue).isEnabled());
        activity.findViewById(R.id.pref_continue).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BankStuffActivity.class.getName(), next.getComponent().getClassName());
        // The default given is true, so the assert passes only if the intent explicitly asks to
        // skip the intro.
        assertFalse(next.getBooleanExtra("SHOW_BANK_INTRO", true));
        assertTrue(activity.isFinishing());
    }
}
