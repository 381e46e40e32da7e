/*
 * Runs the login and signup step: it shows a login or signup fragment in one container, registers
 * the device with Google Cloud Messaging when no usable registration is stored, and picks the next
 * screen once entry is done. onCreate chooses the first fragment from intent extras and then
 * starts the GCM check. The click handlers swap the fragment in that same container.
 * onUserEntryFinished marks the user logged in, returns RESULT_OK to the caller and starts the
 * next activity, chosen by package name prefix and the two tag fields.
 */
package com.qualeza.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.qualeza.QualezaApp;
import com.qualeza.android.client.R;
import com.qualeza.ui.fragments.LoginFragment;
import com.qualeza.ui.fragments.SignupFragment;
import com.qualeza.util.Log;
import com.qualeza.util.Preferences;

import java.io.IOException;

public class UserEntryActivity extends BaseActivity {
    private String tourName;
    /**
     * Sent as the BW_ONBOARDING extra on the fallback route of onUserEntryFinished; it is public,
     * so other code can overwrite it before that call.
     */
    public String bwOnboaringTagValue = "brands_cats";
    /**
     * Picks the next screen when the package name starts with com.qualeza.android.client.money; it
     * is null by default, which TextUtils.isEmpty treats as empty, so that case routes to
     * BankStuffActivity.
     */
    public String mwOnboaringTagValue;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        tourName = getIntent().getStringExtra("TOUR_NAME");
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();

        // GO_TO_LOGIN is checked before GO_TO_SIGNUP, and with neither extra set the login
        // fragment is shown.
        if (getIntent().getBooleanExtra("GO_TO_LOGIN",false)) {
            fragmentTransaction.add(R.id.onboarding_fragment, LoginFragment.newInstance(tourName));
        } else if (getIntent().getBooleanExtra("GO_TO_SIGNUP",false)) {
            // Signup is shown only when no email is stored and Preferences.isUsingFb is false;
            // otherwise login is shown even though signup was asked for. For example, a stored
            // email plus GO_TO_SIGNUP true gives LoginFragment.
            if (TextUtils.isEmpty(Preferences.getEmail(this)) && !Preferences.isUsingFb(this)) {
                fragmentTransaction.add(R.id.onboarding_fragment, SignupFragment.newInstance(tourName));
            } else {
                fragmentTransaction.add(R.id.onboarding_fragment, LoginFragment.newInstance(tourName));
            } 
        } else {
            fragmentTransaction.add(R.id.onboarding_fragment, LoginFragment.newInstance(tourName));
        }
        fragmentTransaction.commit();
        mRequestQueue = Volley.newRequestQueue(this);
        checkGcmRegId();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button closes this activity, but the item is still passed to super, whose
            // return value is used.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registers only when getRegistrationId returns empty, which happens when no id is stored or
     * the id was stored under a different version code.
     */
    private void checkGcmRegId() {
        final String regid = getRegistrationId(UserEntryActivity.this);
        if (TextUtils.isEmpty(regid)) {
            if (checkPlayServices()) {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
                registerInBackground(gcm);
            } else {
                Log.e("No valid Google Play Services APK found.");
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 with result 1002 switches to the signup fragment; newUserSignUpClicked does
        // not read its View, so null is passed.
        if (requestCode == 100) {
            if (resultCode == 1002) {
                newUserSignUpClicked(null);
            }
        }
    }

    public void existingUserLoginClicked(View v) {
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.onboarding_fragment, LoginFragment.newInstance(tourName));
        fragmentTransaction.commit();
    }

    public void newUserSignUpClicked(View v) {
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.onboarding_fragment, SignupFragment.newInstance(tourName));
        fragmentTransaction.commit();
    }
    
    public void forgotPassword(View v) {
        Intent i = new Intent("com.qualeza.action.CONTACT_MW");
        startActivity(i);
    }

    /**
     * The tourName parameter is forwarded, not the field. Completion from login always goes to
     * HomeActivity with no extras. Otherwise the package prefix decides: the deal variant goes to
     * CategoryPreferencesActivity with just_cats, the money variant branches on
     * mwOnboaringTagValue, and any other package sends bwOnboaringTagValue. Example: a money
     * package with set_savings_goal opens GoalSettingActivity with TOUR_NAME.
     */
    public void onUserEntryFinished(boolean fromLoginFragment, String tourName) {
        Intent i = new Intent();
        if (fromLoginFragment) {
            i.setClass(this, HomeActivity.class);
        } else if (getPackageName().startsWith("com.qualeza.android.client.deal")) {
            i.putExtra("TOUR_NAME", tourName);
            i.putExtra("WHICH_CATEGORY_DATA_TO_USE", "ONBOARDING_DATA");
            i.putExtra("BW_ONBOARDING", "just_cats");
            i.setClass(this, CategoryPreferencesActivity.class);
        } else  if (getPackageName().startsWith("com.qualeza.android.client.money")) {
            if (TextUtils.isEmpty(mwOnboaringTagValue)) {
                i.putExtra("TOUR_NAME", tourName);
                i.setClass(this, BankStuffActivity.class);
            } else if (mwOnboaringTagValue.equals("just_account")) {
                i.putExtra("TOUR_NAME", tourName);
                i.setClass(this, BankStuffActivity.class);
            } else if (mwOnboaringTagValue.equals("set_savings_goal")) {
                i.putExtra("TOUR_NAME", tourName);
                i.setClass(this, GoalSettingActivity.class);
            } else if (mwOnboaringTagValue.equals("set_fav_hlc")) {
                i.putExtra("TOUR_NAME", tourName);
                i.putExtra("WHICH_CATEGORY_DATA_TO_USE", "ONBOARDING_DATA");
                i.setClass(this, CategoryPreferencesActivity.class);
            }
        } else {
            i.putExtra("TOUR_NAME", tourName);
            i.putExtra("WHICH_CATEGORY_DATA_TO_USE", "ONBOARDING_DATA");
            i.putExtra("BW_ONBOARDING", bwOnboaringTagValue);
            i.setClass(this, CategoryPreferencesActivity.class);
        }
        // The result is set before finish so that a caller such as WelcomeActivity, waiting on
        // request 100, receives RESULT_OK and closes itself.
        Preferences.setUserLoggedIn(UserEntryActivity.this);
        setResult(RESULT_OK);
        startActivity(i);
        finish();
    }

    private void registerInBackground(final GoogleCloudMessaging gcm) {

        // gcm.register makes a blocking network call, so it runs on an AsyncTask worker thread
        // instead of the UI thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String regId = "";
                try {
                    // If register throws IOException, neither preference is written and the empty
                    // string is returned, so the next checkGcmRegId tries again.
                    regId = gcm.register(QualezaApp.getSenderId());
                    Preferences.setGcmRegId(getApplicationContext(), regId);
                    // The id and the version code are stored together so that getRegistrationId
                    // can discard the id after an app update.
                    Preferences.setAppVersion(getApplicationContext(), UserEntryActivity.getAppVersion(getApplicationContext()));
                } catch (IOException ex) {
                }
                return regId;
            }

            @Override
            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * Returns true only on SUCCESS. A recoverable error shows the library's resolution dialog
     * under request code 1000, while an unrecoverable one finishes this activity. In both failure
     * cases no registration is attempted.
     */
    private boolean checkPlayServices() {
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * The context argument is used only for the version lookup. Example: a stored id with stored
     * version 5 and installed version 6 returns an empty string, which forces re-registration.
     */
    private String getRegistrationId(Context context) {
        String registrationId = Preferences.getGcmRegId(this);
        if (TextUtils.isEmpty(registrationId)) {
            Log.i("Registration not found.");
            return "";
        }
        int registeredVersion = Preferences.getAppVersion(this);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Reads the versionCode of this app's own package; a NameNotFoundException is rethrown as an
     * unchecked RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
}
