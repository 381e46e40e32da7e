/*
 * Shows the upcoming-event types from the cached seed data in a grid and remembers the last tapped
 * cell. The continue button passes that type to the host's onEventSelectionCompleted when the host
 * is a CreateEventActivity. If nothing has been tapped, it shows a toast instead.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.gson.Gson;
import com.qualeza.android.client.R;
import com.qualeza.model.SeedData;
import com.qualeza.ui.activities.BaseActivity;
import com.qualeza.ui.activities.CreateEventActivity;
import com.qualeza.ui.adapters.GridTypeAdapter;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Preferences;

public class SelectEventTypeFragment extends Fragment {

	private BaseActivity mActivity;
	private GridView eventTypeGridView;
	/**
	 * -1 means nothing has been tapped. Each tap overwrites it, so only the last one counts.
	 */
	private int selectedItem = -1;

	public static SelectEventTypeFragment newInstance() {
		return new SelectEventTypeFragment();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_event_type, container,
				false);
		this.eventTypeGridView = ((GridView) v.findViewById(R.id.grid));
		Gson gson = new Gson();
		
		// The seed data is parsed from the JSON string in preferences each time the view is built;
		// mActivity is already set by onAttach.
		final SeedData seedData = gson.fromJson(Preferences.getSeedData(this.mActivity), SeedData.class);
		
		eventTypeGridView.setAdapter(new GridTypeAdapter(mActivity,
				seedData.getData().getUpcomingEvent()
						.getEventTypes()));
		this.eventTypeGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,
							View v, int position, long id) {
						selectedItem = position;
					}
				});
		View actionButton = v.findViewById(R.id.pref_continue);
		actionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (selectedItem != -1) {
					// With any other host activity the tap does nothing.
					if (mActivity instanceof CreateEventActivity) {
						((CreateEventActivity) mActivity).onEventSelectionCompleted(seedData
								.getData()
								.getUpcomingEvent()
								.getEventTypes()[selectedItem]);
					}
				} else {
					GUIUtils.showToast(SelectEventTypeFragment.this.getActivity(), "Please select an event type");
				}
			}
		});
		return v;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.mActivity.getSupportActionBar().setTitle("Event Type");
		this.mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AppUtils.sendScreenViewAnalytics(getActivity(),
				"Create Event - Select Event Type");
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = ((BaseActivity) activity);
	}
}
