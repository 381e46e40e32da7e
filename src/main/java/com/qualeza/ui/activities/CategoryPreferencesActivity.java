/*
 * Runs the category and brand preference flow. The activity reads two intent extras to choose
 * which category list to offer and which onboarding path to follow, then hosts either the nested
 * category fragment or a brand selection fragment. The fragment builds its high-level category
 * list from seed data stored in preferences, fetches the user's saved picks with a GET and marks
 * them, lets the user open a grid of child categories, and posts the combined selection. The
 * POST's success response calls goToNextScreen, which routes by the onboarding tag to the bank
 * screen, the brand fragment or out of the activity. Back presses go through the fragment, so an
 * open grid closes before anything else happens.
 */
package com.qualeza.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.qualeza.android.client.R;
import com.qualeza.model.FavoriteCategories;
import com.qualeza.model.SeedData;
import com.qualeza.network.GsonRequest;
import com.qualeza.ui.adapters.NewCategoryAdapter;
import com.qualeza.ui.adapters.NewHighLevelCategoryAdapter;
import com.qualeza.ui.fragments.SelectBrandsFragment;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Log;
import com.qualeza.util.Preferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryPreferencesActivity extends BaseActivity {

    /**
     * Tag for the category fragment, so a recreated activity can find it in its fragment manager
     * and keep Back routed to it.
     */
    private static final String TAG_CATEGORIES = "categories_fragment";

    /**
     * Chooses which seed list the fragment shows. It stays SETTINGS_DATA unless the intent
     * supplies a non-empty value; SETTINGS_DATA and ONBOARDING_DATA are the only values this file
     * compares it against.
     */
    private String whichData = "SETTINGS_DATA";
    /**
     * Onboarding path; goToNextScreen branches on just_brands, brands_cats, SETTINGS_DATA and
     * just_cats. It is forced to SETTINGS_DATA in settings mode and otherwise defaults to
     * brands_cats.
     */
    private String bwOnboardingTag;
    /**
     * Set only when the category fragment is shown or restored; on the just_brands path it stays
     * null, so onBackPressed does nothing.
     */
    private PlaceholderFragment placeholderFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        AppUtils.sendScreenViewAnalytics(this, getString(R.string.category));
        AppUtils.sendLocalyticsScreenViewAnalytics(this, "EditDealCategories");

        if (!TextUtils.isEmpty(getIntent().getStringExtra("WHICH_CATEGORY_DATA_TO_USE"))) {
            whichData = getIntent().getStringExtra("WHICH_CATEGORY_DATA_TO_USE");
        }
        bwOnboardingTag = getIntent().getStringExtra("BW_ONBOARDING");

        // Settings mode overrides any onboarding tag that arrived, so goToNextScreen simply
        // finishes after a save. Example: with WHICH_CATEGORY_DATA_TO_USE absent and
        // BW_ONBOARDING=just_cats, whichData stays SETTINGS_DATA and bwOnboardingTag becomes
        // SETTINGS_DATA.
        if (whichData.equalsIgnoreCase("SETTINGS_DATA")) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            bwOnboardingTag = "SETTINGS_DATA";
        }

        // A missing tag in onboarding mode selects the full path: categories first, then brands.
        if (TextUtils.isEmpty(bwOnboardingTag)) {
            bwOnboardingTag = "brands_cats";
        }

        // A recreated activity keeps the screens its fragment manager restored. just_brands skips
        // the category screen entirely.
        if (savedInstanceState != null) {
            placeholderFragment = (PlaceholderFragment) mFragmentManager.findFragmentByTag(TAG_CATEGORIES);
        }
        else if(bwOnboardingTag.equalsIgnoreCase("just_brands")) {
            showBrandSelectionFragment();
        }
        else {
            showCategoryPreference();
        }

    }

    /**
     * The Up arrow, enabled only in settings mode, closes the activity; the call still passes
     * through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Adds the category fragment instead of replacing the container's contents, and keeps a
     * reference for Back handling.
     */
    public void showCategoryPreference() {
        placeholderFragment = PlaceholderFragment.newInstance(bwOnboardingTag, whichData);
        mFragmentManager.beginTransaction().add(R.id.container, placeholderFragment, TAG_CATEGORIES).commit();
    }

    /**
     * Adds the brand fragment in the same container with no tag and no back stack entry. On the
     * brands_cats path the category fragment stays added underneath it.
     */
    public void showBrandSelectionFragment() {
        mFragmentManager.beginTransaction().add(R.id.container, SelectBrandsFragment.newInstance(bwOnboardingTag)).commit();
    }

    /**
     * The base implementation is not called, so Back never closes the activity directly. In
     * settings mode the fragment finishes the activity from its list view.
     */
    @Override
    public void onBackPressed() {
        if(placeholderFragment != null && placeholderFragment.isAdded()) {
            placeholderFragment.onBackPressed();
        }
    }

    /**
     * Routes the user after a save. Example: with brands_cats, the category save passes false and
     * shows the brand fragment, and a later call with true opens the bank screen without its
     * intro. just_cats goes straight to the bank screen with the intro. The ONBOARDING_DATA branch
     * is reached only when the tag matches none of the earlier values.
     */
    public void goToNextScreen(boolean comingFromBrandsFragment) {

        if(bwOnboardingTag.equalsIgnoreCase("just_brands")) {
            loadBankScreen(false);
        }
        else if(bwOnboardingTag.equalsIgnoreCase("brands_cats")) {
            if(comingFromBrandsFragment) {
                loadBankScreen(false);
            }
            else {
                showBrandSelectionFragment();
            }
        }
        else if(bwOnboardingTag.equalsIgnoreCase("SETTINGS_DATA")) {
            finish();
        }
        else if(bwOnboardingTag.equalsIgnoreCase("just_cats")) {
            loadBankScreen(true);
        }
        else if (whichData.equalsIgnoreCase("ONBOARDING_DATA")) {
            loadBankScreen(true);
        }
    }

    /**
     * Starts BankStuffActivity with SHOW_BANK_INTRO set as given, then finishes this activity so
     * Back does not return to the preferences.
     */
    private void loadBankScreen(boolean showBankIntroPage) {
        Intent i = new Intent(CategoryPreferencesActivity.this, BankStuffActivity.class);
        i.putExtra("SHOW_BANK_INTRO", showBankIntroPage);
        startActivity(i);
        finish();
    }

    /**
     * Category picker with two views in one layout, the high-level list (hlc_layout) and a child
     * grid (category_layout), which the code swaps between. The fragment listens to both its GET
     * and its POST and tells them apart by mRequest's method. Selection state is kept in the
     * CategoryType objects of hlcCategoryTypes, and the view check states are synced from them.
     */
    public static class PlaceholderFragment extends Fragment implements Response.Listener<FavoriteCategories>,
            Response.ErrorListener {

        private GridView categoryGridView;
        private String whichData = "SETTINGS_DATA";
        private ListView hlcListView;
        /**
         * Host activity. It is set in onAttach, before onCreateView runs, and supplies the request
         * queue and the progress dialog.
         */
        private CategoryPreferencesActivity mActivity;
        /**
         * Categories shown in the list. The adapter receives the same array, so list position i
         * maps to index i here.
         */
        private SeedData.CategoryType[] hlcCategoryTypes;
        /**
         * Holds only the latest request. The POST replaces the GET reference, and that reference
         * decides how responses and errors are handled and which request onDetach cancels.
         */
        private GsonRequest<FavoriteCategories> mRequest;
        private Button continueButton;
        private View rootView;

        /**
         * Passes both flags as fragment arguments so they survive fragment recreation.
         */
        public static PlaceholderFragment newInstance(String bwOnboardingTag, String whichCategoryDataToUse) {
            PlaceholderFragment placeholderFragment = new PlaceholderFragment();
            Bundle bundle = new Bundle();
            bundle.putString("WHICH_CATEGORY_DATA_TO_USE", whichCategoryDataToUse);
            bundle.putString("BW_ONBOARDING", bwOnboardingTag);
            placeholderFragment.setArguments(bundle);
            return placeholderFragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            rootView = inflater.inflate(R.layout.fragment_category_preferences, container, false);
            // The default SETTINGS_DATA applies when the argument is missing.
            whichData = getArguments().getString("WHICH_CATEGORY_DATA_TO_USE", "SETTINGS_DATA");

            Gson gson = new Gson();
            // Parses the seed JSON saved in preferences. The settings list is used unless the
            // fragment is in onboarding mode.
            SeedData seedData = gson.fromJson(Preferences.getSeedData(mActivity), SeedData.class);
            hlcCategoryTypes = seedData.getData().getCategories().getSettingsPageCategories();
            if (whichData.equals("ONBOARDING_DATA")) {
                hlcCategoryTypes = seedData.getData().getCategories().getOnboardingPageCategories();
            }
            hlcListView = (ListView) rootView.findViewById(R.id.hlc_listview);
            NewHighLevelCategoryAdapter adapter = new NewHighLevelCategoryAdapter(mActivity, hlcCategoryTypes);
            hlcListView.setAdapter(adapter);

            categoryGridView = (GridView) rootView.findViewById(R.id.categories);

            hlcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    hlcListView.getCheckedItemPositions();
                    SeedData.CategoryType categoryType = (SeedData.CategoryType) parent.getItemAtPosition(position);
                    // Only high_level_category rows react. A row with no children is marked
                    // all-selected as its check stands after the tap, and no grid is shown.
                    if (categoryType.getType().equalsIgnoreCase("high_level_category")) {
                        if (AppUtils.isNotEmpty(categoryType.getCategories())) {
                            showCategoryGridView(categoryType);
                        } else {
                            // in case this categories has not any child
                            categoryType.setIsAllSelected(hlcListView.isItemChecked(position));

                            // Stores the object back into the array that the adapter and the save
                            // loop read.
                            hlcCategoryTypes[position] = categoryType;
                        }
                    }
                }

            });

            continueButton = (Button) rootView.findViewById(R.id.pref_continue);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button has two roles. On the list it saves and needs at least one
                    // checked row; on the grid it reads Save and returns to the list, committing
                    // the grid's choices.
                    if (rootView.findViewById(R.id.hlc_layout).getVisibility()
                            == View.VISIBLE) {

                        // The checked-row count comes from the ListView's choice state, which the
                        // GET response and showHlcListView keep in step with each CategoryType.
                        if (hlcListView.getCheckedItemCount() > 0) {
                            saveUserCategoryPreferences();
                        } else {
                            GUIUtils.showToast(getActivity(), "Please select at least one category.");
                        }
                    } else {
                        showHlcListView();
                    }

                }
            });

            // The back arrow leaves the grid and commits its picks the same way the button does.
            rootView.findViewById(R.id.back_to_hlc).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHlcListView();
                }
            });

            //get available and my previous categories
            String url = Preferences.getBaseUrl(getActivity()) + "favorite_categories?" +
                    "user_token=" + Preferences.getUserToken(getActivity()) + "&" +
                    "api_key=" + Preferences.getApiKey(getActivity());
            // GET with no body; this fragment is both the success listener and the error listener.
            mRequest = new GsonRequest<FavoriteCategories>(getActivity(), url, FavoriteCategories.class,
                    Request.Method.GET, null, null, this, this);

            // Sets up the host's queue before sending. The progress shown here is hidden in
            // onResponse or onErrorResponse.
            mActivity.initRequestQueue();
            mActivity.processRequest(mRequest);
            mActivity.showProgress("getting categories...");

            return rootView;
        }


        /**
         * Shows the child grid for one high-level category. The grid has one extra leading item,
         * so child i sits at grid position i + 1 and position 0 means all. The category is stored
         * as the back arrow's tag, so showHlcListView knows whose choices to save.
         */
        private void showCategoryGridView(SeedData.CategoryType categoryType) {

            continueButton.setText(R.string.save);
            rootView.findViewById(R.id.hlc_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.category_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.back_to_hlc).setTag(categoryType);
            NewCategoryAdapter categoryAdapter = new NewCategoryAdapter(getActivity(), categoryType);
            categoryGridView.setAdapter(categoryAdapter);

            // An all-selected category checks position 0 and leaves the child positions untouched.
            // Otherwise children are checked from selectedChildren. Example: children [A, B, C]
            // with selectedChildren [B] set positions 0 false, 1 false, 2 true and 3 false.
            if (categoryType.isAllSelected()) {
                categoryGridView.setItemChecked(0, true);
            } else {
                categoryGridView.setItemChecked(0, false);
                if (AppUtils.isNotEmpty(categoryType.getSelectedChildren())) {
                    for (int i = 0; i < categoryType.getCategories().length; i++) {
                        if (categoryType.getSelectedChildren().contains(categoryType.getCategories()[i])) {
                            categoryGridView.setItemChecked(i + 1, true);
                        } else {
                            categoryGridView.setItemChecked(i + 1, false);
                        }
                    }
                }
            }
        }

        /**
         * Switches back to the list and, once a grid has been opened, copies the grid's checks
         * into that category. Example: children [A, B, C] with grid positions 0 and 2 checked give
         * selectedChildren [B] and isAllSelected true, and the list row becomes checked.
         */
        private void showHlcListView() {

            continueButton.setText(R.string.continue_str);
            rootView.findViewById(R.id.hlc_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.category_layout).setVisibility(View.GONE);
            //update the categories selection status
            if (rootView.findViewById(R.id.back_to_hlc).getTag() == null) {
                return;
            }

            SeedData.CategoryType type = (SeedData.CategoryType) rootView.findViewById(R.id.back_to_hlc).getTag();
            SparseBooleanArray array = categoryGridView.getCheckedItemPositions();
            ArrayList<SeedData.CategoryType> selectedChildren = new ArrayList<SeedData.CategoryType>();
            for (int counter = 0; counter < type.getCategories().length; counter++) {
                if (array.get(counter + 1)) {
                    selectedChildren.add(type.getCategories()[counter]);
                }
            }
            type.setSelectedChildren(selectedChildren);
            // Grid position 0 is the "all" item; the row stays checked if it or any child is selected.
            type.setIsAllSelected(array.get(0));
            // Finds the edited category in the list by equals and syncs its row check, so the
            // Continue count reflects the grid choices.
            for (int j = 0; j < hlcCategoryTypes.length; j++) {
                SeedData.CategoryType cType = hlcCategoryTypes[j];
                if (cType.equals(type)) {
                    if (type.isAllSelected() || AppUtils.isNotEmpty(type.getSelectedChildren())) {
                        hlcListView.setItemChecked(j, true);
                    } else {
                        hlcListView.setItemChecked(j, false);
                    }
                    hlcCategoryTypes[j] = type;
                    break;
                }

            }
            // Hands the updated array to the adapter and redraws, so the rows show the new state.
            if (hlcListView.getAdapter() != null) {
                ((NewHighLevelCategoryAdapter) hlcListView.getAdapter()).setCategories(hlcCategoryTypes);
                ((NewHighLevelCategoryAdapter) hlcListView.getAdapter()).notifyDataSetChanged();
            }
        }

        /**
         * Builds the POST body from the model, not from the views. Example: a category with
         * isAllSelected true and selected children [X of type category, Y of type category_group]
         * adds its own id to high_level_category_ids, X to category_ids and Y to
         * category_group_ids. A child of any type other than category is sent as a group.
         */
        private void saveUserCategoryPreferences() {
            String url = Preferences.getBaseUrl(getActivity()) + "favorite_categories";

            JSONArray selectedHlcJsonArray = new JSONArray();
            JSONArray selectedCategoryJsonArray = new JSONArray();
            JSONArray selectedCategoryGroupJsonArray = new JSONArray();


            for (SeedData.CategoryType categoryType : hlcCategoryTypes) {
                if (categoryType.isAllSelected() || AppUtils.isNotEmpty(categoryType.getSelectedChildren())) {
                    selectedHlcJsonArray.put(categoryType.getId());
                }
                if (AppUtils.isNotEmpty(categoryType.getSelectedChildren())) {
                    for (SeedData.CategoryType childCategoryType : categoryType.getSelectedChildren()) {
                        if (childCategoryType.getType().equalsIgnoreCase("category")) {
                            selectedCategoryJsonArray.put(childCategoryType.getId());
                        } else {
                            selectedCategoryGroupJsonArray.put(childCategoryType.getId());
                        }
                    }
                }
            }


            //set data to be posted
            JSONObject json = new JSONObject();
            // A JSONException here is only printed; the request is still sent with whatever fields
            // were put before it.
            try {
                json.put("user_token", Preferences.getUserToken(getActivity()));
                json.put("api_key", Preferences.getApiKey(getActivity()));
                json.put("high_level_category_ids", selectedHlcJsonArray);
                json.put("category_ids", selectedCategoryJsonArray);
                json.put("category_group_ids", selectedCategoryGroupJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The POST replaces mRequest, so its response is treated as a save and moves the flow
            // forward.
            mRequest = new GsonRequest<FavoriteCategories>(getActivity(), url, FavoriteCategories.class,
                    Request.Method.POST, json.toString(), null, this, this);

            mActivity.processRequest(mRequest);
            mActivity.showProgress("getting categories...");
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mActivity = (CategoryPreferencesActivity) activity;
        }

        private void onFailure(String reason) {
            GUIUtils.showToast(getActivity(), reason, Toast.LENGTH_SHORT);
            Log.e("getting category failed: " + reason);
        }

        /**
         * Errors on the initial GET show nothing, and the list keeps only the seed state. Only a
         * failed save shows a message.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            mActivity.hideProgress();

            if (mRequest.getMethod() != Request.Method.GET) {
                onFailure(error.getMessage());
            }
        }

        /**
         * For the GET, marks the saved picks on the seed objects in three passes, then syncs the
         * list checks. Any other method means the save succeeded.
         */
        @Override
        public void onResponse(FavoriteCategories favoriteCategories) {
            mActivity.hideProgress();

            if (mRequest.getMethod() == Request.Method.GET) {
                if (favoriteCategories.getData() != null) {

                    // A saved high-level id marks the whole category as all-selected.
                    if (AppUtils.isNotEmpty(favoriteCategories.getData().getHighLevelCategoryIds())) {
                        ArrayList<String> hlcs = favoriteCategories.getData().getHighLevelCategoryIds();
                        for (int i = 0; i < hlcCategoryTypes.length; i++) {
                            SeedData.CategoryType cType = hlcCategoryTypes[i];
                            if (hlcs.contains(cType.getId())) {
                                cType.setIsAllSelected(true);
                                hlcCategoryTypes[i] = cType;
                            }
                        }
                    }
                    // A saved child id clears all-selected on its parent and adds the child. So a
                    // parent listed in both high_level_category_ids and category_ids ends up
                    // partial. Only children of type category match here.
                    if (AppUtils.isNotEmpty(favoriteCategories.getData().getCategoryIds())) {
                        ArrayList<String> cats = favoriteCategories.getData().getCategoryIds();
                        for (int i = 0; i < hlcCategoryTypes.length; i++) {
                            SeedData.CategoryType cType = hlcCategoryTypes[i];
                            if (AppUtils.isNotEmpty(cType.getCategories())) {
                                for (SeedData.CategoryType childCType : cType.getCategories()) {
                                    if (cats.contains(childCType.getId()) && childCType.getType().equalsIgnoreCase("category")) {
                                        cType.setIsAllSelected(false);
                                        cType.addSelectedChild(childCType);
                                    }
                                }
                                hlcCategoryTypes[i] = cType;
                            }

                        }
                    }
                    // Same as above for category groups, matched only against children of type
                    // category_group.
                    if (AppUtils.isNotEmpty(favoriteCategories.getData().getCategoryGroupIds())) {
                        ArrayList<String> cats = favoriteCategories.getData().getCategoryGroupIds();
                        for (int i = 0; i < hlcCategoryTypes.length; i++) {
                            SeedData.CategoryType cType = hlcCategoryTypes[i];
                            if (AppUtils.isNotEmpty(cType.getCategories())) {
                                for (SeedData.CategoryType childCType : cType.getCategories()) {
                                    if (cats.contains(childCType.getId()) && childCType.getType().equalsIgnoreCase("category_group")) {
                                        cType.setIsAllSelected(false);
                                        cType.addSelectedChild(childCType);
                                    }
                                }
                                hlcCategoryTypes[i] = cType;
                            }

                        }
                    }
                    // List checks are rebuilt from the model: a row is checked when its category
                    // is all-selected or has any selected child.
                    if (hlcListView != null & hlcListView.getAdapter() != null) {
                        ((NewHighLevelCategoryAdapter) hlcListView.getAdapter()).setCategories(hlcCategoryTypes);
                        ((NewHighLevelCategoryAdapter) hlcListView.getAdapter()).notifyDataSetChanged();
                        for (int j = 0; j < hlcCategoryTypes.length; j++) {
                            SeedData.CategoryType type = hlcCategoryTypes[j];
                            if (type.isAllSelected() || AppUtils.isNotEmpty(type.getSelectedChildren())) {
                                hlcListView.setItemChecked(j, true);
                            } else {
                                hlcListView.setItemChecked(j, false);
                            }
                        }
                    }
                }
            } else {
                // POST success: records the event and lets the activity choose the next screen.
                AppUtils.sendEventAnalytics(getActivity(), "Category Preference Updated");
                mActivity.goToNextScreen(false);
            }

        }

        /**
         * Cancels whichever request is current, so Volley delivers no callback to a detached
         * fragment.
         */
        @Override
        public void onDetach() {
            super.onDetach();
            if (mRequest != null) {
                mRequest.cancel();
            }
        }

        /**
         * On the list, Back finishes the activity only in settings mode and is ignored during
         * onboarding. On the grid it commits the grid and returns to the list.
         */
        public void onBackPressed()  {
            if (rootView.findViewById(R.id.hlc_layout).getVisibility()
                    == View.VISIBLE) {
                if (whichData.equalsIgnoreCase("SETTINGS_DATA")) {
                    getActivity().finish();
                }
            }
            else {
                showHlcListView();
            }
        }

    }

}
