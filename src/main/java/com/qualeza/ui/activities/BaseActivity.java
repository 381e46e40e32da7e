package com.qualeza.ui.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Superclass of the app's activities: the support fragment manager, a Volley request queue, one
 * progress dialog and a switch for the Back key and the Up arrow.
 */
public class BaseActivity extends AppCompatActivity {

	protected FragmentManager mFragmentManager;
	protected RequestQueue mRequestQueue;

	private ProgressDialog mProgressDialog;
	private boolean mBackButtonEnabled = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFragmentManager = getSupportFragmentManager();
	}

	public void initRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(this);
		}
	}

	public void processRequest(Request<?> request) {
		initRequestQueue();
		mRequestQueue.add(request);
	}

	/**
	 * Shows the modal progress dialog with the message. While it is showing, only the message
	 * changes.
	 */
	public void showProgress(String message) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
		}
		mProgressDialog.setMessage(message);
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	public void hideProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Shows the Up arrow and lets the Back key work again.
	 */
	public void enableBackButton() {
		mBackButtonEnabled = true;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Hides the Up arrow and makes the Back key do nothing.
	 */
	public void disableBackButton() {
		mBackButtonEnabled = false;
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public void onBackPressed() {
		if (mBackButtonEnabled) {
			super.onBackPressed();
		}
	}
}
