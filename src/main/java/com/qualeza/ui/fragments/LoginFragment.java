/*
 * Validates the e-mail and password fields, then sends them as a JSON POST through the host's
 * request queue. The request also carries the API key, the GCM registration id and the timezone. A
 * blocking progress dialog shows until the reply. The fragment is its own Volley listener:
 * onResponse either stores the token and user details and tells the host the entry is finished, or
 * shows an error line; onErrorResponse hides the progress and shows a toast. The host must be
 * UserEntryActivity, and any pending request is cancelled on detach.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.qualeza.android.client.R;
import com.qualeza.model.UserResponseModel;
import com.qualeza.network.GsonRequest;
import com.qualeza.ui.activities.UserEntryActivity;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.IORequestHelper;
import com.qualeza.util.Log;
import com.qualeza.util.MessageHelper;
import com.qualeza.util.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen for an existing e-mail account: posts the credentials to "login" and hands the
 * outcome to UserEntryActivity. The sign-up and forgot-password links of its layout are handled
 * by the activity.
 */
public class LoginFragment extends Fragment implements Response.Listener<UserResponseModel>, Response.ErrorListener {

    private GsonRequest<UserResponseModel> mRequest;

    private UserEntryActivity mActivity;
    private String deviceId = "";
    private View mRootView;
    private TextView errorMessageView;
    private String tourName;

    /**
     * The tour name travels in the arguments, so it survives recreation and is handed back to
     * onUserEntryFinished on success.
     */
    public static LoginFragment newInstance(String tourName) {
        LoginFragment fragment = new LoginFragment();
        Bundle bundle = new Bundle();
        bundle.putString("TOUR_NAME", tourName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.onboarding_login, container, false);
        // getArguments() is read without a null check, so the fragment must be created through
        // newInstance.
        tourName = getArguments().getString("TOUR_NAME");

        return mRootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast throws ClassCastException if any other activity hosts the fragment.
        mActivity = (UserEntryActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity.getSupportActionBar().setTitle(R.string.login);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.sendScreenViewAnalytics(getActivity(), R.string.login);
        AppUtils.sendLocalyticsScreenViewAnalytics(getActivity(), "Login");

        errorMessageView = (TextView) mRootView.findViewById(R.id.onboarding_error_message);

        mRootView.findViewById(R.id.onboarding_login_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // JSONException can come only from JSONObject.put in callApi. If it is thrown, the
                // trace is printed and nothing is sent.
                try {
                    loginClicked(v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Keeps the keyboard closed when the screen opens, until the user taps a field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        EditText passwordView = (EditText) mRootView.findViewById(R.id.onboarding_login_password);
        passwordView.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The custom "login" action and IME_NULL (hardware Enter) both submit the form.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    try {
                        // The view argument is null here because loginClicked never uses it.
                        loginClicked(null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Returning true consumes the action, so the editor's default handling does
                    // not run.
                    return true;
                }
                return false;
            }
        });
    }

    public void loginClicked(View v) throws JSONException {
        EditText usernameView = (EditText) mRootView.findViewById(R.id.onboarding_login_username);
        EditText passwordView = (EditText) mRootView.findViewById(R.id.onboarding_login_password);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden before validation, so it also closes when validation then fails.
        imm.hideSoftInputFromWindow(passwordView.getWindowToken(), 0);

        if (validateFields(usernameView, passwordView)) {
            String username = usernameView.getText().toString();
            String password = passwordView.getText().toString();

            // The endpoint is the base URL stored in Preferences with "login" appended directly;
            // no separator is added.
            callApi(Preferences.getBaseUrl(getActivity()) + "login", username, password);
        }
    }

    private void callApi(String url, String username, String password) throws JSONException {
        // Clears the error line left by a previous attempt before the new request goes out.
        errorMessageView.setVisibility(View.GONE);
        JSONObject json = new JSONObject();
        json.put("username", username);
        json.put("password", password);
        json.put("api_key", Preferences.getApiKey(getActivity()));
        // Kept in a field so onResponse marks the registration id as sent only when it was
        // non-empty.
        deviceId = Preferences.getGcmRegId(getActivity());
        json.put("device_id", deviceId);
        json.put("referrer", "utm_source%3Dbeautyworks");
        json.put("auto-login", true);
        json.put("timezone", AppUtils.getUserTimezone());

        // A POST whose body is the JSON text, with this fragment as both the success listener and
        // the error listener.
        mRequest = new GsonRequest<UserResponseModel>(getActivity(), url, UserResponseModel.class, com.android.volley.Request.Method.POST, json.toString(), null,
                this, this);
        mActivity.processRequest(mRequest);
        // The dialog cannot be cancelled, so it stays until onResponse or onErrorResponse hides
        // it.
        mActivity.showProgress("Logging in ...");
    }

    private boolean validateFields(EditText username, EditText password) {
        boolean isValid = false;

        // Checks run in order and stop at the first failure, which gets the message and focus.
        errorMessageView.setVisibility(View.VISIBLE);
        // Only checks that the username is non-empty and contains "@". For example, "a@" passes
        // and "abc" fails.
        if (TextUtils.isEmpty(username.getText()) || (username.getText().toString().indexOf("@") < 0)) {
            errorMessageView.setText("Username must be a valid Email address.");
            username.requestFocus();
        } else if (TextUtils.isEmpty(password.getText())) {
            errorMessageView.setText("Please enter your password.");
            password.requestFocus();
        } else {
            isValid = true;
        }
        return isValid;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mRequest != null) {
            // Volley delivers neither listener for a cancelled request, so no reply reaches a
            // fragment that has lost its activity.
            mRequest.cancel();
        }
    }

    @Override
    public void onResponse(UserResponseModel response) {
        mActivity.hideProgress();
        String reason = response.getReason();
        // Success is decided only by the reason text containing "Success", as for sign-up.
        if (reason != null && reason.indexOf("Success") != -1) {
            Preferences.setUserToken(getActivity(), response.getData().getUserToken());
            // The registration id is marked as sent only if a non-empty id went out with this
            // request. An empty id leaves the flag as it was.
            if (!TextUtils.isEmpty(deviceId))
                Preferences.setGcmRegIdSentToServer(getActivity(), true);
            // The old user cache is cleared before the new details are stored.
            Preferences.clearUserCache(mActivity);
            Preferences.setUserDetails(mActivity, response);
            Preferences.setIsUsingFb(mActivity, false);

            EditText usernameView = (EditText) mRootView.findViewById(R.id.onboarding_login_username);
            // The e-mail is read back from the field at reply time, not taken from the request
            // that was sent.
            Preferences.setEmail(getActivity(), usernameView.getText().toString());

            // Feed and centres are fetched now so Home has them cached.
            IORequestHelper.getNewsFeed(mActivity, false);

            AppUtils.sendEventAnalyticsForUserEntry(getActivity(), "Login", "Email");
            AppUtils.sendEventAnalyticsWithSpecificCategoryAndLabel(getActivity(), "Event", getString(R.string.login) + "-"
                    + getString(R.string.login_success), "Via Email");

            // Called last, after every preference has been stored, so the host sees the new user's
            // state.
            mActivity.onUserEntryFinished(true, tourName);
        } else {
            errorMessageView.setVisibility(View.VISIBLE);
            // A status code that MessageHelper knows maps to its message. Otherwise the raw reason
            // and description are joined with a space; for example, reason "Invalid" and
            // description "password" give "Invalid password".
            String message = MessageHelper.getErrorMessage(getActivity(), response.getStatusCode());
            if (TextUtils.isEmpty(message))
                errorMessageView.setText(response.getReason() + " " + response.getDescription());
            else
                errorMessageView.setText(message);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mActivity.hideProgress();
        // Network or parse failures show only a generic toast, and the error line keeps whatever
        // it showed before.
        GUIUtils.showToast(getActivity(), "Oops we had a problem!", Toast.LENGTH_SHORT);
        Log.e("Login failed: " + error.getMessage());
    }

}
