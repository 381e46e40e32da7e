/*
 * Runs the debt-goal setup flow inside the onboarding container, starting with the debt goal
 * picker. Fragments drive the flow by calling hasCreditCardDebt, onDebtGoalCompleted and
 * onWeeklyPlanSubmitted. The intent action "com.qualeza.action.EDIT_DEBT_GOAL" marks an edit of an
 * existing goal. For that action, the Up arrow is shown and completion leads to HomeActivity;
 * otherwise completion continues to category preferences with onboarding data.
 */
package com.qualeza.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.toolbox.Volley;
import com.qualeza.android.client.R;
import com.qualeza.ui.fragments.DebtGoalPickerFragment;
import com.qualeza.ui.fragments.WeeklyPlanFragment;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Preferences;

public class GoalSettingActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding);
        // mFragmentManager and mRequestQueue are inherited from BaseActivity, not declared here.
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.onboarding_fragment, DebtGoalPickerFragment.newInstance());
        fragmentTransaction.commit();

        mRequestQueue = Volley.newRequestQueue(this);

        // Only the edit action shows Up, because during first-time onboarding there is no earlier
        // screen to return to.
        if(getIntent().getAction() != null && getIntent().getAction().equals("com.qualeza.action.EDIT_DEBT_GOAL"))
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        else
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts a fresh picker over the current step and adds it to the back stack, so Back returns to
     * the previous step.
     */
    public void hasCreditCardDebt() {

        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.onboarding_fragment, DebtGoalPickerFragment.newInstance());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }


    public void onDebtGoalCompleted(int debt) {

        // A debt of -1 skips the weekly plan and finishes without the toast.
        if (debt == -1) {
                onWeeklyPlanSubmitted(false);
        } else {

            FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
            // A debt of 5000, for example, opens WeeklyPlanFragment.newInstance(5000), and Back
            // returns to the picker.
            fragmentTransaction.replace(R.id.onboarding_fragment, WeeklyPlanFragment.newInstance(debt));
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

        }

    }

    public void onWeeklyPlanSubmitted(boolean showUINotification) {
        if(showUINotification)
            GUIUtils.showToast(this, "Debt Payoff goal saved.", Toast.LENGTH_SHORT);

        // The completion flag is saved on both paths, before navigating away.
        Preferences.setGoalSettingComplete(this, true);

        if(getIntent().getAction() != null && getIntent().getAction().equals("com.qualeza.action.EDIT_DEBT_GOAL")) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, CategoryPreferencesActivity.class);
            intent.putExtra("WHICH_CATEGORY_DATA_TO_USE", "ONBOARDING_DATA");
            startActivity(intent);
        }

        // Finishing removes the goal flow, so Back from the next screen does not reopen it.
        finish();
    }

}
