/*
 * Lets the user choose deal providers from the stored seed data in a multi-choice grid, checking
 * in advance those whose app package is installed on the device. Submitting posts a JSON body
 * holding the chosen ids and the installed ids to the server's deal_providers endpoint through the
 * host's request queue, with a progress indicator shown. A response whose reason contains
 * "Success" passes the hasSkipped argument to the BankStuffActivity host; any other response or a
 * network error shows a toast. The host is stored in onAttach and must extend BaseActivity.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.content.pm.PackageManager;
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
import com.qualeza.ui.activities.BankStuffActivity;
import com.qualeza.ui.activities.BaseActivity;
import com.qualeza.ui.adapters.GridTypeAdapter;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Log;
import com.qualeza.util.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class SelectDealProviderFragment.
 */
public class SelectDealProviderFragment extends Fragment {

	/** The m activity. */
	private BaseActivity mActivity;

	/** The deal provider type grid view. */
	private GridView dealProviderTypeGridView;

	/**
	 * Instantiates SelectDealProviderFragment
	 * 
	 * @param hasSkipped
	 *            the hasSkipped flag
	 * @return the select deal provider fragment
	 */
	public static SelectDealProviderFragment newInstance(boolean hasSkipped) {
		SelectDealProviderFragment selectDealProviderFragment = new SelectDealProviderFragment();
		Bundle bundle = new Bundle();
		// hasSkipped is read back from the arguments only on a successful response, to pass on to
		// dealProviderSelectionComplete.
		bundle.putBoolean("hasSkipped", hasSkipped);
		selectDealProviderFragment.setArguments(bundle);
		return selectDealProviderFragment;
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
		dealProviderTypeGridView = (GridView) view.findViewById(R.id.grid);
		// Multiple choice mode lets the grid hold the checked positions that the click listener,
		// the submit handler and the pre-selection loop all use.
		dealProviderTypeGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

		// Disable the back button
		mActivity.disableBackButton();

		Gson gsonInstance = new Gson();
		// The seed JSON is parsed each time the view is built, and the provider array is final so
		// the listeners can capture it.
		SeedData seedData = gsonInstance.fromJson(
				Preferences.getSeedData(mActivity), SeedData.class);
		final SeedData.DealProvider[] dealProviders = seedData.getData()
				.getDealProviders();
		dealProviderTypeGridView.setAdapter(new GridTypeAdapter(mActivity,
				dealProviders));

		// Enables form submission if one or more data items is selected
		dealProviderTypeGridView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						SparseBooleanArray checkedItemPositions = dealProviderTypeGridView
								.getCheckedItemPositions();

						boolean isClicked = false;
						// The scan stops at the first checked position found; if none is found,
						// the button is disabled again.
						for (int i = 0; i < dealProviders.length; i++) {
							if (checkedItemPositions.get(i)) {
								isClicked = true;
								break;
							}
						}
						if (isClicked){
							actionButton.setEnabled(true);
							actionButton
									.setBackgroundResource(R.drawable.button_black_bg);
						}
						else {
							actionButton.setEnabled(false);
							actionButton
									.setBackgroundColor(getResources()
											.getColor(
													R.color.spending_progress_fill_color));
						}
					}
				});

		TextView titleTextView = (TextView) view
				.findViewById(R.id.title);
		titleTextView
				.setText("Select the providers you want to receive deals.\n\nExampleApp finds the perfect deal and deep-links you to their app.");

		// Hide onscreen keyboard
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// The decor view's window token is used, so the keyboard is dismissed for the whole
		// window, not just this fragment's views.
		inputMethodManager.hideSoftInputFromWindow(
				getActivity().getWindow().getDecorView().getWindowToken(), 0);

		// Submit button
		actionButton.setBackgroundColor(getResources().getColor(
				R.color.spending_progress_fill_color));
		actionButton.setTextColor(Color.WHITE);
		actionButton.setText(R.string.submit);
		// The button starts disabled, but the pre-selection loop at the end of this method enables
		// it when any provider app is installed.
		actionButton.setEnabled(false);

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SparseBooleanArray checkedItemPositions = dealProviderTypeGridView
						.getCheckedItemPositions();
				JSONArray selectedItemJsonArray = new JSONArray();
				JSONArray installedItemJsonArray = new JSONArray();
				// Selection and installation are checked separately for each provider; with three
				// providers, 0 and 2 checked and only provider 1's app installed, selected is
				// [id0, id2] and installed is [id1].
				for (int i = 0; i < dealProviders.length; i++) {
					if (checkedItemPositions.get(i)) {
						selectedItemJsonArray.put(dealProviders[i].getId());
					}

					if (isAppInstalled(dealProviders[i].getPackageName())) {
						installedItemJsonArray.put(dealProviders[i].getId());
					}
				}
				if (selectedItemJsonArray.length() > 0) {
					JSONObject postObject = new JSONObject();
					// If a put throws, the stack trace is printed and the body is sent with only
					// the keys already added.
					try {
						postObject.put("selected", selectedItemJsonArray);
						postObject.put("installed", installedItemJsonArray);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The endpoint name is appended directly to the stored base URL, with no
					// separator added.
					String urlString = Preferences
							.getBaseUrl(getActivity()) + "deal_providers";
					GsonRequest<UserResponseModel> requestObject = new GsonRequest<UserResponseModel>(
							getActivity(), urlString, UserResponseModel.class,
							Request.Method.POST, postObject.toString(), null,
							new Response.Listener<UserResponseModel>() {
								@Override
								public void onResponse(
										UserResponseModel userResponseModel) {
									// Progress is hidden first in both the response and error
									// paths, matching the showProgress call made before sending.
									mActivity.hideProgress();
									String status = userResponseModel
											.getReason();
									// Success means the reason contains "Success" anywhere, so
									// "Success: saved" counts, while a null reason counts as
									// failure.
									boolean isDealProvidersRegistered = (status != null && status
											.indexOf("Success") != -1);
									if (isDealProvidersRegistered) {
										// The cast on success holds because the request is sent
										// only when the host is a BankStuffActivity.
										AppUtils.sendEventAnalytics(getActivity(), "Select Deal Providers - API Success");
										((BankStuffActivity) mActivity).dealProviderSelectionComplete(getArguments().getBoolean("hasSkipped"));
									} else {
										AppUtils.sendEventAnalytics(getActivity(), "Select Deal Providers - API Failure");
										GUIUtils.showToast(
												getActivity(),
												"Error while saving deal providers information. Please try again.");
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(
										VolleyError volleyError) {
									mActivity.hideProgress();
									// The error toast shows the VolleyError's message as it is.
									GUIUtils.showToast(getActivity(),
											volleyError.getMessage(),
											Toast.LENGTH_SHORT);
								}
							});
					// The request is queued, with progress shown, only for a BankStuffActivity
					// host; for any other host nothing is sent.
					if (mActivity instanceof BankStuffActivity) {
						mActivity.showProgress("");
						mActivity.processRequest(requestObject);
					}
				} else {
					GUIUtils.showToast(getActivity(),
							"Please select at least one deal provider");
				}
			}
		});
		
		// Pre-select providers whose apps are installed
		for (int i = 0; i < dealProviders.length; i++) {
			// setItemChecked does not trigger the item click listener, so the loop enables the
			// button itself for each installed provider it checks.
			SeedData.DealProvider dealProvider = dealProviders[i];
			if (isAppInstalled(dealProvider.getPackageName())) {
				dealProviderTypeGridView.setItemChecked(i, true);
				actionButton.setEnabled(true);
				actionButton
						.setBackgroundResource(R.drawable.button_black_bg);
			}
		}
		
		return view;
	}

	/**
	 * Returns true unless getPackageInfo throws NameNotFoundException, in which case the package
	 * name and message are logged; it runs once per provider here and again on every submit.
	 */
	private boolean isAppInstalled(String packageName) {
		PackageManager pm = getActivity().getPackageManager();
		boolean appInstalled = true;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(packageName + " -- " + e.getMessage());
			appInstalled = false;
		}
		return appInstalled;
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
		// The title and the hidden up arrow are set once the host activity is fully created.
		mActivity.getSupportActionBar().setTitle("Your Deal Providers");
		mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		AppUtils.sendScreenViewAnalytics(getActivity(), "Select Deal Providers");
		AppUtils.sendLocalyticsScreenViewAnalytics(getActivity(), "SelectDealProviders");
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
