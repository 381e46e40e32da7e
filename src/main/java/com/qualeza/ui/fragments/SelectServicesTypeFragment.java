/*
 * Shows the beauty services from cached seed data in a grid, titled with the event type passed to
 * newInstance, and passes the checked services together with that type to the host activity. The
 * type travels in the fragment arguments under "EVENT_TYPE" and is read back both for the title
 * and on continue.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qualeza.android.client.R;
import com.qualeza.model.SeedData;
import com.qualeza.ui.activities.BaseActivity;
import com.qualeza.ui.activities.CreateEventActivity;
import com.qualeza.ui.adapters.GridTypeAdapter;
import com.qualeza.util.AppConstants;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Preferences;

import java.util.ArrayList;

public class SelectServicesTypeFragment extends Fragment implements AppConstants {

	private BaseActivity mActivity;

	private GridView servicesTypeGridView;

	/**
	 * Storing the type in the arguments Bundle keeps it available when the framework recreates the
	 * fragment; the same key is read in onCreateView and onClick.
	 */
	public static SelectServicesTypeFragment newInstance(SeedData.Type type) {
		SelectServicesTypeFragment fragment = new SelectServicesTypeFragment();
		Bundle args = new Bundle();
		args.putSerializable("EVENT_TYPE", type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_select_services_type, container, false);
		servicesTypeGridView = (GridView) view.findViewById(R.id.grid);
		Gson gson = new Gson();
		// Parses the seed-data JSON cached in Preferences; its event category ids serve as the
		// service list, in grid order.
		final SeedData seedData = gson.fromJson(Preferences.getSeedData(mActivity), SeedData.class);
		final SeedData.Type[] services = seedData.getData().getUpcomingEvent().getEventCategoryIds();
		servicesTypeGridView.setAdapter(new GridTypeAdapter(mActivity, services, R.layout.item_when_restaurant_list));
		TextView titleTextView = (TextView) view.findViewById(R.id.title);
		SeedData.Type type = (SeedData.Type) getArguments().getSerializable("EVENT_TYPE");
		titleTextView.setText("What beauty services do you need for your " + type.getName() + "?");

		view.findViewById(R.id.pref_continue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A zero count means nothing is ticked, so the user gets a prompt instead of an
				// empty list.
				if (servicesTypeGridView.getCheckedItemCount() > 0) {
					SparseBooleanArray checkedItemPositions = servicesTypeGridView.getCheckedItemPositions();
					ArrayList<SeedData.Type> selectedServices = new ArrayList<>();
					// Grid positions are indices into services. Position 3 checked selects
					// services[3].
					for (int i = 0; i < services.length; i++) {
						if (checkedItemPositions.get(i))
							selectedServices.add(services[i]);
					}

					// Sends the list and the type re-read from the arguments; a host other than
					// CreateEventActivity receives nothing.
					if (mActivity instanceof CreateEventActivity) {
						((CreateEventActivity) mActivity).onServiceSelectionCompleted(selectedServices, (SeedData.Type) getArguments().getSerializable("EVENT_TYPE"));
					}
				} else {
					GUIUtils.showToast(getActivity(), "Please select at least one service.");
				}
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set here because the support action bar belongs to the host activity, which is ready at
		// this point.
		mActivity.getSupportActionBar().setTitle("Beauty Services");
		mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AppUtils.sendScreenViewAnalytics(getActivity(), "Create Event - Select Services Type");
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Held for the action bar and the hand-off on continue; a host that is not a BaseActivity
		// fails this cast.
		mActivity = (BaseActivity) activity;
	}
}
