/*
 * Runs the sign-up screen of an onboarding flow, creating an account from an email and password or
 * from a Facebook access token, and posting it to the server as JSON through Volley. Both paths
 * meet in callApi, which builds one request body, adds the last known location if one was fetched,
 * and hands the request to the host activity. The location comes from a Google Play services
 * location client that is connected once on each onStart. The fragment is its own response and
 * error listener: onResponse stores the user token and profile in preferences, records analytics
 * and tells the host whether the user is returning. The host must be a UserEntryActivity, and
 * onCreateView must run before onActivityCreated because every view lookup goes through mRootView.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;
import com.qualeza.android.client.R;
import com.qualeza.model.UserResponseModel;
import com.qualeza.network.GsonRequest;
import com.qualeza.ui.activities.QualezaDeveloperSettingsActivity;
import com.qualeza.ui.activities.UserEntryActivity;
import com.qualeza.ui.activities.WebviewActivity;
import com.qualeza.util.AppConstants;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.IORequestHelper;
import com.qualeza.util.Log;
import com.qualeza.util.MessageHelper;
import com.qualeza.util.Preferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both Volley listeners because the GsonRequest built in callApi reports back here, and
 * both location client callbacks because initLocationClient passes this fragment as each of them.
 */
public class SignupFragment extends Fragment implements Response.Listener<UserResponseModel>, Response.ErrorListener,
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, AppConstants {

    /**
     * In milliseconds: 1000 × 60 × 5 = 300000, which is five minutes.
     */
    private static final long FASTEST_UPDATE_INTERVAL = 1000 * 60 * 5;
    /**
     * Holds the last request sent so that onDetach can cancel it; Volley then delivers no response
     * to this fragment.
     */
    private GsonRequest<UserResponseModel> mRequest;

    private UserEntryActivity mActivity;
    /**
     * Filled in callApi from the stored GCM registration id; onResponse marks that id as sent to
     * the server only when it is non-empty.
     */
    private String deviceId = "";
    /**
     * Stays null until onConnected runs, so a sign-up sent before the client connects carries no
     * coordinates.
     */
    private Location location;
    private View mRootView;
    private TextView errorMessageView;

    // Location Services Variables
    private LocationRequest mLocationRequest;
    private LocationClient mLocationClient;
    /**
     * Read from the arguments in onCreateView and passed to the host in onUserEntryFinished.
     */
    private String tourName;


    // Facebook ------------------
    private CallbackManager callbackManager;
    private LoginButton loginButton;
    /**
     * Set only by facebookSignup; onResponse uses it to choose analytics labels and stores it as a
     * preference.
     */
    private boolean isUsingFacebook;

    /**
     * Stores the tour name under "TOUR_NAME", which both onCreateView and onResponse read back.
     * The fragment must be built through this factory, otherwise getArguments() is null and those
     * reads fail.
     */
    public static SignupFragment newInstance(String tourName) {
        SignupFragment fragment = new SignupFragment();
        Bundle bundle = new Bundle();
        bundle.putString("TOUR_NAME", tourName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.onboarding_signup, container, false);
        tourName = getArguments().getString("TOUR_NAME");

        return mRootView;
    }

    @Override

    public void onStart() {
        super.onStart();
        // Runs on every start, so the location-unavailable dialog in locationServicesAvailable can
        // appear each time the screen returns to the foreground.
        initLocationClient();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException for any other host. Action bar setup, processRequest,
        // showProgress and onUserEntryFinished all rely on this reference.
        mActivity = (UserEntryActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity.getSupportActionBar().setTitle(R.string.sign_up);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppUtils.sendScreenViewAnalytics(getActivity(), R.string.sign_up);
        AppUtils.sendLocalyticsScreenViewAnalytics(getActivity(), "SignUp");

        TextView tosView = (TextView) mRootView.findViewById(R.id.onboarding_signup_tos_text);
        // The HTML string is rendered with LinkMovementMethod so that links inside it can be
        // tapped. The click listener below also opens the terms page in WebviewActivity for taps
        // on the whole view.
        tosView.setText(Html.fromHtml(mActivity.getString(R.string.signup_tos)));
        tosView.setMovementMethod(LinkMovementMethod.getInstance());
        tosView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtils.sendScreenViewAnalytics(getActivity(), getString(R.string.qualeza_legal));
                AppUtils.sendEventAnalytics(getActivity(), R.string.clicked_on_signup_tos);
                AppUtils.sendLocalyticsScreenViewAnalytics(getActivity(), "Legal");
                Intent i = new Intent(getActivity(), WebviewActivity.class);
                i.putExtra("title", getString(R.string.qualeza_t_c));
                i.putExtra("URL", "https://finance-app.example/legal/tos.html");
                startActivity(i);
            }
        });

        errorMessageView = (TextView) mRootView.findViewById(R.id.onboarding_error_message);


        // Any JSONException thrown while the request body is built is only printed, and no request
        // is sent.
        mRootView.findViewById(R.id.onboarding_singup_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    signupClicked(v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Keeps the soft keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Button changeSettings = (Button) mRootView.findViewById(R.id.change_settings);
        // The developer settings button is shown and wired only in debug builds; in other builds
        // it is removed from the layout.
        if (AppUtils.isDebugBuild(getActivity())) {
            changeSettings.setVisibility(View.VISIBLE);
            changeSettings.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), QualezaDeveloperSettingsActivity.class);
                    startActivity(i);
                }
            });
        } else {
            changeSettings.setVisibility(View.GONE);
        }

        // onActivityResult forwards every result to this manager, so it has to exist before the
        // Facebook login activity returns.
        callbackManager = CallbackManager.Factory.create();
        loginButton = (LoginButton) mRootView.findViewById(R.id.fb_login);

        // fb registering
        loginButton.setReadPermissions(PERMISSIONS);
        // Routes the Facebook login activity's result to this fragment's onActivityResult instead
        // of the activity's.
        loginButton.setFragment(this);
        // Taps on the surrounding layout are forwarded to the login button, so the whole row
        // behaves as the button.
        mRootView.findViewById(R.id.fb_login_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loginButton.performClick();
            }
        });

        EditText passwordConfirmView = (EditText)mRootView.findViewById(R.id.onboarding_signup_password_confirm);
        passwordConfirmView.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // R.id.login is the custom IME action of the confirm field, and IME_NULL covers
                // the Enter key. Returning true consumes the event so that the field does not act
                // on it again.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    try {
                        signupClicked(null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return false;
            }
        });

        // With a stored Facebook token, a click signs up straight away with that token. Without
        // one, a callback is registered instead, and a successful login calls facebookSignup,
        // which reads the token the SDK has just made current.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    try {
                        facebookSignup();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            loginButton.registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {

                            try {
                                facebookSignup();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel() {
                            GUIUtils.showToast(getActivity(), "log in cancelled");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            GUIUtils.showToast(getActivity(), "log in failed : " + exception.getMessage());
                        }
                    });
        }

        // The email form and the method chooser are toggled in opposite directions, so only one of
        // them is visible at a time; the back button below reverses this.
        mRootView.findViewById(R.id.create_new_account).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                (mRootView.findViewById(R.id.create_new_account_layout)).setVisibility(View.VISIBLE);
                (mRootView.findViewById(R.id.which_signup_method)).setVisibility(View.GONE);
            }
        });

        mRootView.findViewById(R.id.create_new_account_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                (mRootView.findViewById(R.id.create_new_account_layout)).setVisibility(View.GONE);
                (mRootView.findViewById(R.id.which_signup_method)).setVisibility(View.VISIBLE);
            }
        });
    }


    // Location -----------------------------------------------------
    private void initLocationClient() {
        //Create the LocationRequest object
        if (locationServicesAvailable()) {
            mLocationRequest = LocationRequest.create();
            // Use low power
            mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            // Set the fastest update interval to 5 minutes
            mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL);
            // The fragment serves as both connection and failure listener. connect is
            // asynchronous, and the result arrives later in onConnected or onConnectionFailed.
            this.mLocationClient = new LocationClient(getActivity(), this, this);
            mLocationClient.connect();
        }
    }

    /**
     * Checks only the network provider, so a device with only GPS enabled counts as unavailable.
     * In that case it shows a dialog that can open the system location settings and returns false,
     * and no client is created on this start.
     */
    private boolean locationServicesAvailable() {
        LocationManager lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        boolean available = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!available) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Location unavailable");
            builder.setMessage("Location is not Available. Enable now?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
                }
            });
            builder.setNegativeButton("No", null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            available = false;
        }
        return available;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the Facebook CallbackManager so that the FacebookCallback
        // registered in onActivityCreated receives the login outcome.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Reads the last known fix once, which may be null, then disconnects at once; no location
        // updates are requested.
        location = mLocationClient.getLastLocation();
        mLocationClient.disconnect();
    }

    @Override
    public void onDisconnected() {
        // Dropping the client here is harmless because initLocationClient builds a new one on the
        // next start.
        mLocationClient = null;
        Log.e("Location client disconnected");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("Location client failed");
    }

    /**
     * Posts to the "login" endpoint, not "users", with null credentials, so callApi builds the
     * OAuth form of the body. Both callers reach this only after a current token exists: a stored
     * token or a successful login.
     */
    public void facebookSignup() throws JSONException {
        isUsingFacebook = true;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        callApi(Preferences.getBaseUrl(getActivity()) + "login", null, null, accessToken.getToken());
    }




    /**
     * The view argument is not read, which is why the editor action can pass null. When validation
     * fails, only an analytics event is sent here, because validateFields has already shown the
     * message.
     */
    public void signupClicked(View v) throws JSONException {
        EditText usernameView = (EditText) mRootView.findViewById(R.id.onboarding_signup_username);
        EditText passwordView = (EditText) mRootView.findViewById(R.id.onboarding_signup_password);
        EditText passwordConfirmView = (EditText)mRootView.findViewById(R.id.onboarding_signup_password_confirm);
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordView.getWindowToken(), 0);

        boolean isValid = validateFields(usernameView, passwordView, passwordConfirmView);

        if (!isValid)
            AppUtils.sendEventAnalytics(getActivity(), getString(R.string.sign_up) + "-"
                    + getString(R.string.client_validation_failed));
        else {
            String username = usernameView.getText().toString();
            String password = passwordView.getText().toString();

            String url = Preferences.getBaseUrl(getActivity()) + "users";

            callApi(url, username, password, null);
        }
    }

    /**
     * A non-empty accessToken selects the OAuth fields; otherwise username and password are sent.
     * For example, the email path passes a null token, so the body has username and password plus
     * the shared api_key, device_id, optional location, referrer, auto-login and timezone fields.
     */
    private void callApi(String url, String username, String password, String accessToken) throws JSONException {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText passwordView = (EditText) mRootView.findViewById(R.id.onboarding_signup_password);
        imm.hideSoftInputFromWindow(passwordView.getWindowToken(), 0);

        // Hides any earlier error so that a stale message does not stay on screen while the new
        // request runs.
        errorMessageView.setVisibility(View.GONE);
        JSONObject json = new JSONObject();
        if (!TextUtils.isEmpty(accessToken)) {
            json.put("oauth_provider", "facebook");
            json.put("oauth_access_token", accessToken);
        } else {
            json.put("username", username);
            json.put("password", password);
        }
        json.put("api_key", Preferences.getApiKey(getActivity()));
        deviceId = Preferences.getGcmRegId(getActivity());
        json.put("device_id", deviceId);
        if(location!=null){
            json.put("lat", location.getLatitude());
            json.put("long", location.getLongitude());
            // Location.getAccuracy returns 0 when the fix has no accuracy, and any non-positive
            // value is replaced by 100. A positive value is cast to int and truncated, for example
            // 23.7 becomes 23.
            if(location.getAccuracy()>0)
                json.put("accuracy", (int) location.getAccuracy());
            else
                json.put("accuracy", 100);

        }
        json.put("referrer", "utm_source%3Dbeautyworks");
        json.put("auto-login", true);
        json.put("timezone", AppUtils.getUserTimezone());

        // The response body is parsed into UserResponseModel, and this fragment receives both
        // success and error. The progress shown below is hidden again in onResponse or onFailure.
        mRequest = new GsonRequest<UserResponseModel>(getActivity(), url, UserResponseModel.class, com.android.volley.Request.Method.POST, json.toString(), null,
                this, this);
        mActivity.processRequest(mRequest);
        mActivity.showProgress("Signing up ...");
    }


    /**
     * Makes the error view visible before checking. The checks run in order, the first failure
     * sets its message and focuses its field, and the rest are skipped. For example, "a@b" with
     * the password "1234567" fails on password length. The email check only requires an "@". On
     * success the view stays visible until callApi hides it.
     */
    private boolean validateFields(EditText username, EditText password, EditText passwordConfirm) {
        boolean isValid = false;

        errorMessageView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(username.getText()) || (username.getText().toString().indexOf("@") < 0)) {
            errorMessageView.setText("Username must be a valid Email address.");
            username.requestFocus();
        } else if (TextUtils.isEmpty(password.getText()) || password.getText().length() < 8) {
            errorMessageView.setText("Password must be 8 characters or more.");
            password.requestFocus();
        } else if (TextUtils.isEmpty(passwordConfirm.getText()) || !passwordConfirm.getText().toString().equals(password.getText().toString())) {
            errorMessageView.setText("Passwords must match");
            passwordConfirm.requestFocus();
        } else {
            isValid = true;
        }
        return isValid;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels a pending request so that its callbacks do not run against a detached fragment,
        // where getActivity() would return null.
        if (mRequest != null) {
            mRequest.cancel();
        }
    }


    @Override
    public void onResponse(UserResponseModel response) {
        mActivity.hideProgress();
        boolean isSuccess = true;
        // Success is decided by the reason text containing "Success" (case-sensitive), not by the
        // status code. A server rejection therefore still arrives here and is shown in the error
        // view.
        String reason = response.getReason();
        if (reason != null && reason.indexOf("Success") != -1)
            Preferences.setUserToken(getActivity(), response.getData().getUserToken());
        else {
            errorMessageView.setVisibility(View.VISIBLE);
            isSuccess = false;
            // A message is looked up from the status code; if the lookup is empty, the reason and
            // description from the server are shown together instead.
            String message = MessageHelper.getErrorMessage(getActivity(), response.getStatusCode());
            if (TextUtils.isEmpty(message))
                errorMessageView.setText(response.getReason() + " " + response.getDescription());
            else
                errorMessageView.setText(message);
        }
        if (!isSuccess)
            AppUtils.sendEventAnalytics(getActivity(), getString(R.string.sign_up) + "-"
                    + getString(R.string.signup_failed));
        else {
            AppUtils.sendLocalyticsEvent("UserRegistered");
            // Marks the GCM id as sent only when one was actually included in the request body.
            if (!TextUtils.isEmpty(deviceId))
                Preferences.setGcmRegIdSentToServer(getActivity(), true);
            // Clears cached user data before the new user's details are written.
            Preferences.clearUserCache(mActivity);
            // The enrolment date uses the device's default time zone and a "yyyy-MM-dd" pattern in
            // ASCII digits, and is written both into the response data and into preferences.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            response.getData().setEnrolmentDate(sdf.format(new Date()));
            Preferences.setUserDetails(mActivity, response);
            Preferences.setEnrollementDate(mActivity, sdf.format(new Date()));
            Preferences.setIsUsingFb(mActivity, isUsingFacebook);
            // A returning Facebook user is a log-in: the centres are fetched with the feed.
            IORequestHelper.getNewsFeed(mActivity, !response.getData().isReturningUser());

            // The label joins the tour name with the sign-up channel; a tour named "intro" gives
            // "intro-via facebook" or "intro-via email".
            String label = getArguments().getString("TOUR_NAME");
            if (isUsingFacebook) {
                label += "-via facebook";
                // On Facebook, a returning user is recorded as a login, and a new one as a
                // registration with the channel label.
                if (response.getData().isReturningUser()) {
                    AppUtils.sendEventAnalyticsForUserEntry(getActivity(), "Login", "Facebook");
                    AppUtils.sendEventAnalyticsWithSpecificCategoryAndLabel(getActivity(), "Event", getString(R.string.login) + "-"
                            + getString(R.string.login_success), "Via Facebook");
                } else {
                    AppUtils.sendEventAnalyticsForUserEntry(getActivity(), "UserRegistered", "Facebook");
                    AppUtils.sendEventAnalyticsWithSpecificCategoryAndLabel(getActivity(), "Event",
                            getString(R.string.sign_up) + "-"
                                    + getString(R.string.signup_successful), label);
                }
            } else {
                label += "-via email";
                AppUtils.sendEventAnalyticsWithSpecificCategoryAndLabel(getActivity(), "Event",
                        getString(R.string.sign_up) + "-"
                                + getString(R.string.signup_successful), label);
                AppUtils.sendEventAnalyticsForUserEntry(getActivity(), "UserRegistered", "Email");
            }

            // Copies the "bw_onboarding" tag into the host activity when present; the cast assumes
            // the tag value is a string.
            if (response.getData().getTags() != null
                    && response.getData().getTags().containsKey("bw_onboarding")) {
                mActivity.bwOnboaringTagValue = (String) response.getData().getTags().get("bw_onboarding");
            }

            // Stores whatever the email field holds as the user's email, which on the Facebook
            // path may be empty.
            EditText usernameView = (EditText) mRootView.findViewById(R.id.onboarding_signup_username);
            String username = usernameView.getText().toString();
            Preferences.setEmail(getActivity(), username);
            // Both onboarding progress flags are reset to false for the newly entered user.
            Preferences.setGoalSettingComplete(getActivity(), false);
            Preferences.setBankStuffComplete(getActivity(), false);

            // The host is told whether the user is returning, together with the tour name taken
            // from the arguments.
            if (response.getData().isReturningUser()) {
                mActivity.onUserEntryFinished(true, tourName);
            } else {
                mActivity.onUserEntryFinished(false, tourName);
            }
        }
    }

    /**
     * Handles only Volley-level errors such as network or parse failures: the user sees a generic
     * toast, and the error detail goes only to the log.
     */
    private void onFailure(String error) {
        mActivity.hideProgress();
        GUIUtils.showToast(getActivity(), "Oops we had a problem!", Toast.LENGTH_SHORT);
        Log.e("Signup failed: " + error);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        onFailure(error.getMessage());
    }

}
