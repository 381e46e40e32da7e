/*
 * Lets the user pick a date for an event whose type and service categories were passed in, then
 * registers that event with the server. newInstance stores both in the arguments, and onAttach
 * keeps the host cast to BaseActivity. The continue button accepts only a date strictly after
 * today. It then posts the key, user token, date, type and the flattened category ids to
 * "upcoming_event". If the reply's reason contains "Success", the picker layout is swapped for a
 * completion layout whose exit button finishes the activity; otherwise a toast shows the reason or
 * the error message.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.qualeza.android.client.R;
import com.qualeza.model.SeedData;
import com.qualeza.model.UserResponseModel;
import com.qualeza.network.GsonRequest;
import com.qualeza.ui.activities.BaseActivity;
import com.qualeza.util.AppConstants;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Log;
import com.qualeza.util.Preferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectEventDateFragment extends Fragment implements AppConstants {

	/**
	 * Set in onAttach, before onCreateView and onActivityCreated run; used for preferences, the
	 * progress indicator, request dispatch and the action bar.
	 */
	private BaseActivity mActivity;
	/**
	 * Kept as a field because the network callback runs after onCreateView has returned and still
	 * needs to find the sub text and the two layouts.
	 */
	private View view;
	/**
	 * Read from the arguments in onCreateView; the success message reuses its name.
	 */
	private SeedData.Type type;

	/**
	 * Both values are stored as Serializable under "EVENT_TYPE" and "EVENT_CATEGORIES", which
	 * onCreateView and the click handler read back, so the fragment relies on being built through
	 * this method.
	 */
	public static SelectEventDateFragment newInstance(
			ArrayList<SeedData.Type> services, SeedData.Type type) {
		SelectEventDateFragment selectEventDateFragment = new SelectEventDateFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("EVENT_TYPE", type);
		bundle.putSerializable("EVENT_CATEGORIES", services);
		selectEventDateFragment.setArguments(bundle);
		return selectEventDateFragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.view = inflater.inflate(R.layout.fragment_event_date, container,
				false);
		this.type = (SeedData.Type) getArguments().getSerializable("EVENT_TYPE");
		TextView title = (TextView) this.view
				.findViewById(R.id.title);
		title.setText("Select the date of your " + this.type.getName());
		this.view.findViewById(R.id.pref_continue).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						DatePicker datePicker = (DatePicker) view
								.findViewById(R.id.event_date);
						// Starts from the current instant, then takes its day, month and year from
						// the picker and zeroes the time, so the comparison below is by whole
						// days.
						Calendar calendar = Calendar.getInstance();

						calendar.set(Calendar.DAY_OF_MONTH,
								datePicker.getDayOfMonth());
						// DatePicker months are zero-based like Calendar.MONTH, so the value is
						// passed through unchanged.
						calendar.set(Calendar.MONTH, datePicker.getMonth());
						calendar.set(Calendar.YEAR, datePicker.getYear());
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);

						// Today is cut to midnight too, and after() is strict. Picking the 10th on
						// the 10th gives two equal midnights and is rejected; the 11th is
						// accepted.
						Calendar today = Calendar.getInstance();
						today.set(Calendar.HOUR_OF_DAY, 0);
						today.set(Calendar.MINUTE, 0);
						today.set(Calendar.SECOND, 0);
						today.set(Calendar.MILLISECOND, 0);
						if (calendar.after(today)) {
							try {
								// Month and day are zero-padded to two digits, and the date is
								// formatted in the device's default time zone, in ASCII digits.
								SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
										"yyyy-MM-dd", Locale.US);
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("api_key", Preferences
										.getApiKey(mActivity));
								jsonObject.put("user_token", Preferences
										.getUserToken(mActivity));
								jsonObject.put("date", simpleDateFormat
										.format(calendar.getTime()));
								// Reads the type from the arguments again; it is the same value
								// held in the field.
								SeedData.Type type = (SeedData.Type) getArguments()
										.getSerializable("EVENT_TYPE");
								jsonObject.put("type", type.getType());

								// Appends every id of every category type in list order, keeping
								// duplicates; an empty list sends an empty "category_ids" array.
								ArrayList<SeedData.Type> categories = (ArrayList<SeedData.Type>) getArguments()
										.getSerializable("EVENT_CATEGORIES");
								JSONArray jsonArray = new JSONArray();
								for (SeedData.Type cat : categories) {
									String[] cats = cat.getCategoryIds();
									for (String categoryId : cats) {
										jsonArray.put(categoryId);
									}
								}
								jsonObject.put("category_ids", jsonArray);
								GsonRequest<UserResponseModel> request = new GsonRequest<UserResponseModel>(
										SelectEventDateFragment.this.mActivity,
										Preferences
												.getBaseUrl(SelectEventDateFragment.this.mActivity)
												+ "upcoming_event",
										UserResponseModel.class, Request.Method.POST, jsonObject
												.toString(), null,
										new Response.Listener<UserResponseModel>() {
											public void onResponse(
													UserResponseModel response) {
												mActivity.hideProgress();
												// Success means the reason contains "Success"
												// anywhere, case-sensitively. "Success" and "Event
												// Success" pass, while "success" and a null reason
												// count as failure.
												boolean success = false;
												String result = response
														.getReason();
												if ((result != null)
														&& (result
																.indexOf("Success") != -1)) {
													success = true;
												}
												// The success path locks the flow: up navigation and
												// the back button are disabled, so the exit button
												// is the way out.
												if (success) {
													SelectEventDateFragment.this.mActivity
															.getSupportActionBar()
															.setTitle("All Set!");
													SelectEventDateFragment.this.mActivity
															.getSupportActionBar()
															.setDisplayHomeAsUpEnabled(
																	false);
													TextView subText = (TextView) SelectEventDateFragment.this.view
															.findViewById(R.id.sub_text);
													subText.setText("We will notify you of relevant beauty deals so that you look fabulous on your "
															+ SelectEventDateFragment.this.type.getName()
															+ ".");
													SelectEventDateFragment.this.view
															.findViewById(
																	R.id.select_event_date_layout)
															.setVisibility(
																	View.GONE);
													SelectEventDateFragment.this.view
															.findViewById(
																	R.id.event_creation_done_layout)
															.setVisibility(
																	View.VISIBLE);
													SelectEventDateFragment.this.mActivity
															.disableBackButton();
													SelectEventDateFragment.this.view
															.findViewById(
																	R.id.exit)
															.setOnClickListener(
																	new View.OnClickListener() {
																		public void onClick(
																				View view) {
																			SelectEventDateFragment.this
																					.getActivity()
																					.finish();
																		}
																	});
													AppUtils.sendScreenViewAnalytics(
															SelectEventDateFragment.this
																	.getActivity(),
															"Create Event - All Set");
												} else {
													AppUtils.sendEventAnalytics(
															SelectEventDateFragment.this
																	.getActivity(),
															"Create Event - API Failure");
													SelectEventDateFragment.this
															.onFailure(result);
												}
											}
										},
										new Response.ErrorListener() {
											public void onErrorResponse(
													VolleyError volleyError) {
												SelectEventDateFragment.this.mActivity
														.hideProgress();
												// Network and HTTP errors are reported with Volley's
												// message, which is passed on as it is.
												SelectEventDateFragment.this
														.onFailure(volleyError
																.getMessage());
											}
										});
								// Caching is off, so each tap sends a new POST.
								request.setShouldCache(false);
								// The indicator is shown before the request is queued, and both
								// listeners hide it again.
								SelectEventDateFragment.this.mActivity
										.showProgress("");
								SelectEventDateFragment.this.mActivity
										.processRequest(request);
							} catch (JSONException jsex) {
								// A JSON failure is only logged, and no request or progress
								// indicator follows.
								Log.e("JSONException", jsex);
							}
						} else {
							// Reached for today or any past date.
							GUIUtils.showToast(
									SelectEventDateFragment.this.getActivity(),
									"Please select a future event date.");
						}
					}
				});
		return this.view;
	}

	/**
	 * Shows the message as a short toast and logs it.
	 */
	private void onFailure(String message) {
		GUIUtils.showToast(getActivity(), message, Toast.LENGTH_SHORT);
		Log.e("event creation failed: " + message);
	}

	/**
	 * Runs after onAttach, so mActivity is set; the title becomes "<type name> Date".
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SeedData.Type type = (SeedData.Type) getArguments().getSerializable(
				"EVENT_TYPE");
		this.mActivity.getSupportActionBar().setTitle(
				type.getName() + " Date");
		this.mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AppUtils.sendScreenViewAnalytics(getActivity(),
				"Create Event - Select Event Date");
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is not a BaseActivity.
		this.mActivity = ((BaseActivity) activity);
	}
}
