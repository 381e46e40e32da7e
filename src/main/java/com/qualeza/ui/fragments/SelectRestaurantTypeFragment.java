/*
 * Lets the user pick one or more restaurant use cases from a multi-choice grid and hands the picks
 * to the host activity. Use cases come from seed-data JSON cached in Preferences. If that cache
 * has none, the fragment downloads fresh seed data, caches it, prefetches event and service
 * images, and only then fills the grid. The continue button starts disabled and is enabled
 * whenever at least one grid item is checked.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.qualeza.android.client.R;
import com.qualeza.model.SeedData;
import com.qualeza.ui.activities.BaseActivity;
import com.qualeza.ui.activities.CreateRestaurantProfileActivity;
import com.qualeza.ui.adapters.GridTypeAdapter;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Preferences;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SelectRestaurantTypeFragment extends Fragment {
	/**
	 * Set in onAttach, which Android calls before onCreateView, so every later callback can use
	 * it; any host that is not a BaseActivity fails the cast there.
	 */
	private BaseActivity mActivity;

	private GridView restaurantUseCaseGridView;

	/**
	 * Kept in grid order and read by both click listeners; it is null until
	 * loadRestaurantUseCaseGridView runs, but the grid has no items before then.
	 */
	private SeedData.CategoryType[] restaurantUseCases;

	public static SelectRestaurantTypeFragment newInstance() {
		return new SelectRestaurantTypeFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_event_type, container, false);
		TextView titleTextView = (TextView) view.findViewById(R.id.title);
		titleTextView.setText("When do you go to restaurants?");
		restaurantUseCaseGridView = (GridView) view.findViewById(R.id.grid);
		restaurantUseCaseGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
		final Button actionButton = (Button) view.findViewById(R.id.pref_continue);

		restaurantUseCaseGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// Rescans on every click instead of counting, because unticking leaves a false
				// entry rather than removing it; e.g. tick position 2 then untick it, get(2) is
				// false and the button is disabled again.
				SparseBooleanArray checkedItemPositions = restaurantUseCaseGridView.getCheckedItemPositions();
				boolean shouldEnableButton = false;
				for (int i = 0; i < restaurantUseCases.length; i++) {
					if (checkedItemPositions.get(i)) {
						shouldEnableButton = true;
						break;
					}
				}
				if (shouldEnableButton) {
					actionButton.setEnabled(true);
					actionButton.setBackgroundResource(R.drawable.button_light_bg);
				} else {
					actionButton.setEnabled(false);
					actionButton.setBackgroundColor(getResources().getColor(R.color.spending_progress_fill_color));
				}
			}
		});

		Gson gson = new Gson();
		SeedData seedData = gson.fromJson(Preferences.getSeedData(mActivity), SeedData.class);
		restaurantUseCases = seedData.getData().getRestaurantUseCases();
		// A cached copy without restaurant use cases triggers a fresh download instead of showing
		// an empty grid.
		if (restaurantUseCases == null) {
			mActivity.showProgress("");
			AppUtils.downloadSeedData(getActivity(), true, new Response.Listener<SeedData>() {
				@Override
				public void onResponse(SeedData seedData) {
					mActivity.hideProgress();

					Gson gson = new Gson();
					// Overwrites the cached JSON and its timestamp, so later parses of
					// Preferences.getSeedData see this copy.
					Preferences.setSeedData(getActivity(), gson.toJson(seedData, SeedData.class));
					Preferences.setLastSeedDataDownloadTime(getActivity(), System.currentTimeMillis());

					// Pre-fetch images for event types and services
					for (SeedData.Type event : seedData.getData().getUpcomingEvent().getEventTypes()) {
						// fetch only warms Picasso's cache with no target view; each URL is the
						// stored base URL plus the item's relative image path.
						Picasso.with(getActivity()).load(Preferences.getImageBaseUrl(getActivity()) + event.getImageUrl()).fetch();
					}
					for (SeedData.Type service : seedData.getData().getUpcomingEvent().getEventCategoryIds()) {
						Picasso.with(getActivity()).load(Preferences.getImageBaseUrl(getActivity()) + service.getImageUrl()).fetch();
					}
					// Reassigns restaurantUseCases from the downloaded data before the adapter is
					// attached.
					loadRestaurantUseCaseGridView(seedData);
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					mActivity.hideProgress();
					GUIUtils.showToast(getActivity(), "some error occurred, please try again");
					// On failure the host activity is closed, since this screen cannot work
					// without use cases.
					mActivity.finish();
				}

			});
		} else {
			loadRestaurantUseCaseGridView(seedData);
		}

		// Starts disabled in the dimmed colour; the item click listener is the only place that
		// enables it.
		actionButton.setBackgroundColor(getResources().getColor(R.color.spending_progress_fill_color));
		actionButton.setEnabled(false);
		actionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SparseBooleanArray checkedItemPositions = restaurantUseCaseGridView.getCheckedItemPositions();
				ArrayList<SeedData.CategoryType> types = new ArrayList<>();
				// Checked grid position i selects restaurantUseCases[i].
				for (int i = 0; i < restaurantUseCases.length; i++) {
					if (checkedItemPositions.get(i))
						types.add(restaurantUseCases[i]);
				}

				if (AppUtils.isNotEmpty(types)) {
					// Only a CreateRestaurantProfileActivity host receives the selection; with any
					// other host the click does nothing.
					if (mActivity instanceof CreateRestaurantProfileActivity) {
						((CreateRestaurantProfileActivity) mActivity).onRestaurantUseCaseSelectionCompleted(types);
					}
				} else {
					GUIUtils.showToast(getActivity(), "Please select when do you go to restaurant.");
				}
			}
		});

		return view;
	}

	private void loadRestaurantUseCaseGridView(SeedData seedData) {
		// Keeps the field and the adapter on the same array, so positions read by the listeners
		// match what is shown.
		restaurantUseCases = seedData.getData().getRestaurantUseCases();
		restaurantUseCaseGridView.setAdapter(new GridTypeAdapter(mActivity, restaurantUseCases, R.layout.item_when_restaurant_list));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the activity is created so its support action bar is available.
		mActivity.getSupportActionBar().setTitle("Restaurants");
		mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AppUtils.sendScreenViewAnalytics(getActivity(), "Create Restaurant Profile - Select When Restaurant");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (BaseActivity) activity;
	}

}
