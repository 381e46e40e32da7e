/*
 * Lists the user's active linked bank credentials and lets them add or disable one. The activity
 * only hosts PlaceholderFragment, which owns a Volley queue for the life of its view, fetches the
 * list with a GET, and on success fills a list whose rows each open a disable prompt. Confirming
 * the prompt sends a DELETE for that bank's site id and reloads the list on success; a successful
 * return from the add-bank action also reloads. Each request shows the activity's progress
 * indicator, and each success or error callback hides it.
 */
package com.qualeza.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.qualeza.android.client.R;
import com.qualeza.model.Bank;
import com.qualeza.model.LinkedBanks;
import com.qualeza.model.UserResponseModel;
import com.qualeza.network.GsonRequest;
import com.qualeza.ui.adapters.LinkedBankListAdapter;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Preferences;

public class LinkedBanksActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_general);

        AppUtils.sendScreenViewAnalytics(this, getString(R.string.linked_bank_accounts));
        AppUtils.sendLocalyticsScreenViewAnalytics(this,"LinkedBankAccounts");

		getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on first creation; after recreation the fragment manager restores the fragment, and
        // adding another would stack a second copy.
        if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment())
					.commit();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        // The home arrow closes the screen, but the item still goes on to super and its return
        // value is used.
        case android.R.id.home:
        	finish();
            break;
	    }
		return super.onOptionsItemSelected(item);
	}

	public static class PlaceholderFragment extends Fragment implements Response.Listener<LinkedBanks>, Response.ErrorListener {
		
		/**
		 * Created in onCreateView and stopped in onDestroyView; the list request and disable
		 * requests both go through it.
		 */
		private RequestQueue mRequestQueue;
		private GsonRequest<LinkedBanks> mRequest;
		/**
		 * Set in onAttach, which runs before onCreateView, so loadBanks can already use it from
		 * there.
		 */
		private LinkedBanksActivity mActivity;
		private ListView bankListView;
		private Button addBankAccountButton;
		private LinkedBanks linkedBanks;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_linked_banks,
					container, false);
			mRequestQueue = Volley.newRequestQueue(getActivity());
			
			bankListView = (ListView) rootView.findViewById(R.id.banks);
			addBankAccountButton = (Button) rootView.findViewById(R.id.add_bank);
			
			addBankAccountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Launched from the fragment so the result comes back to this fragment's
					// onActivityResult under code 100.
					Intent i = new Intent("com.qualeza.action.ADD_BANK");
					startActivityForResult(i, 100);
				}
			});
			
			loadBanks();
			
			return rootView;
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			// The queue made with this view stops with it.
			mRequestQueue.stop();
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mActivity = (LinkedBanksActivity) activity;
		}

		private void loadBanks() {
			// The preferences base URL plus the endpoint path, with only_active=true as a query
			// parameter.
			String URL = Preferences.getBaseUrl(getActivity()) + "site_credentials?only_active=true";
			mRequest = new GsonRequest<LinkedBanks>(getActivity(), URL, LinkedBanks.class, Request.Method.GET, null, null, this, this);
			// Caching is off so a reload after adding or disabling a bank fetches fresh data
			// instead of a stored reply.
			mRequest.setShouldCache(false);
			mRequestQueue.add(mRequest);
			mActivity.showProgress(getString(R.string.getting_deals));
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			mActivity.hideProgress();
			GUIUtils.showToast(getActivity(), error.getMessage(), Toast.LENGTH_SHORT);
		}

		@Override
		public void onResponse(final LinkedBanks linkedBanks) {
			mActivity.hideProgress();
			// Success needs a non-null reply whose status code equals "success" exactly; a null
			// status or any other value fails.
			boolean isSuccess = true;
			if(linkedBanks != null) {
				if(linkedBanks.getStatusCode() == null) {
					isSuccess = false;
				} else if(!linkedBanks.getStatusCode().equals("success")) {
					isSuccess = false;
				}
			} else {
				isSuccess = false;
			}
			if(isSuccess) {
				// Kept so the row click handler can look up the tapped bank by position in the
				// same data the adapter shows.
				this.linkedBanks = linkedBanks;
				// A null or empty bank list hides the list view rather than showing an empty one.
				if(linkedBanks.getData() != null && linkedBanks.getData().size() > 0) {
					bankListView.setVisibility(View.VISIBLE);
					bankListView.setAdapter(new LinkedBankListAdapter(getActivity(), linkedBanks, "#252525"));
					
					bankListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								final View view, final int position, long id) {
							// Positions map straight into getData() because the adapter was built
							// from this same object.
							final LinkedBanks.Data bankData = PlaceholderFragment.this.linkedBanks.getData().get(position);
							new AlertDialog.Builder(PlaceholderFragment.this.getActivity()).setTitle("Disable " + Bank.getBankFromSiteId(bankData.getSiteId()).getName())
							.setMessage(R.string.disable_bank_msg)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Targets the credential by site id, e.g.
									// site_credentials/<siteId>, using the DELETE method.
									String URL = Preferences.getBaseUrl(PlaceholderFragment.this.getActivity()) + "site_credentials/" + bankData.getSiteId();
									GsonRequest<UserResponseModel> disableRequest = new GsonRequest<UserResponseModel>(PlaceholderFragment.this.getActivity(), URL, UserResponseModel.class, Request.Method.DELETE, null, null, new Response.Listener<UserResponseModel>() {
											@Override
											public void onResponse(UserResponseModel response) {
												PlaceholderFragment.this.mActivity.hideProgress();
												boolean isSuccess = true;
												if(response != null) {
													if(response.getStatusCode() == null) {
														isSuccess = false;
													} else if(!response.getStatusCode().equals("success")) {
														isSuccess = false;
													}
												} else {
													isSuccess = false;
												}
												if(isSuccess) {
													GUIUtils.showToast(PlaceholderFragment.this.getActivity(), R.string.bank_disabled_sucessfully, Toast.LENGTH_SHORT);
													// Reloading shows the progress indicator again and
													// redraws the list without the disabled bank.
													loadBanks();
												} else {
													// When the description is empty the toast shows the
													// reason followed by a space and the empty
													// description.
													String message = response.getDescription();
													if (TextUtils.isEmpty(message)) {
														GUIUtils.showToast(PlaceholderFragment.this.getActivity(), response.getReason() + " " + response.getDescription(), Toast.LENGTH_SHORT);
													} else {
														GUIUtils.showToast(PlaceholderFragment.this.getActivity(), message, Toast.LENGTH_SHORT);
													}
												}
											}
										}, new Response.ErrorListener() {
											@Override
											public void onErrorResponse(VolleyError error) {
												PlaceholderFragment.this.mActivity.hideProgress();
												GUIUtils.showToast(PlaceholderFragment.this.getActivity(), error.getMessage(), Toast.LENGTH_SHORT);
											}
										});
									disableRequest.setShouldCache(false);
									mRequestQueue.add(disableRequest);
									PlaceholderFragment.this.mActivity.showProgress(PlaceholderFragment.this.getString(R.string.getting_deals));
								}
							})
							.setNegativeButton(android.R.string.cancel, null)
							.create()
							.show();						
						}
					});
				} else {
					bankListView.setVisibility(View.GONE);
				}
			} else {
				// Failure path for the list request: the toast shows the description, or the
				// reason plus description when the description is empty.
				String message = linkedBanks.getDescription();
				if(TextUtils.isEmpty(message)) {
					GUIUtils.showToast(getActivity(), linkedBanks.getReason() + " " + linkedBanks.getDescription(), Toast.LENGTH_SHORT);
				} else {
					GUIUtils.showToast(getActivity(), message, Toast.LENGTH_SHORT);
				}
			}
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// A successful return from the add-bank screen means a bank may have been added, so
			// the list is fetched again.
			if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
				loadBanks();
			}
		}
	}
}
