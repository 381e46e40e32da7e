/*
 * Runs the bank-linking flow inside one container: an intro screen, bank selection, credentials,
 * an optional MFA step and finally deal provider selection. Each fragment calls back into a public
 * method here, which replaces the container with the next step; the steps up to MFA are pushed on
 * the back stack. A successful link appends the bank to the cached user details. With the add-bank
 * action the flow ends by finishing this activity, otherwise it marks the bank step complete and
 * moves on to deal providers and then the home screen.
 */
package com.qualeza.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.MenuItem;

import com.android.volley.toolbox.Volley;
import com.localytics.android.Localytics;
import com.qualeza.android.client.R;
import com.qualeza.model.Bank;
import com.qualeza.model.BankAuthResponseModel;
import com.qualeza.model.LinkedBanks;
import com.qualeza.model.UserDetails;
import com.qualeza.model.UserResponseModel;
import com.qualeza.ui.fragments.BankCredentialsFragment;
import com.qualeza.ui.fragments.BankIntroFragment;
import com.qualeza.ui.fragments.BankMfaFragment;
import com.qualeza.ui.fragments.SelectBankFragment;
import com.qualeza.ui.fragments.SelectDealProviderFragment;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link BankStuffActivity} contains fragments for the screens of the
 * onboarding process and for adding new banks. Fragment transition is handled
 * inside this class.
 */
public class BankStuffActivity extends BaseTrackingActivity {

	private String tourName;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The flow is shown for the add-bank action or while the bank step is unfinished;
		// otherwise it jumps straight to deal provider selection through
		// onBankMFASubmitted(false), which also marks the step complete again.
		if ((getIntent().getAction() != null && getIntent().getAction().equals(
				"com.qualeza.action.ADD_BANK"))
				|| !Preferences.isBankStuffComplete(getApplicationContext())) {
			
			tourName  = getIntent().getStringExtra("TOUR_NAME");
			setContentView(R.layout.activity_onboarding);

			FragmentTransaction fragmentTransaction = mFragmentManager
					.beginTransaction();

			boolean showBankIntroPage = getIntent().getBooleanExtra(
					"SHOW_BANK_INTRO", true);
			
			// The intro is shown only on the onboarding path with the intro flag left at its
			// default of true; an add-bank launch or a false flag starts at bank selection with an
			// up arrow.
			if (showBankIntroPage
					&& (getIntent().getAction() == null
							|| !getIntent().getAction().equals(
									"com.qualeza.action.ADD_BANK"))) {
				fragmentTransaction.add(R.id.onboarding_fragment,
						new BankIntroFragment());
			} else {
				
				// With the flag true this branch is reached only for the add-bank action, so that
				// launch is tagged as coming from settings, replacing any TOUR_NAME extra.
				if(showBankIntroPage){
					tourName = "From Settings";
				}
				
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				fragmentTransaction.add(R.id.onboarding_fragment,
						new SelectBankFragment());
			}
			
			// A recreated activity keeps the step its fragment manager restored.
			if (savedInstanceState == null) {
				fragmentTransaction.commit();
			}
			// Only this branch creates a request queue; the branch that goes straight to deal
			// providers does not.
			mRequestQueue = Volley.newRequestQueue(this);

		} else {
			setContentView(R.layout.activity_onboarding);
			onBankMFASubmitted(false);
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

	/**
	 * Callback received on completion of a {@link BankIntroFragment}
	 */
	public void onIntroCompleted() {
		FragmentTransaction fragmentTransaction = mFragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.onboarding_fragment,
				new SelectBankFragment());
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Callback received on banks selection completion of a
	 * {@link SelectBankFragment}
	 */
	public void onBankSelected(Bank bank) {
		FragmentTransaction fragmentTransaction = mFragmentManager
				.beginTransaction();

		fragmentTransaction.replace(R.id.onboarding_fragment,
				BankCredentialsFragment.newInstance(bank,tourName));
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Callback received on bank credential submission completion of a
	 * {@link BankCredentialsFragment}
	 */
	public void onBankCredentialsSubmitted(Bank bank, boolean requiresMfa,
			BankAuthResponseModel bankAuthResponseModel) {
		// Without MFA the bank counts as linked at once, so it is recorded and the flow goes on as
		// if MFA had been submitted.
		if (requiresMfa) {
			FragmentTransaction fragmentTransaction = mFragmentManager
					.beginTransaction();
			fragmentTransaction
					.replace(R.id.onboarding_fragment, BankMfaFragment
							.newInstance(bank, bankAuthResponseModel,tourName));
			
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		} else {
			upateBankInfo(BankStuffActivity.this, bank.getSiteId());
			onBankMFASubmitted(false);
		}
	}

	/**
	 * Callback received on mfa completion of a {@link BankMfaFragment}
	 */
	public void onBankMFASubmitted(boolean hasSkipped) {
		// For ADD_BANK, the toast and RESULT_OK come only when not skipped. A skip leaves the
		// default RESULT_CANCELED.
		if (getIntent().getAction() != null
				&& getIntent().getAction()
						.equals("com.qualeza.action.ADD_BANK")) {
			if (!hasSkipped) {
				GUIUtils.showToast(this, "Bank Added Successfully");
				setResult(RESULT_OK);
			}
			finish();
		} else {
			Preferences.setBankStuffComplete(this, true);
			openDealProviderSelectionPage(hasSkipped);

		}
	}

	/**
	 * Not added to the back stack, unlike the earlier steps.
	 */
	public void openDealProviderSelectionPage(boolean hasSkipped) {
		FragmentTransaction fragmentTransaction = mFragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.onboarding_fragment,
				SelectDealProviderFragment.newInstance(hasSkipped));
		fragmentTransaction.commit();
	}
	
	/**
	 * RESULT_OK is set only when the user did not skip; HomeActivity is started either way before
	 * this activity finishes.
	 */
	public void dealProviderSelectionComplete(boolean hasSkipped){
		Intent i = new Intent();
		i.setClass(BankStuffActivity.this, HomeActivity.class);
		startActivity(i);
		if (!hasSkipped) {
			setResult(RESULT_OK);
		}
		finish();
	}

	public void onMfaCompleted(boolean hasSkipped, String bankSiteId) {
		// A null or empty site id, as passed by skipAddingBank, records nothing but still advances
		// the flow.
		if(!TextUtils.isEmpty(bankSiteId)){
			upateBankInfo(BankStuffActivity.this, bankSiteId);
		}
		onBankMFASubmitted(hasSkipped);
	}
	
	 /**
	  * Reads the cached user details, appends a linked-bank entry for the site id marked active
	  * with status LOGIN_SUCCESS, writes the list back and sends an analytics event. A null bank
	  * list starts a new one; entries are appended without checking for an existing site id, so
	  * adding the same id twice gives two entries.
	  */
	 private void upateBankInfo(Context context, String bankSiteId) {
		 	UserResponseModel model = UserDetails
				.getUserDetails(BankStuffActivity.this);
		 	ArrayList<LinkedBanks.Data> banks = model.getData().getBanks();
			if(banks == null){
				banks = new ArrayList<LinkedBanks.Data>();
			}
		 
		 	LinkedBanks.Data newBank = new LinkedBanks.Data();
		 	newBank.setActive("true");
		 	newBank.setErrorCode(null);
		 	newBank.setSiteId(bankSiteId);
		 	newBank.setStatus("LOGIN_SUCCESS");
		 	newBank.setUpdatedDatetime(null);
		 	
		 	banks.add(newBank);
		 	
		 	UserDetails.updateBankInformation(BankStuffActivity.this, banks);
		 	AppUtils.sendLocalyticsEvent("AddedBankAccount");
		 	
	 }

	/**
	 * Records the skip through two analytics calls, then goes home without setting a result, so a
	 * caller waiting for one gets RESULT_CANCELED.
	 */
	public void cardNotListed() {
		Map<String, String> attrs = new HashMap<String, String>();
		attrs.put("Reason", "Skipped for BW");
		attrs.put("Profile ID", Preferences.getProfileId(this));
		Localytics.tagEvent("Skip Card Addition", attrs);	
		AppUtils.sendEventAnalyticsWithSpecificCategory(this, "Skip Card Addition", "Skipped for BW");
		Intent i = new Intent(this, HomeActivity.class);
		startActivity(i);
		finish();
	}

	public void skipAddingBank(int labelResId) {
		// Works like an MFA step skipped with no bank: nothing is stored, and
		// onBankMFASubmitted(true) either finishes an add-bank launch without RESULT_OK or opens
		// deal providers flagged as skipped.
		onMfaCompleted(true, null);
	}

}
