/*
 * Hosts a three-step event creation flow in one container: event type, then services, then date.
 * Each step fragment reports back through onEventSelectionCompleted or
 * onServiceSelectionCompleted. These replace the current step and push the change onto the back
 * stack, so Back returns to the previous step.
 */
package com.qualeza.ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.qualeza.android.client.R;
import com.qualeza.model.SeedData;
import com.qualeza.ui.fragments.SelectEventDateFragment;
import com.qualeza.ui.fragments.SelectEventTypeFragment;
import com.qualeza.ui.fragments.SelectServicesTypeFragment;

import java.util.ArrayList;

public class CreateEventActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        // Sets up the shared request queue before the first step is added.
        initRequestQueue();

        // On recreation the fragment manager restores the current step and its back stack, so the
        // first step is added only on a fresh start.
        if(savedInstanceState == null) {
            mFragmentManager.beginTransaction().add(R.id.container,SelectEventTypeFragment.newInstance()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }


    public void onEventSelectionCompleted(SeedData.Type selectedEventType) {
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, SelectServicesTypeFragment.newInstance(selectedEventType));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Carries the chosen event type forward, so the date step receives both it and the chosen
     * services.
     */
    public void onServiceSelectionCompleted(ArrayList<SeedData.Type> selectedServiceTypes, SeedData.Type selectedEventType) {
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container,SelectEventDateFragment.newInstance(selectedServiceTypes,selectedEventType));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

}
