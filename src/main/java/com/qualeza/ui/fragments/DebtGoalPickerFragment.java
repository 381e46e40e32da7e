/*
 * Lets the user enter a whole-number debt payoff goal inside GoalSettingActivity, which runs the
 * network requests and shows progress. onAttach stores the activity, onCreateView shows the skip
 * button only for the edit action, onActivityCreated wires submit and skip, and onResume starts
 * the fetch. A fetched goal fills the field and records its id and amount, which decide whether
 * submit sends nothing, a POST or a PUT. After a successful save, the goal is stored locally, the
 * debt-goal preference is set to 1 and the activity is told the typed amount; skip reports -1.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.qualeza.android.client.R;
import com.qualeza.model.UserDetails;
import com.qualeza.model.UserResponseModel;
import com.qualeza.network.GsonRequest;
import com.qualeza.ui.activities.GoalSettingActivity;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Log;
import com.qualeza.util.Preferences;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user's existing goal on every resume with a GET. Submit then creates the
 * goal with POST or updates it with PUT. One listener handles all three, told apart by the method
 * of mRequest.
 */
public class DebtGoalPickerFragment extends BaseFragment implements Response.Listener<UserResponseModel>,
        Response.ErrorListener {
    private View mRootView;
    private GoalSettingActivity mActivity;
    private EditText goalEditText;
    /**
     * The last request sent. onResponse reads its method to know which reply arrived, and onDetach
     * cancels it.
     */
    private GsonRequest<UserResponseModel> mRequest;
    /**
     * Set once a fetch returns at least one goal; it switches submit from POST to a PUT on
     * user_goals/goalId.
     */
    private boolean hasAPresetGoal = false;
    /**
     * Balance of the first fetched goal. It stays 0 without one, and since submit needs a positive
     * amount, a 0 never matches.
     */
    private int previousGoalAmount = 0;
    /**
     * Id of the first fetched goal, appended to the URL for a PUT.
     */
    private int goalId;
    
    /**
     * The arguments bundle is empty, and nothing here reads it.
     */
    public static DebtGoalPickerFragment newInstance() {
        DebtGoalPickerFragment debtGoalPickerFragment = new DebtGoalPickerFragment();
        Bundle bundle = new Bundle();
        debtGoalPickerFragment.setArguments(bundle);
        return debtGoalPickerFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.onboarding_debt_goal, container, false);
        // Relies on onAttach having set mActivity, which happens before onCreateView.
        mActivity.getSupportActionBar().setTitle(R.string.your_debt_goal);
        AppUtils.sendScreenViewAnalytics(getActivity(), R.string.your_debt_goal);
        AppUtils.sendLocalyticsScreenViewAnalytics(getActivity(), "EditDebtPayoffGoal");
        TextView debtGoalMsg = (TextView) mRootView.findViewById(R.id.debt_goal_msg);
        debtGoalMsg.setText(Html.fromHtml(getString(R.string.debt_goal_msg)));

        // The edit action allows back and skip; any other action, including none, hides skip and
        // disables back.
        if(mActivity.getIntent().getAction() != null && mActivity.getIntent().getAction().equals("com.qualeza.action.EDIT_DEBT_GOAL")) {
            mActivity.enableBackButton();
            mRootView.findViewById(R.id.onbaording_debt_goal_skip).setVisibility(View.VISIBLE);
        } else {
            mActivity.disableBackButton();
            mRootView.findViewById(R.id.onbaording_debt_goal_skip).setVisibility(View.GONE);
        }
        
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A save still in flight keeps mRequest, so its reply completes the flow.
        if (mRequest != null && mRequest.getMethod() != Method.GET && !mRequest.hasHadResponseDelivered()) return;
        // This replaces mRequest, so onResponse treats the next reply as the fetch.
        mRequest = new GsonRequest<UserResponseModel>(getActivity(), Preferences.getBaseUrl(getActivity()) +
                "user_goals", UserResponseModel.class, Method.GET, null, null, this, this);
        mActivity.processRequest(mRequest);
        mActivity.showProgress("getting debt goal ...");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (GoalSettingActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looked up here because mRootView was inflated in onCreateView.
        goalEditText = (EditText) mRootView.findViewById(R.id.onboarding_debt_goal);
        mRootView.findViewById(R.id.onbaording_debt_goal_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(goalEditText.getWindowToken(), 0);
                // Empty or non-numeric text, or a number beyond int range, leaves debt at 0, which
                // goes to the validation toast below.
                int debt = 0;
                try {
                    debt = Integer.parseInt(goalEditText.getText().toString().trim());
                } catch (NumberFormatException e) {
                    Log.e(e.getLocalizedMessage(), e);
                }
                if (debt > 0) {
                    // Example: a fetched 5000 resubmitted as 5000 completes at once with no
                    // request.
                    if (debt == previousGoalAmount) {
                        mActivity.onDebtGoalCompleted(debt);
                    } else {
                        JSONObject json = new JSONObject();
                        String url = Preferences.getBaseUrl(getActivity()) + "user_goals";
                        // Example: with a fetched goalId of 42, the request becomes a PUT to
                        // user_goals/42; otherwise it is a POST to user_goals.
                        int requestMethod = Method.POST;
                        if (hasAPresetGoal) {
                            AppUtils.sendEventAnalytics(getActivity(), "Update Debt Goal");
                            requestMethod = Method.PUT;
                            url += "/" + goalId;
                        } else {
                            AppUtils.sendEventAnalytics(getActivity(), "New Debt Goal");
                        }
                        try {
                            json.put("label", "MY GOAL");
                            json.put("current_balance", debt);
                            // Label and rate are fixed values, and the same values are stored
                            // locally after a successful save.
                            json.put("interest_rate", 18);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        mRequest = new GsonRequest<UserResponseModel>(getActivity(), url, UserResponseModel.class,
                                requestMethod, json.toString(), null, DebtGoalPickerFragment.this,
                                DebtGoalPickerFragment.this);
                        mActivity.processRequest(mRequest);
                        mActivity.showProgress("setting debt goal ...");
                    }
                } else {
                    AppUtils.sendEventAnalytics(getActivity(), "Debt Goal - " +
                            getString(R.string.client_validation_failed));
                    GUIUtils.showToast(getActivity(), "enter a goal amount", Toast.LENGTH_SHORT);
                }
            }
        });
        mRootView.findViewById(R.id.onbaording_debt_goal_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onDebtGoalCompleted(-1);
            }
        });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mRequest != null) {
            mRequest.cancel();
        }
    }

    @Override
    public void onResponse(UserResponseModel response) {
        // Every reply shows the goal layout, whether it succeeded or failed.
        mRootView.findViewById(R.id.debt_goal_layout).setVisibility(View.VISIBLE);
        boolean isSuccess = false;
        String reason = response.getReason();
        // A reply counts as a success only if its reason contains "Success"; a null reason is a
        // failure.
        if (reason != null && reason.indexOf("Success") != -1) {
            isSuccess = true;
        }
        if (!isSuccess) {
            // Any method but GET means a save. Failed fetches are not reported to analytics.
            if (mRequest.getMethod() != Method.GET) {
                AppUtils.sendEventAnalytics(getActivity(), "Debt Goal - API Failure");
            }
            mActivity.hideProgress();
            onFailure(reason);
        } else {
            if (mRequest.getMethod() == Method.GET) {
                mActivity.hideProgress();
                if (response.getData() != null && response.getData().getUserGoals() != null && response.getData().getUserGoals().size() > 0) {
                    // All fetched goals are stored, but only the first one fills the field and
                    // sets the id and amount.
                    UserDetails.updateUserGoalInfo(mActivity, response.getData().getUserGoals());
                    previousGoalAmount = response.getData().getUserGoals().get(0).getCurrentBalance();
                    String goalValue = String.valueOf(previousGoalAmount);
                    goalEditText.setText(goalValue);
                    hasAPresetGoal = true;
                    goalId = response.getData().getUserGoals().get(0).getId();
                }
            } else {
                AppUtils.sendEventAnalytics(getActivity(), "Debt Goal - API Success");
                UserResponseModel.Data.UserGoal goal = new UserResponseModel.Data.UserGoal();
                int debt = 0;
                try {
                    // The stored goal is rebuilt from the field's current text, not read from the
                    // response.
                    debt = Integer.parseInt(goalEditText.getText().toString().trim());
                } catch (NumberFormatException e) {
                    Log.e(e.getLocalizedMessage(), e);
                }
                goal.setCurrentBalance(debt);
                goal.setLabel("MY GOAL");
                goal.setInterestRate(18);
                ArrayList<UserResponseModel.Data.UserGoal> goals = new ArrayList<UserResponseModel.Data.UserGoal>();
                goals.add(goal);
                UserDetails.updateUserGoalInfo(mActivity, goals);
                Preferences.setDebtGoal(getActivity(), 1);
                Message msg = new Message();
                // Even with zero delay the message is queued, so completion runs after onResponse
                // returns.
                loadNextScreenHandler.sendMessageDelayed(msg, 0);
            }
        }
    }

    /**
     * Hides progress and hands the parsed field value to the activity to finish the goal step.
     */
    private Handler loadNextScreenHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d("addtional wait");
            mActivity.hideProgress();
            mActivity.onDebtGoalCompleted(Integer.parseInt(goalEditText.getText().toString().trim()));
        }
    };

    /**
     * The reason may be null, for example when a Volley error carries no message.
     */
    private void onFailure(String reason) {
        mRootView.findViewById(R.id.debt_goal_layout).setVisibility(View.VISIBLE);
        GUIUtils.showToast(getActivity(), reason, Toast.LENGTH_SHORT);
        Log.e("debt setting failed: " + reason);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mActivity.hideProgress();
        // Handles transport errors for the fetch and both saves alike, with no analytics event,
        // unlike failed saves in onResponse.
        onFailure(error.getMessage());
    }
}
