/*
 * Shows the onboarding welcome screen and logs its view. One button records an event and opens the
 * product tour, and the other records an event and asks the host activity to load the get-started
 * flow.
 */
package com.qualeza.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.qualeza.android.client.R;
import com.qualeza.ui.activities.LandingActivity;
import com.qualeza.ui.activities.WelcomeActivity;
import com.qualeza.util.AppUtils;

public class WelcomeFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.onboarding_welcome, container, false);
		AppUtils.sendScreenViewAnalytics(getActivity(),R.string.qualeza_welcome_screen);
		
		Button learnMore = (Button) view.findViewById(R.id.learn_more);
		Button getStarted = (Button) view.findViewById(R.id.get_started);
		
		learnMore.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				AppUtils.sendEventAnalytics(getActivity(),R.string.clicked_on_product_tour);
				Intent i = new Intent(getActivity(), LandingActivity.class);
				// Started from the host activity rather than the fragment, so request code 102
				// returns to the activity's onActivityResult.
				getActivity().startActivityForResult(i, 102);
			}});
		
		getStarted.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The host must be a WelcomeActivity, or the cast that follows throws when this
				// button is tapped.
				AppUtils.sendEventAnalytics(getActivity(),R.string.clicked_on_get_started);
				((WelcomeActivity)getActivity()).loadGetStarted(false);
			}});
		
		return view;
	}
}
