/*
 * Asks the security question from an earlier bank-credentials reply and sends the typed answer
 * with a PUT to site_credentials/<site_id>. The site id, that earlier reply and the tour name
 * arrive as arguments from newInstance, and the fragment listens for the request's success and
 * error. A reply that asks for MFA again replaces the question and clears the answer, so the user
 * stays on this screen. A "success" reply goes through a Handler to the activity's onMfaCompleted.
 * The back button is hidden while an answer is in flight and shown again whenever the user must
 * act.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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
import com.qualeza.util.Log;
import com.qualeza.util.MessageHelper;
import com.qualeza.util.Preferences;
import com.qualeza.view.FloatLabelLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class BankMfaFragment extends Fragment implements Response.Listener<BankAuthResponseModel>, Response.ErrorListener, AppConstants {

    /**
     * Set in onAttach; every callback below uses it.
     */
    private BankStuffActivity mActivity;
    private View mRootView;
    private TextView errorMessageView;
    /**
     * Last request sent, cancelled in onDetach.
     */
    private GsonRequest<BankAuthResponseModel> mRequest;
    /**
     * These views are found once in onActivityCreated; onResponse reuses them to show a follow-up
     * question.
     */
    private TextView questionTitleTextView;
    private EditText answerEditText;
    private FloatLabelLayout bankMfaQuestion;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppUtils.sendScreenViewAnalytics(getActivity(), R.string.security_question);
       
        mRootView = inflater.inflate(R.layout.onboarding_bank_mfa, container, false);
        AppUtils.sendLocalyticsScreenViewAnalytics(getActivity(), "MFA");
        
        mActivity.getSupportActionBar().setTitle(R.string.security_question);
        
        return mRootView;
    }

    /**
     * Stores only the bank's site id under "site_id", with the earlier reply under "resp_data" and
     * the tour name under "TOUR_NAME". The site id builds the PUT URL and is passed to
     * onMfaCompleted.
     */
    public static BankMfaFragment newInstance(Bank bank, BankAuthResponseModel bankAuthResponseModel, String tourName) {

        BankMfaFragment bankMfaFragment = new BankMfaFragment();

        Bundle bundle = new Bundle();
        bundle.putString("site_id", bank.getSiteId());
        bundle.putSerializable("resp_data", bankAuthResponseModel);
        bundle.putString("TOUR_NAME", tourName);
        bankMfaFragment.setArguments(bundle);

        return bankMfaFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BankStuffActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        questionTitleTextView = (TextView) mRootView.findViewById(R.id.onboarding_bank_mfa_hint);
        errorMessageView = (TextView) mRootView.findViewById(R.id.onboarding_error_message);
        answerEditText = (EditText) mRootView.findViewById(R.id.onboarding_bank_mfa_answer);
        bankMfaQuestion = (FloatLabelLayout) mRootView.findViewById(R.id.bank_mfa_question);

        BankAuthResponseModel response = (BankAuthResponseModel) getArguments().getSerializable("resp_data");

        // The question text comes from the MFA label in the reply's data, and the reply's reason
        // fills the hint text below it.
        questionTitleTextView.setText(response.getData().getMfaLabel());

        ((TextView) mRootView.findViewById(R.id.onboarding_bank_credentials_hint)).setText(response.getReason());

        answerEditText.setHint(R.string.enter_answer_here);
        bankMfaQuestion.getLabel().setText(R.string.enter_answer_here);

        mRootView.findViewById(R.id.onboarding_bank_mfa_submit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Back is hidden while the answer is in flight. It is shown again on either
                    // failure path, and at once when the answer is empty.
                    mRootView.findViewById(R.id.onboarding_bank_mfa_back).setVisibility(View.GONE);
                    submitMfaAnswerClicked(v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        
        mRootView.findViewById(R.id.onboarding_bank_mfa_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.onBackPressed();
            }
        });
        
        mRootView.findViewById(R.id.onboarding_bank_mfa_skip).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.skipAddingBank(R.string.from_bank_mfa_screen);
                
            }
        });
    }

    /**
     * The answer is trimmed, so an answer of only spaces becomes empty and is rejected here. That
     * path shows a message and shows back again, and no request is sent.
     */
    void submitMfaAnswerClicked(View v) throws JSONException {

        String mfa = answerEditText.getText().toString().trim();

        if (TextUtils.isEmpty(mfa)) {
            AppUtils.sendEventAnalytics(getActivity(), "Bank MFA - " + getString(R.string.client_validation_failed));
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText("Please enter a valid answer");
            mRootView.findViewById(R.id.onboarding_bank_mfa_back).setVisibility(View.VISIBLE);
        } else {
            errorMessageView.setVisibility(View.GONE);
            JSONObject json = new JSONObject();
            json.put("answer", mfa);
            
            // The URL is the base URL plus "site_credentials/" plus the site id, and the PUT
            // carries a body of {"answer": ...}.
            mRequest = new GsonRequest<BankAuthResponseModel>(getActivity(), Preferences.getBaseUrl(getActivity()) + "site_credentials"
                    + "/" + getArguments().getString("site_id"), BankAuthResponseModel.class, Method.PUT, json.toString(), null,
                    this, this);

            mActivity.processRequest(mRequest);
            mActivity.showProgress("Verifying ...");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (mRequest != null) {
            mRequest.cancel();
        }
    }

    /**
     * Uses the same cases as the credentials screen. A null reply or a null status fails.
     * "site_requires_mfa" means another question, "success" finishes, and any other status fails.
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
        } else {
            isSuccess = Boolean.FALSE;
        }
        
        // The error view and back are reset before branching. Each branch turns on again only what
        // it needs, so the success paths leave back hidden.
        errorMessageView.setVisibility(View.GONE);
        mRootView.findViewById(R.id.onboarding_bank_mfa_back).setVisibility(View.GONE);

        if (!isSuccess) {
            AppUtils.sendEventAnalytics(getActivity(), "Bank MFA - " + "API Failure");
            
            mRootView.findViewById(R.id.onboarding_bank_mfa_back).setVisibility(View.VISIBLE);
            
            mActivity.hideProgress();
            Log.e("MFA failed ");
            errorMessageView.setVisibility(View.VISIBLE);

            // Here the message is looked up by the status code itself, not by an error code in the
            // data; a null reply or no match gives the fixed invalid-credentials text.
            String message = response == null ? null : MessageHelper.getErrorMessage(getActivity(), response.getStatusCode());
            if (TextUtils.isEmpty(message)) {
                errorMessageView.setText("Invalid Multi Factor Authentication credentials. Please re-enter your credentials.");
            } else {
                errorMessageView.setText(message);
            }

        } else {
            // On another question, progress is hidden, the new label and reason are shown and the
            // answer is cleared, with no navigation; the next submit repeats the PUT with the same
            // site id.
            if (requiresMfa) {
                mActivity.hideProgress();
                questionTitleTextView.setText(response.getData().getMfaLabel());
                answerEditText.setText("");
                
                ((TextView) mRootView.findViewById(R.id.onboarding_bank_credentials_hint)).setText(response.getReason());
            } else{
                // With a zero delay the message is still queued and is handled after this callback
                // returns.
                long delayMillis = 0;
                Message msg = new Message();
                loadNextScreenHandler.sendMessageDelayed(msg, delayMillis);
            }
        }
    }
    
    /**
     * The message is empty, so everything comes from the arguments. It logs "Bank Added" with the
     * tour name as label, then reports completion to the activity with false and the site id.
     */
    private Handler loadNextScreenHandler  =  new Handler(){
        @Override
        public void handleMessage(Message msg) {
         
           mActivity.hideProgress();
           AppUtils.sendEventAnalyticsWithSpecificCategoryAndLabel(getActivity(), "Event", "Bank Added", getArguments().getString("TOUR_NAME"));
           mActivity.onMfaCompleted(Boolean.FALSE, getArguments().getString("site_id"));
        }
    };

    /**
     * Handles Volley errors; like the empty-answer path, it shows the back button again so the
     * user can leave.
     */
    private void onFailure(String reason) {
        mActivity.hideProgress();
        mRootView.findViewById(R.id.onboarding_bank_mfa_back).setVisibility(View.VISIBLE);

        Log.e("Account Login mfa failed: " + reason);
        errorMessageView.setVisibility(View.VISIBLE);
        errorMessageView.setText(reason);
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        // Same fallback as the credentials screen: the HTTP status code is used only when the
        // error has no message and a network response exists.
        if (TextUtils.isEmpty(error.getMessage()) && error.networkResponse != null) {
            onFailure(MessageHelper.getErrorMessage(error.networkResponse.statusCode));
        } else {
            onFailure(error.getMessage());
        }
    }
}
