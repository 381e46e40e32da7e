/*
 * Base fragment that keeps its instance across configuration changes, returns the host's support
 * action bar and logs configuration changes.
 */
package com.qualeza.ui.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.qualeza.util.AppConstants;
import com.qualeza.util.Log;

public class BaseFragment extends Fragment implements AppConstants {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Casts the host to AppCompatActivity, so callers need that kind of host and an attached
     * fragment.
     */
    public ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.e("in onConfigurationChanged");       
    }
}
