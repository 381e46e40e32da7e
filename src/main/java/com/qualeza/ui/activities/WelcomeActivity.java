/*
 * Starting screen that takes one of two paths. For a user who has not logged out and has finished
 * the bank step, it skips straight ahead. Otherwise it shows the welcome fragment and hands login
 * or signup to UserEntryActivity, closing itself when that activity returns RESULT_OK.
 */
package com.qualeza.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.qualeza.android.client.R;
import com.qualeza.ui.fragments.WelcomeFragment;
import com.qualeza.util.Preferences;

public class WelcomeActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Preferences.hasUserLoggedOut(getApplicationContext()) && Preferences.isBankStuffComplete(getApplicationContext())) {
            // From here onUserEntryFinished can reach only HomeActivity or GoalSettingActivity,
            // because the bank step is already complete.
            onUserEntryFinished();
        } else {
            if (!TextUtils.isEmpty(Preferences.getEmail(this))) {
                loadGetStarted(false);
                finish();
            }
            setContentView(R.layout.activity_onboarding);
            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.onboarding_fragment, new WelcomeFragment());
            fragmentTransaction.commit();
        }
    }

    public void loadGetStarted(boolean passSignupFlag) {
        Intent i = new Intent();
        i.setClass(this, UserEntryActivity.class);
        // False makes UserEntryActivity show login; true shows signup unless an email is stored or
        // isUsingFb is true.
        i.putExtra("GO_TO_SIGNUP", passSignupFlag);
        startActivityForResult(i, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        } else if (requestCode == 102) {
            if (resultCode == 1002) {
                loadGetStarted(true);
            }
        }
    }

    public void onUserEntryFinished() {
        Intent i = new Intent();
        // The checks run from the furthest step back, so a completed goal step goes to
        // HomeActivity whatever the bank flag says.
        if (Preferences.isGoalSettingComplete(this)) {
            i.setClass(this, HomeActivity.class);
        } else if (Preferences.isBankStuffComplete(this)) {
            i.setClass(this, GoalSettingActivity.class);
        } else {
            i.setClass(this, BankStuffActivity.class);
        }
        startActivity(i);
        finish();
    }
}
