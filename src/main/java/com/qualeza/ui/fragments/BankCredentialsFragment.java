/*
 * Collects a bank user id, password and, for some banks, a PIN for the bank passed in, checks that
 * they are filled, and posts them as JSON to the site_credentials endpoint through the host
 * BankStuffActivity. The activity queues the request and shows progress, and this fragment listens
 * for both success and error. A reply whose status is "success" or "site_requires_mfa" goes back
 * to the activity through a Handler, together with the MFA flag. Any other reply, or a network
 * error, hides progress and shows a message in the error view. onAttach must run before the view
 * methods, because they all use mActivity.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.qualeza.android.client.R;
import com.qualeza.model.Bank;
import com.qualeza.model.BankAuthResponseModel;
import com.qualeza.network.GsonRequest;
import com.qualeza.ui.activities.BankStuffActivity;
import com.qualeza.util.AppConstants;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Log;
import com.qualeza.util.MessageHelper;
import com.qualeza.util.Preferences;
import com.qualeza.view.FloatLabelLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class BankCredentialsFragment extends Fragment implements
        Response.Listener<BankAuthResponseModel>, Response.ErrorListener, AppConstants {

    /**
     * Host activity, set in onAttach; every later step uses it for the action bar, the request
     * queue, progress and navigation.
     */
    private BankStuffActivity mActivity;
    /**
     * Read from the "BANK" argument in onCreateView; its name, labels, site id and PIN flag drive
     * the form and the request body.
     */
    private Bank mBank;
    private View mRootView;
    /**
     * Looked up on first use in validateFields; the reply callbacks rely on it being set, which
     * holds because a request is only sent after validation has run.
     */
    private TextView errorMessageView;
    /**
     * Last request sent, kept so onDetach can cancel it.
     */
    private GsonRequest<BankAuthResponseModel> mRequest;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.onboarding_bank_credentials,
                container, false);

        AppUtils.sendScreenViewAnalytics(getActivity(), R.string.account_information);
        AppUtils.sendLocalyticsScreenViewAnalytics(getActivity(), "BankCredentials");

        mActivity.getSupportActionBar().setTitle(R.string.account_information);

        // Read here so that onActivityCreated, which runs after onCreateView, can use the bank to
        // label the fields.
        mBank = (Bank) getArguments().getSerializable("BANK");

        return mRootView;
    }

    /**
     * Stores the bank under "BANK" and the tour name under "TOUR_NAME"; the tour name is only read
     * later, as the analytics label when a bank is added without an MFA step.
     */
    public static BankCredentialsFragment newInstance(Bank bank, String tourName) {
        BankCredentialsFragment bankCredentialsFragment = new BankCredentialsFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("BANK", bank);
        bundle.putString("TOUR_NAME", tourName);
        bankCredentialsFragment.setArguments(bundle);

        return bankCredentialsFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BankStuffActivity) activity;
        
        // The warning shows on debug builds unless the use_production_key preference is on; the
        // preference defaults to false, so a debug build with no stored value always shows the
        // dialog.
        if (AppUtils.isDebugBuild(getActivity())
                && !PreferenceManager
                        .getDefaultSharedPreferences(getActivity())
                        .getBoolean(getString(R.string.use_production_key), false)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Alert")
                    .setMessage(
                            "You are using development environment, donot use your actual bank account details")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, null).create()
                    .show();
        }
        
        mActivity.enableBackButton();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final EditText usernameView = (EditText) mRootView
                .findViewById(R.id.onboarding_bank_username);
        final EditText passwordView = (EditText) mRootView
                .findViewById(R.id.onboarding_bank_password);
        final EditText pinEditText = (EditText) mRootView
                .findViewById(R.id.onboarding_bank_pin);

        // Each field's layout hint gets the bank name as a prefix: for a bank named B and a layout
        // hint H the hint becomes "B H", and the float labels below copy these combined texts.
        usernameView.setHint(mBank.getName() + " " + usernameView.getHint());
        passwordView.setHint(mBank.getName() + " " + passwordView.getHint());
        pinEditText.setHint(mBank.getName() + " " + pinEditText.getHint());

        FloatLabelLayout usernameLabelLayout = (FloatLabelLayout) mRootView
                .findViewById(R.id.username_layout);
        usernameLabelLayout.getLabel().setText(usernameView.getHint());
        
        FloatLabelLayout passwordLabelLayout = (FloatLabelLayout) mRootView
                .findViewById(R.id.password_layout);
        passwordLabelLayout.getLabel().setText(passwordView.getHint());
        
        FloatLabelLayout pinLabelLayout = (FloatLabelLayout) mRootView
                .findViewById(R.id.pin_layout);
        pinLabelLayout.getLabel().setText(pinEditText.getHint());

        ((TextView) mRootView.findViewById(R.id.onboarding_bank_credentials_hint))
                .setText(Html.fromHtml(mActivity.getString(
                        R.string.bank_credentials_hint, mBank.getName())));

        ((TextView) mRootView.findViewById(R.id.onboarding_bank_username))
                .setHint(mBank.getUsername());
        ((TextView) mRootView.findViewById(R.id.onboarding_bank_password))
                .setHint(mBank.getPassword());

        // These assignments replace every hint set above with the bank name followed by the bank's
        // own label, while the float labels keep the text copied earlier.
        usernameView.setHint(mBank.getName() + " " + mBank.getUsername());
        passwordView.setHint(mBank.getName() + " " + mBank.getPassword());
        pinEditText.setHint(mBank.getName() + " " + mBank.getPin());

        // For banks with a PIN the field is shown and its hint is reset to the bare PIN label,
        // without the bank-name prefix. validateFields checks the field's visibility, not
        // hasPin(), so whether a PIN is required follows what is on screen.
        if (mBank.hasPin()) {
            pinEditText.setVisibility(View.VISIBLE);
            pinEditText.setHint(mBank.getPin());
        }

        mRootView.findViewById(R.id.onboarding_bank_credentials_submit)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // If building the JSON body fails, the error is only printed: no request
                        // is sent and no message is shown.
                        try {
                            submitBankCredentialsClicked(v);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

        mRootView.findViewById(R.id.onboarding_bank_credentials_skip).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.skipAddingBank(R.string.from_bank_credentials_screen);
                
            }
        });
        
        mRootView.findViewById(R.id.about_qualeza_security)
        .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               GUIUtils.showQualezaSecurityInfoDialog(getActivity());
            }
        });

    }

    /**
     * Reads the three fields and validates them. If they are valid, it builds a body of username,
     * password and site_id, adding pin only when hasPin() is true, and POSTs it to the base URL
     * plus "site_credentials". On failed validation it only records an analytics event, because
     * validateFields has already shown the message.
     */
    public void submitBankCredentialsClicked(View v) throws JSONException {
        EditText usernameView = (EditText) mRootView
                .findViewById(R.id.onboarding_bank_username);
        EditText passwordView = (EditText) mRootView
                .findViewById(R.id.onboarding_bank_password);
        EditText pinView = (EditText) mRootView
                .findViewById(R.id.onboarding_bank_pin);

        String username = usernameView.getText().toString();
        String password = passwordView.getText().toString();
        String pin = pinView.getText().toString();

        boolean isValid = validateFields(usernameView, passwordView, pinView);

        if (!isValid) {
            AppUtils.sendEventAnalytics(getActivity(), "Bank Credentials - " + getString(R.string.client_validation_failed));
        } else {

            // Clears any earlier error before the request goes out; a failure reply makes the view
            // visible again.
            errorMessageView.setVisibility(View.GONE);
            JSONObject json = new JSONObject();
            json.put("username", username);
            json.put("password", password);
            json.put("site_id", mBank.getSiteId());
            // Whether the PIN is sent follows hasPin(); an empty PIN is never sent, because
            // validateFields rejects an empty visible PIN.
            if (mBank.hasPin()) {
                json.put("pin", pin);
            }

            // The fragment is passed as both listeners, so onResponse or onErrorResponse runs when
            // the call ends.
            mRequest = new GsonRequest<BankAuthResponseModel>(getActivity(),
                    Preferences.getBaseUrl(getActivity()) + "site_credentials",
                    BankAuthResponseModel.class, Method.POST, json.toString(),
                    null, this, this);

            // The request is queued before progress is shown; progress is hidden again in the
            // failure branch of onResponse, in the Handler, or in onFailure.
            mActivity.processRequest(mRequest);
            mActivity.showProgress("Linking account ...");
        }
    }

    /**
     * Checks the username, then the password, then the PIN if it is visible, and stops at the
     * first empty one: it shows that field's message, focuses the field and returns false.
     * Example: username filled and password empty gives "Password is required." with focus on the
     * password, and the PIN is not checked. The error view is made visible before any check, so it
     * stays visible on a true result until the caller hides it.
     */
    private boolean validateFields(EditText username, EditText password,
            EditText pin) {
        if (errorMessageView == null) {
            errorMessageView = (TextView) mRootView
                    .findViewById(R.id.onboarding_error_message);
        }

        errorMessageView.setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(username.getText())) {
            errorMessageView.setText("User id is required.");
            username.requestFocus();
            return Boolean.FALSE;
        }

        if (TextUtils.isEmpty(password.getText())) {
            errorMessageView.setText("Password is required.");
            password.requestFocus();
            return Boolean.FALSE;
        }

        // A hidden PIN field is never required, even when empty.
        if (pin.getVisibility() == View.VISIBLE
                && TextUtils.isEmpty(pin.getText())) {
            errorMessageView.setText("PIN is required.");
            pin.requestFocus();
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
         
        // Cancels the last request built by submit when the fragment leaves its activity; if
        // nothing was submitted, nothing happens.
        if (mRequest != null) {
            mRequest.cancel();
        }
    }

    /**
     * Sorts the reply into cases. A null reply or a null status fails. "site_requires_mfa"
     * succeeds with the MFA flag set, "success" succeeds without it, and any other status fails.
     * Example: status "site_requires_mfa" gives isSuccess true and requiresMfa true, and the reply
     * goes to the Handler.
     */
    @Override
    public void onResponse(BankAuthResponseModel response) {
        boolean isSuccess = Boolean.TRUE;
        boolean requiresMfa = Boolean.FALSE;
        
        if (response != null) {
            if (response.getStatusCode() == null) {
                isSuccess = Boolean.FALSE;
            } else if (response.getStatusCode().equals("site_requires_mfa")) {
                requiresMfa = Boolean.TRUE;
            } else if (!response.getStatusCode().equals("success")) {
                isSuccess = Boolean.FALSE;
            } 
        } else{
                isSuccess = Boolean.FALSE;
        }
        
        if (!isSuccess) {
            mActivity.hideProgress();
            Log.e("Login failed ");
            errorMessageView.setVisibility(View.VISIBLE);
            
            // The message is looked up from the error code in the reply's data. A null reply gives
            // a null message, which leads to the general error string.
            String message = response == null ? null : MessageHelper.getErrorMessage(getActivity(), response.getData()
                    .getErrorCode());
            
            if (TextUtils.isEmpty(message)) {
                errorMessageView
                .setText(R.string.error_general);
            }else{
                // String.format fills any format specifiers in the looked-up text with the bank
                // name.
                message =  String.format(message, mBank.getName());
                errorMessageView.setText(message);
            }

            EditText passwordView = (EditText) mRootView
                    .findViewById(R.id.onboarding_bank_password);
            EditText pinEditText = (EditText) mRootView
                    .findViewById(R.id.onboarding_bank_pin);
            // After a failure the password and PIN are cleared but the username is kept, so the
            // user only retypes the secret fields.
            passwordView.setText("");
            pinEditText.setText("");
            
            AppUtils.sendEventAnalytics(getActivity(), "Bank Credentials - API Failure");
            
        } else {
            // With a zero delay the message is still queued, so it is handled after this callback
            // returns rather than inside it.
            long delayMillis = 0;
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putBoolean("REQUIRE_MFA", requiresMfa);
            bundle.putSerializable("RESPONSE", response);
            msg.setData(bundle);
            loadNextScreenHandler.sendMessageDelayed(msg, delayMillis);
        }
    }
    
    /**
     * Built when the fragment is created, so it handles messages on that thread's looper. It reads
     * the MFA flag and the reply from the bundle and hides progress. It logs "Bank Added" only
     * when no MFA step follows, then passes the bank, the flag and the reply to the activity.
     */
    private Handler loadNextScreenHandler  =  new Handler(){
        @Override
        public void handleMessage(Message msg) {
           Bundle bundle = msg.getData();
           
           mActivity.hideProgress();
           if(!bundle.getBoolean("REQUIRE_MFA")){
               AppUtils.sendEventAnalyticsWithSpecificCategoryAndLabel(getActivity(), "Event", "Bank Added", getArguments().getString("TOUR_NAME"));
           }
           mActivity.onBankCredentialsSubmitted(mBank, bundle.getBoolean("REQUIRE_MFA"), (BankAuthResponseModel)bundle.getSerializable("RESPONSE"));
        }
    };

    /**
     * Used only by onErrorResponse; it shows the reason exactly as given, with no fallback text,
     * unlike the failure branch of onResponse.
     */
    private void onFailure(String reason) {
        mActivity.hideProgress();

        Log.e("Account Login failed: " + reason);
        errorMessageView.setVisibility(View.VISIBLE);
        errorMessageView.setText(reason);
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        // The HTTP status code picks the message only when the error carries no message of its own
        // and a network response exists; otherwise the error's own message is shown.
        if (TextUtils.isEmpty(error.getMessage()) && error.networkResponse != null) {
            onFailure(MessageHelper.getErrorMessage(error.networkResponse.statusCode));
        } else {
            onFailure(error.getMessage());
        }

    }

}
