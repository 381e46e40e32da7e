/*
 * Offers the restaurant food categories from the cached seed data as a multi-choice grid and saves
 * the user's picks to the server. The submit button is enabled only while at least one cell is
 * checked. On submit, the ids of the use-case types from the arguments and the checked food ids
 * are posted to "restaurant_profile". If the reply's reason contains "Success", a completion
 * layout appears with two buttons: one finishes the activity, and the other opens
 * DealsOnMapActivity for the chosen food ids. Any other outcome shows a toast.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.qualeza.android.client.R;
import com.qualeza.model.SeedData;
import com.qualeza.model.UserResponseModel;
import com.qualeza.network.GsonRequest;
import com.qualeza.ui.activities.BaseActivity;
import com.qualeza.ui.activities.DealsOnMapActivity;
import com.qualeza.ui.adapters.GridTypeAdapter;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Preferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectFoodCategoryFragment extends Fragment {

	private BaseActivity mActivity;
	private GridView foodTypeGridView;
	/**
	 * Kept for the network callback, which swaps layouts and wires the completion buttons after
	 * onCreateView has returned.
	 */
	private View view;

	/**
	 * The use-case types travel as a Serializable under "TYPES", which the submit handler reads
	 * back.
	 */
	public static SelectFoodCategoryFragment newInstance(
			ArrayList<SeedData.CategoryType> types) {
		SelectFoodCategoryFragment selectFoodCategoryFragment = new SelectFoodCategoryFragment();
		Bundle args = new Bundle();
		args.putSerializable("TYPES", types);
		selectFoodCategoryFragment.setArguments(args);
		return selectFoodCategoryFragment;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.view = inflater.inflate(R.layout.fragment_event_food, container,
				false);
		final Button actionButton = (Button) this.view
				.findViewById(R.id.pref_continue);
		this.foodTypeGridView = ((GridView) this.view.findViewById(R.id.grid));

		// Multiple choice, so getCheckedItemPositions reports every checked cell.
		this.foodTypeGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
		final SeedData seedData = new Gson().fromJson(
				Preferences.getSeedData(this.mActivity), SeedData.class);

		// Grid position i is foodTypes[i], so the loops over checked positions map positions
		// straight back to ids.
		final SeedData.CategoryType[] foodTypes = seedData.getData()
				.getCategories().getRestaurantProfile().getCategories();
		this.foodTypeGridView.setAdapter(new GridTypeAdapter(this.mActivity,
				foodTypes, R.layout.item_when_restaurant_list));
		this.foodTypeGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// Scans positions 0 to foodTypes.length - 1 after every tap. Any checked
						// cell enables the button with its drawable; none disables it and restores
						// the flat fill colour.
						boolean isAnyItemSelected = false;
						SparseBooleanArray checkedItemPositions = SelectFoodCategoryFragment.this.foodTypeGridView
								.getCheckedItemPositions();
						for (int i = 0; i < foodTypes.length; i++) {
							if (checkedItemPositions.get(i)) {
								isAnyItemSelected = true;
								break;
							}
						}
						if (isAnyItemSelected) {
							actionButton.setEnabled(true);
							actionButton
									.setBackgroundResource(R.drawable.button_light_bg);
						} else {
							actionButton.setEnabled(false);
							actionButton
									.setBackgroundColor(SelectFoodCategoryFragment.this
											.getResources()
											.getColor(
													R.color.spending_progress_fill_color));
						}
					}
				});

		TextView titleTextView = (TextView) this.view
				.findViewById(R.id.title);
		titleTextView
				.setText("Select the types of food you want to receive deals.");

		((InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				getActivity().getWindow().getDecorView().getWindowToken(), 0);

		// The initial state matches an empty selection: disabled with the fill colour.
		actionButton.setBackgroundColor(getResources().getColor(
				R.color.spending_progress_fill_color));
		actionButton.setTextColor(Color.WHITE);
		actionButton.setText(R.string.submit);
		actionButton.setEnabled(false);
		actionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SparseBooleanArray checkedItemPositions = foodTypeGridView
						.getCheckedItemPositions();
				// Declared final because the "see nearby" handler captures it later; it holds the
				// same ids as the JSON array, in grid order.
				final ArrayList<String> selectedFoodTypes = new ArrayList<>();
				JSONArray selectedItemJsonArray = new JSONArray();

				for (int i = 0; i < foodTypes.length; i++) {
					if (checkedItemPositions.get(i)) {
						selectedItemJsonArray.put(foodTypes[i].getId());
						selectedFoodTypes.add(foodTypes[i].getId());
					}

				}
				// Every use-case id is sent, in list order, whatever food is picked.
				ArrayList<SeedData.CategoryType> useCaseTypes = (ArrayList<SeedData.CategoryType>) getArguments()
						.getSerializable("TYPES");
				JSONArray useCaseIdsJsonArray = new JSONArray();
				for (int i = 0; i < useCaseTypes.size(); i++) {
					useCaseIdsJsonArray.put(useCaseTypes.get(i).getId());
				}
				// With an empty selection a toast is shown and nothing is sent.
				if (selectedItemJsonArray.length() > 0) {
					JSONObject json = new JSONObject();
					try {
						json.put("use_case_ids", useCaseIdsJsonArray);
						json.put("food_types", selectedItemJsonArray);
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
					String apiUrl = Preferences.getBaseUrl(getActivity())
							+ "restaurant_profile";
					GsonRequest<UserResponseModel> saveFoodTypesRequest = new GsonRequest<UserResponseModel>(
							getActivity(), apiUrl, UserResponseModel.class, Request.Method.POST,
							json.toString(), null,
							new Response.Listener<UserResponseModel>() {
								public void onResponse(
										UserResponseModel userResponseModel) {
									mActivity.hideProgress();
									boolean success = false;
									String reason = userResponseModel
											.getReason();
									// Success means the reason contains "Success" anywhere,
									// case-sensitively; a null reason counts as failure.
									if ((reason != null)
											&& (reason.indexOf("Success") != -1)) {
										success = true;
									}
									if (success) {
										AppUtils.sendEventAnalytics(getActivity(), "Set Restaurant Profile - API Success");
										SelectFoodCategoryFragment.this
												.mActivity
												.getSupportActionBar()
												.setTitle("All Set!");
										SelectFoodCategoryFragment.this.mActivity
												.getSupportActionBar()
												.setDisplayHomeAsUpEnabled(
														false);
										SelectFoodCategoryFragment.this.view
												.findViewById(
														R.id.select_food_type_layout)
												.setVisibility(View.GONE);
										SelectFoodCategoryFragment.this.view
												.findViewById(
														R.id.restaurant_profiling_done_layout)
												.setVisibility(View.VISIBLE);
										SelectFoodCategoryFragment.this.mActivity
												.disableBackButton();
										SelectFoodCategoryFragment.this.view
												.findViewById(R.id.return_back)
												.setOnClickListener(
														new View.OnClickListener() {
															public void onClick(
																	View view) {
																SelectFoodCategoryFragment.this
																		.getActivity()
																		.finish();
															}
														});

										SelectFoodCategoryFragment.this.view
												.findViewById(R.id.see_nearby)
												.setOnClickListener(
														new View.OnClickListener() {
															public void onClick(
																	View view) {
																Intent i = new Intent(
																		getActivity(),
																		DealsOnMapActivity.class);
																// The ids are passed as a String[] extra named
																// "category_id", and this activity finishes once the
																// map is started.
																i.putExtra(
																		"category_id",
																		selectedFoodTypes
																				.toArray(new String[selectedFoodTypes
																						.size()]));
																getActivity()
																		.startActivity(
																				i);
																getActivity()
																		.finish();
															}
														});
										AppUtils.sendScreenViewAnalytics(getActivity(), "Restaurant Profile  - All Set");
									} else {
										// Server-side failures get a fixed retry message rather
										// than the reason.
										AppUtils.sendEventAnalytics(getActivity(), "Set Restaurant Profile - API Failure");
										GUIUtils.showToast(
												SelectFoodCategoryFragment.this.getActivity(),
												"Error while saving  information. Please try again.");
									}
								}
							}, new Response.ErrorListener() {
								// Network and HTTP errors hide the indicator and toast Volley's
								// message.
								public void onErrorResponse(
										VolleyError volleyError) {
									mActivity.hideProgress();

									GUIUtils.showToast(
											SelectFoodCategoryFragment.this.getActivity(),
											volleyError.getMessage(), Toast.LENGTH_SHORT);
								}
							});
					// mActivity is declared as BaseActivity, so this test fails only when it is
					// null; then neither the progress indicator nor the request happens.
					if ((SelectFoodCategoryFragment.this.mActivity instanceof BaseActivity)) {
						SelectFoodCategoryFragment.this.mActivity.showProgress("");

						SelectFoodCategoryFragment.this.mActivity.processRequest(saveFoodTypesRequest);
					}
				} else {
					GUIUtils.showToast(SelectFoodCategoryFragment.this.getActivity(), "Please select at least one food");
				}
			}
		});

		return this.view;
	}

	/**
	 * The title is fixed to "Food" and up navigation is off. Screen views are reported to both
	 * analytics helpers.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.mActivity.getSupportActionBar().setTitle("Food");
		this.mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		AppUtils.sendScreenViewAnalytics(getActivity(), "Select Food Type");
		AppUtils.sendLocalyticsScreenViewAnalytics(getActivity(), "SelectFood");
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is not a BaseActivity.
		this.mActivity = ((BaseActivity) activity);
	}
}
