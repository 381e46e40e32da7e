/*
 * Shows a screen of alert preferences. The activity hosts one fragment that holds two groups of
 * toggle-style buttons (days and locations) and a two-thumb range bar for a time window. A button
 * click recolors its group so the tapped button looks selected and its two siblings look
 * unselected, and the chosen id is kept in a field. Moving either thumb writes the matching hour
 * labels into the start and end text views. The save button reads the thumb indices back from the
 * range bar and logs them.
 */
package com.qualeza.ui.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.qualeza.android.client.R;
import com.qualeza.util.Log;
import com.qualeza.view.rangebar.RangeBar;

@SuppressWarnings("deprecation")
public class AlertPreferencesActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general);
		// The up arrow is enabled only when the activity was opened with the edit-settings action;
		// other launches leave the home button in its default state.
		if (getSupportActionBar() != null
				&& getIntent().getAction() != null
				&& getIntent().getAction().equals(
						"com.qualeza.action.EDIT_ALERT_SETTINGS")) {
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// On recreation the fragment manager restores the existing fragment, so adding it again
		// here would put a second copy in the container.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home item just closes this activity; the call still falls through to the superclass
		// so its own handling runs.
		case android.R.id.home:
			finish();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void goToNextScreen() {
		if (getIntent().getAction() == null
				|| !getIntent().getAction().equals(
						"com.qualeza.action.EDIT_DEAL_CATEGORIES")) {

			Intent i = new Intent(this, BankStuffActivity.class);
			startActivity(i);
		}
		finish();
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment implements
			View.OnClickListener {

		private RangeBar rangeBar;

		private AlertPreferencesActivity mActivity;

		private Button allDays;
		private Button weekEnds;
		private Button weekDays;

		/**
		 * Ids of the currently chosen button in each group; they start at all days and not home,
		 * and onClick overwrites them.
		 */
		private int selectedDayBtnId = R.id.all_days;
		private int selectedLocationBtnId = R.id.not_home;

		private Button allLocations;
		private Button notHome;
		private Button notWork;

		/**
		 * Resolved once in onCreateView and shared by both recoloring helpers, so the selected and
		 * unselected styles swap the same color between background and text.
		 */
		private int colorPrimaryDark;

		/**
		 * Hour labels indexed 0 to 23 by thumb position; a thumb index outside that range would
		 * throw when looked up.
		 */
		private final String[] TIMES = { "12 AM", "1 AM", "2 AM", "3 AM",
				"4 AM", "5 AM", "6 AM", "7 AM", "8 AM", "9 AM", "10 AM",
				"11 AM", "12 PM", "1 PM", "2 PM", "3 PM", "4 PM", "5 PM",
				"6 PM", "7 PM", "8 PM", "9 PM", "10 PM", "11 PM" };

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(R.layout.fragment_alert_preferences,
					container, false);
			colorPrimaryDark = getResources().getColor(R.color.color_primary_dark);
			allDays = (Button) rootView.findViewById(R.id.all_days);
			weekEnds = (Button) rootView.findViewById(R.id.weekends);
			weekDays = (Button) rootView.findViewById(R.id.weekdays);

			allLocations = (Button) rootView.findViewById(R.id.all_locations);
			notHome = (Button) rootView.findViewById(R.id.not_home);
			notWork = (Button) rootView.findViewById(R.id.not_work);

			rangeBar = (RangeBar) rootView.findViewById(R.id.time_of_day);
			allDays.setOnClickListener(this);
			weekEnds.setOnClickListener(this);
			weekDays.setOnClickListener(this);

			allLocations.setOnClickListener(this);
			notHome.setOnClickListener(this);
			notWork.setOnClickListener(this);
			
			rootView.findViewById(R.id.save_alert_prefs).setOnClickListener(this);

			final TextView leftTextView = (TextView) rootView
					.findViewById(R.id.start_time);

			final TextView rightTextView = (TextView) rootView
					.findViewById(R.id.end_time);

			rangeBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {

				@Override
				public void onIndexChangeListener(RangeBar rangeBar,
						int leftThumbIndex, int rightThumbIndex) {
					leftTextView.setText(TIMES[leftThumbIndex]);
					rightTextView.setText(TIMES[rightThumbIndex]);

				}
			});
			// The starting window is index 6 to 22, which the label table maps to "6 AM" and "10
			// PM".
			rangeBar.setThumbIndices(6, 22);
			return rootView;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The cast ties this fragment to this activity; attaching it to any other activity
			// throws ClassCastException.
			mActivity = (AlertPreferencesActivity) activity;
		}

		@Override
		public void onClick(View v) {
			
			// Each group behaves like a radio group: the tapped button gets the dark background
			// and white text, and the other two get a transparent background and dark text. For
			// example, tapping weekends stores R.id.weekends and dims all days and weekdays, while
			// the location group is left untouched.
			switch (v.getId()) {
			case R.id.all_days:
				selectedDayBtnId = R.id.all_days;
				makeAButtonSelected(allDays);
				makeAButtonUnselected(weekDays);
				makeAButtonUnselected(weekEnds);
				break;

			case R.id.weekends:
				selectedDayBtnId = R.id.weekends;
				makeAButtonSelected(weekEnds);
				makeAButtonUnselected(allDays);
				makeAButtonUnselected(weekDays);
				break;

			case R.id.weekdays:
				selectedDayBtnId = R.id.weekdays;
				makeAButtonSelected(weekDays);
				makeAButtonUnselected(allDays);
				makeAButtonUnselected(weekEnds);
				break;

			case R.id.all_locations:
				selectedLocationBtnId = R.id.all_locations;
				makeAButtonSelected(allLocations);
				makeAButtonUnselected(notHome);
				makeAButtonUnselected(notWork);
				break;

			case R.id.not_home:
				selectedLocationBtnId = R.id.not_home;
				makeAButtonSelected(notHome);
				makeAButtonUnselected(allLocations);
				makeAButtonUnselected(notWork);
				break;

			case R.id.not_work:
				selectedLocationBtnId = R.id.not_work;
				makeAButtonSelected(notWork);
				makeAButtonUnselected(notHome);
				makeAButtonUnselected(allLocations);
				break;
				
				
			case R.id.save_alert_prefs:
				Log.d("left index : "+rangeBar.getLeftIndex());
				Log.d("right index : "+rangeBar.getRightIndex());
				break;

			default:
				break;
			}
		}

		private void makeAButtonSelected(Button v) {
			v.setBackgroundColor(colorPrimaryDark);
			v.setTextColor(Color.WHITE);
		}

		private void makeAButtonUnselected(Button v) {
			v.setBackgroundColor(Color.TRANSPARENT);
			v.setTextColor(colorPrimaryDark);
		}

	}

}
