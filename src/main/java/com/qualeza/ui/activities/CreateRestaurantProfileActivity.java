/*
 * Hosts the restaurant profile flow in R.id.container. onCreate adds SelectRestaurantTypeFragment.
 * onRestaurantUseCaseSelectionCompleted takes the chosen use-case types and swaps in
 * SelectFoodCategoryFragment, which is built with those types.
 */
package com.qualeza.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.qualeza.android.client.R;
import com.qualeza.model.SeedData;
import com.qualeza.ui.fragments.SelectFoodCategoryFragment;
import com.qualeza.ui.fragments.SelectRestaurantTypeFragment;

import java.util.ArrayList;

/**
 * Two-step restaurant profile: use cases, then food types. The second step replaces the first.
 */
public class CreateRestaurantProfileActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        initRequestQueue();

        // This runs only on a fresh start. After recreation the fragment manager restores the
        // current step itself, and adding the fragment again would put a second one into the
        // container.
        if (savedInstanceState == null) {
            mFragmentManager.beginTransaction().add(R.id.container, SelectRestaurantTypeFragment.newInstance()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // The Up arrow finishes the whole activity, even from the food type step. Back
                // instead pops the back stack to the use case step.
                finish();
                break;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    public void onRestaurantUseCaseSelectionCompleted(ArrayList<SeedData.CategoryType> types) {
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, SelectFoodCategoryFragment.newInstance(types));
        // On the back stack, so back returns to the use case step.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

}
