/*
 * Shows the onboarding brands from the stored seed data in a multi-choice grid and lets the user
 * submit once at least one brand is checked. onAttach keeps the host as a BaseActivity before
 * onCreateView uses it, so the host must extend BaseActivity. Each grid click rescans the checked
 * positions and switches the submit button between its enabled and disabled looks. Submit either
 * moves a CategoryPreferencesActivity host to its next screen or finishes any other host. The
 * action bar title and screen-view analytics are set in onActivityCreated.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qualeza.android.client.R;
import com.qualeza.model.SeedData;
import com.qualeza.ui.activities.BaseActivity;
import com.qualeza.ui.activities.CategoryPreferencesActivity;
import com.qualeza.ui.adapters.GridTypeAdapter;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Preferences;

import org.json.JSONArray;

/**
 * The Class SelectBrandsFragment.
 */
public class SelectBrandsFragment extends Fragment {

	/** The m activity. */
	private BaseActivity mActivity;

	/** The brands grid view. */
	private GridView brandsGridView;

	/**
	 * Instantiates SelectBrandsFragment with the onboarding tag
	 * 
	 * @param bw_onboarding
	 *            the bw_onboarding
	 * @return the select brands fragment
	 */
	public static SelectBrandsFragment newInstance(String bw_onboarding) {
		// Passing the value through setArguments keeps it with the fragment when the system
		// recreates it from saved state.
		SelectBrandsFragment selectBrandsFragment = new SelectBrandsFragment();
		Bundle bundle = new Bundle();
		bundle.putString("BW_ONBOARDING", bw_onboarding);
		selectBrandsFragment.setArguments(bundle);
		return selectBrandsFragment;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.
	 * LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_event_type, container,
				false);
		final Button actionButton = (Button) view
				.findViewById(R.id.pref_continue);
		brandsGridView = (GridView) view.findViewById(R.id.grid);
		// Multiple choice mode makes the grid track checked positions itself, which both listeners
		// read back through getCheckedItemPositions.
		brandsGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
		/**
		 * Disable the back button
		 */
		mActivity.disableBackButton();
		Gson gsonInstance = new Gson();
		// The seed JSON saved in preferences is parsed again each time the view is built, and the
		// brands array is final so both listeners can capture it.
		SeedData seedData = gsonInstance.fromJson(
				Preferences.getSeedData(mActivity), SeedData.class);
		final SeedData.Brand[] brands = seedData.getData().getBrands()
				.getOnboardingBrands();
		brandsGridView.setAdapter(new GridTypeAdapter(mActivity, brands,
				R.layout.item_brand_list));

		/**
		 * Enables form submission if one or more data items is selected
		 */
		brandsGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						// Positions are checked by index from 0 to brands.length - 1, matching the
						// adapter's order of the array.
						SparseBooleanArray checkedItemPositions = brandsGridView
								.getCheckedItemPositions();
						boolean isClicked = false;
						// The scan stops at the first checked position; with five brands and only
						// position 3 checked, it exits at i = 3 with isClicked true.
						for (int i = 0; i < brands.length; i++) {
							if (checkedItemPositions.get(i)){
								isClicked = true;
								break;
							}
						}
						if (isClicked) {
							actionButton.setEnabled(true);
							actionButton
									.setBackgroundResource(R.drawable.button_black_bg);
						} else {
							// Unchecking the last brand disables the button and puts back the fill
							// colour it starts with.
							actionButton.setEnabled(false);
							actionButton
									.setBackgroundColor(getResources()
											.getColor(
													R.color.spending_progress_fill_color));
						}
					}
				});

		/**
		 * Message
		 */
		TextView titleTextView = (TextView) view
				.findViewById(R.id.title);
		// The string resource holds markup, so Html.fromHtml is needed for it to render instead of
		// showing as raw tags.
		titleTextView.setText(Html.fromHtml(getString(R.string.select_brands_msg)));

		/**
		 * Hide onscreen keyboard
		 */
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The keyboard is hidden using the activity's window token, since this view is not attached
		// yet, so it is dismissed for the whole window.
		inputMethodManager.hideSoftInputFromWindow(
				getActivity().getWindow().getDecorView().getWindowToken(), 0);

		/**
		 * Submit button
		 */
		actionButton.setBackgroundColor(getResources().getColor(
				R.color.spending_progress_fill_color));
		actionButton.setTextColor(Color.WHITE);
		actionButton.setText(R.string.submit);
		// The button starts disabled in its no-selection colour, so it cannot be pressed until a
		// grid click checks a brand.
		actionButton.setEnabled(false);

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SparseBooleanArray checkedItemPositions = brandsGridView
						.getCheckedItemPositions();
				JSONArray selectedItemJsonArray = new JSONArray();
				for (int i = 0; i < brands.length; i++) {
					if (checkedItemPositions.get(i))
						selectedItemJsonArray.put(brands[i].getId());
				}
				// Only the count of checked brands decides whether to move on; with none checked a
				// toast asks for a selection.
				if (selectedItemJsonArray.length() > 0) {
					// A CategoryPreferencesActivity host advances to its next screen, and any
					// other host is finished.
					if (mActivity instanceof CategoryPreferencesActivity) {
						((CategoryPreferencesActivity) mActivity)
								.goToNextScreen(true);
					} else {
						mActivity.finish();
					}
				} else {
					GUIUtils.showToast(getActivity(),
							"Please select at least one brand");
				}
			}
		});
		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The title is set here rather than in onCreateView so it is applied once the host
		// activity is fully created.
		mActivity.getSupportActionBar().setTitle("Your Brands");
		mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		AppUtils.sendScreenViewAnalytics(getActivity(), "Select Brands");
		AppUtils.sendLocalyticsScreenViewAnalytics(getActivity(), "SelectBrands");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host does not extend BaseActivity.
		mActivity = (BaseActivity) activity;
	}

}
