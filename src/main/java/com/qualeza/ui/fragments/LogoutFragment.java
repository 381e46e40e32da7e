/*
 * Logs the user out by posting to the server's logout endpoint as soon as the fragment's view is
 * built, showing progress on the host activity in the meantime. A response whose status code is
 * "success" hands control to the activity's logout, and so does a 401 error. Any other outcome
 * shows a toast and returns the activity to section 1. Every callback uses the host reference
 * stored in onAttach, so the fragment must be attached to a HomeActivity before its view is
 * created.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.qualeza.android.client.R;
import com.qualeza.model.UserResponseModel;
import com.qualeza.network.GsonRequest;
import com.qualeza.ui.activities.HomeActivity;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Preferences;

public class LogoutFragment extends BaseFragment {

	private RequestQueue mRequestQueue;
	private HomeActivity activity;

	public LogoutFragment() {
	}

	/**
	 * Returns a new instance of this fragment.
	 */
	public static LogoutFragment newInstance() {
		return new LogoutFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		
		// Relies on activity having been set by onAttach, which runs before onCreateView.
		activity.setTitle("Logging out");
		
		AppUtils.sendEventAnalytics(getActivity(), "Logging out");

		mRequestQueue = Volley.newRequestQueue(getActivity());
		// The endpoint is the stored base URL with "logout" appended, so a base of ".../api/"
		// gives ".../api/logout".
		String url = Preferences.getBaseUrl(getActivity()) + "logout";
		GsonRequest<UserResponseModel> logoutRequest = new GsonRequest<UserResponseModel>(getActivity(), url,UserResponseModel.class, Request.Method.POST, null,null, 
				new Response.Listener<UserResponseModel>() {
			@Override
			public void onResponse(UserResponseModel response) {
				activity.hideProgress();
				// Success requires a non-null response whose status code equals exactly "success";
				// a null response or a null status code counts as failure.
				boolean isSuccess = true;
				if(response != null){
					if(response.getStatusCode() == null){
						isSuccess = false;
					}else{
						if(!response.getStatusCode().equals("success")){
							isSuccess = false;
						}
					}
				}else{
					isSuccess = false;
				}

				
				if(isSuccess){
					
					activity.logout();
					
				}else{
					String message = response.getDescription();
					// When the description is empty, the toast combines reason and description
					// instead.
					if(TextUtils.isEmpty(message)){
						GUIUtils.showToast(getActivity(), response.getReason()+" "+response.getDescription(), Toast.LENGTH_SHORT);
					}else{
						GUIUtils.showToast(getActivity(), message, Toast.LENGTH_SHORT);
					}
					activity.onSectionAttached(1);
				}
			}
		}, 
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				activity.hideProgress();
				
				// An expired session (401) is treated as already logged out
		         if(error.networkResponse != null && error.networkResponse.statusCode == 401){
					activity.logout();

				}else{
					GUIUtils.showToast(getActivity(), error.getMessage(), Toast.LENGTH_SHORT);
					activity.onSectionAttached(1);
				}

			}

		});
		// Caching is turned off so each logout goes to the server instead of reusing a stored
		// reply.
		logoutRequest.setShouldCache(false);
		mRequestQueue.add(logoutRequest);

		// Progress is shown once the request is queued, and both listeners hide it again.
		activity.showProgress("logging out...");
		return inflater.inflate(R.layout.fragment_logout, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Each view creation starts its own queue, so its threads end with the view.
		mRequestQueue.stop();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the fragment is attached to any activity other
		// than HomeActivity.
		this.activity = (HomeActivity)activity;
	}
}
