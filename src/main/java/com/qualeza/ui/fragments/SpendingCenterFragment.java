/*
 * Shows this week's restaurant spending against the user's weekly goal, or an explanatory empty
 * state when no goal data can be shown. Each resume requests the weekly goals. If a goal exists,
 * the current-week performance is requested next; it fills the counters and animates the circular
 * bar. With no goal, the cached user details (banks, baseline spending) decide the message,
 * sometimes after an average-spend request that a Handler repeats every 5 seconds while
 * transactions are still pending. retryCount is shared by those repeats and by error restarts.
 * Requests, progress and navigation go through the HomeActivity captured in onAttach.
 */
package com.qualeza.ui.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.qualeza.android.client.R;
import com.qualeza.model.GetAverageSpendResponseModel;
import com.qualeza.model.GoalPerfomanceCurrentWeekResponseModel;
import com.qualeza.model.UserDetails;
import com.qualeza.model.UserResponseModel;
import com.qualeza.model.WeeklyStats;
import com.qualeza.network.GsonRequest;
import com.qualeza.ui.activities.HomeActivity;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Log;
import com.qualeza.util.MessageHelper;
import com.qualeza.util.Preferences;
import com.qualeza.view.CircularSeekBar;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SpendingCenterFragment extends BaseFragment {
    /**
     * Argument key for the banner choice: 0 shows a goal-met toast, 1 an overspent toast, and any
     * other value shows none.
     */
    private static final String EXTRA_WHICH = "which";
    /**
     * Set in onAttach, so it must run before onCreateView, which uses it straight away to set the
     * title.
     */
    private HomeActivity mActivity;
    private View rootView;
    private CircularSeekBar circularProgressBar;
    /**
     * These colours stay 0 until onActivityCreated loads them, which it does only while the
     * fragment is added.
     */
    private int colorRed;

    private int colorPrimaryDark;

    private int colorProgressFill;

    /**
     * Counts delayed average-spend retries and error restarts together. onResume resets it, and
     * both the pending check and the error listener stop at 2.
     */
    private int retryCount = 0;

    /**
     * Id of the first weekly goal from the latest goals response. getWeeklyGoals sets it before it
     * calls getGoalPerformanceForCurrentWeek, which puts it into the URL.
     */
    private int goalId;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. Each
     * delayed message raises retryCount and then re-sends the average-spend request with retry
     * set, so the progress message is not posted again.
     */
    private Handler retryAvgSpendRequest = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            retryCount++;
            getAverageSpend(true);

        }
    };

    /**
     * Wraps the banner choice in the arguments Bundle, where onCreateView reads it back.
     */
    public static SpendingCenterFragment newInstance(int which) {
        SpendingCenterFragment fragment = new SpendingCenterFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_WHICH, which);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mActivity.setTitle(R.string.spending_center);
        rootView = inflater.inflate(R.layout.fragment_spending_center, container,
                false);
        AppUtils.sendScreenViewAnalytics(getActivity(), getString(R.string.spending_center));
        AppUtils.sendLocalyticsScreenViewAnalytics(getActivity(), "SpendingCenter");
        // Assumes arguments exist, as they do when the fragment is built through newInstance.
        int which = getArguments().getInt(EXTRA_WHICH);
        switch (which) {
            case 0:
                GUIUtils.showCustomToast(getActivity(), "Awesome", "Great job! You achieved your spending goal of the last week.\n\nMake sure you continue to do this week also.", Toast.LENGTH_LONG);
                break;
            case 1:
                GUIUtils.showCustomToast(getActivity(), "Oops", "Uh oh! You overspent for the week.", Toast.LENGTH_LONG);
                break;
        }
        circularProgressBar = (CircularSeekBar) rootView.findViewById(R.id.progress);
        rootView.findViewById(R.id.see_txn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Raises the shared flag before switching the activity to section 4.
                AppUtils.setShowThisWeeksTxn(true);
                mActivity.onSectionAttached(4);
            }
        });

        // The data view stays hidden until a performance response with spending data arrives.
        rootView.findViewById(R.id.data_view).setVisibility(View.GONE);
        TextView weekname = (TextView) rootView.findViewById(R.id.week_name);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
        // The label uses the date AppUtils gives for the start of the current week. It is
        // formatted as abbreviated month, two-digit day and four-digit year in the default locale.
        weekname.setText("Week of " + sdf.format(AppUtils.getDateWithWeekResetToMonday(new Date())));
        rootView.findViewById(R.id.proceed).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.onSectionAttached(1);

            }

        });
        rootView.findViewById(R.id.add_bank).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent("com.qualeza.action.ADD_BANK");
                startActivityForResult(i, 100);

            }

        });
        // The queue is prepared here, before onResume sends the first request.
        mActivity.initRequestQueue();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Goals are reloaded on every resume, so returning from add-bank or goal editing refreshes
        // the screen, with the average-spend retries counted afresh.
        retryCount = 0;
        getWeeklyGoals();

    }

    private void showZerodataView() {
        rootView.findViewById(R.id.low_spending_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.data_view).setVisibility(View.GONE);
    }

    private void showContentDataView() {
        rootView.findViewById(R.id.data_view).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.low_spending_layout).setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isAdded()) {
            colorPrimaryDark = getResources().getColor(R.color.color_primary_dark);
            colorRed = getResources().getColor(R.color.red);
            colorProgressFill = getResources().getColor(R.color.spending_progress_fill_color);
        }
    }

    /**
     * Sends a GET to the base URL plus weekly_goals. A non-empty goal list stores the first goal's
     * id, caches the goals and chains the performance request, whose response hides the progress
     * shown below. An empty list shows the zero-data view and chooses its message from the
     * response reason and the cached user details.
     */
    private void getWeeklyGoals() {
        GsonRequest<UserResponseModel> weeklyGoalsRequest = new GsonRequest<UserResponseModel>(mActivity,
                Preferences.getBaseUrl(mActivity) + "weekly_goals", UserResponseModel.class, Request.Method.GET, null, null,
                new Response.Listener<UserResponseModel>() {
                    @Override
                    public void onResponse(final UserResponseModel response) {
                        // Stays true unless an average-spend request is started. That request's
                        // own response then ends the progress.
                        boolean hideProgress = true;
                        if (response.getData() != null && response.getData().getWeeklyGoals() != null && response.getData().getWeeklyGoals().size() > 0) {

                            // Only the first goal is shown, though the whole list is cached.
                            goalId = response.getData().getWeeklyGoals().get(0).getId();
                            UserDetails.updateWeeklyGoalInfo(mActivity, response.getData().getWeeklyGoals());
                            getGoalPerformanceForCurrentWeek();
                        } else {
                            showZerodataView();

                            String message = response.getReason();
                            // Proceed goes to section 1 by default. showNoWeeklyGoalError replaces
                            // this listener with the goal-editing action.
                            rootView.findViewById(R.id.proceed).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    mActivity.onSectionAttached(1);

                                }

                            });
                            // An empty reason leaves the zero-data view with whatever message it
                            // held, and only the progress is hidden.
                            if (!TextUtils.isEmpty(message)) {
                                // A "success" reason with no goals means the user has no goal yet,
                                // so the cached user record decides which message to show.
                                if (message.equalsIgnoreCase("success")) {
                                    UserResponseModel user = UserDetails.getUserDetails(mActivity);
                                    if (user.getData() == null || !AppUtils.isNotEmpty(user.getData().getBanks())) {
                                        //no active bank
                                        showNoBankError();
                                    } else {
                                        if (user.getData().getBaselineRestaurantSpending() == null) {
                                            //fetch the average spend; its response decides what to show
                                            hideProgress = false;
                                            getAverageSpend(true);
                                        } else if (user.getData().getBaselineRestaurantSpending() != null && user.getData().getBaselineRestaurantSpending().getOverallStats() != null &&
                                                user.getData().getBaselineRestaurantSpending().getOverallStats().getAverageWeeklySpend() != null) {
                                            String avgSpend = user.getData().getBaselineRestaurantSpending().getOverallStats().getAverageWeeklySpend();
                                            Log.d("weeklyAverageSpend str: " + avgSpend);
                                            if (avgSpend.equalsIgnoreCase("not_enough_data")) {
                                                showLowSpendingError();

                                            } else {
                                                // Rounds half-up to cents before the threshold test.
                                                // For example, "12.345" becomes 12.35 and exceeds 5,
                                                // so the user is asked to set a goal. "4.996"
                                                // becomes 5.00, is not above 5, and the average is
                                                // fetched again.
                                                double weeklyAverageSpend = new BigDecimal(avgSpend).setScale(2, RoundingMode.HALF_UP).doubleValue();
                                                Log.d("weeklyAverageSpend : " + weeklyAverageSpend);
                                                // Above 5 the user spends enough to set a goal. At 5
                                                // or below, a fresh average-spend request gets the
                                                // final say.
                                                if (weeklyAverageSpend > 5) {
                                                    showNoWeeklyGoalError();
                                                } else {
                                                    hideProgress = false;
                                                    getAverageSpend(true);
                                                }
                                            }
                                        } else {
                                            // A baseline without overall stats or without an
                                            // average counts as too little data.
                                            showLowSpendingError();

                                        }
                                    }

                                } else {
                                    // A reason other than "success" is shown as an error, with the
                                    // add-bank button hidden.
                                    onFailure(message, true);
                                }
                            }
                            if (hideProgress)
                                mActivity.hideProgress();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The HTTP status is mapped through MessageHelper only when the error carries no
                // message but has a network response. Otherwise the raw error message is shown.
                rootView.findViewById(R.id.proceed).setVisibility(View.GONE);

                if (TextUtils.isEmpty(error.getMessage()) && error.networkResponse != null)
                    onFailure(MessageHelper.getErrorMessage(error.networkResponse.statusCode), true);
                else
                    onFailure(error.getMessage(), true);
            }
        });
        mActivity.processRequest(weeklyGoalsRequest);

        mActivity.showProgress("getting weekly goal ...");

    }

    /**
     * Asks the user to create a goal. Proceed is shown and opens the goal-editing action, and the
     * add-bank button is hidden.
     */
    private void showNoWeeklyGoalError() {
        rootView.findViewById(R.id.proceed).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.proceed).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent("com.qualeza.action.EDIT_DEBT_GOAL");
                mActivity.startActivity(i);
            }
        });
        onFailure(getActivity().getString(R.string.no_weekly_goal_msg), true);
    }

    /**
     * Too little spending data: the add-bank button is relabelled to add another account and
     * shown, because onFailure gets false.
     */
    private void showLowSpendingError() {
        ((Button) rootView.findViewById(R.id.add_bank)).setText(R.string.add_another_account);
        rootView.findViewById(R.id.proceed).setVisibility(View.GONE);
        onFailure(getActivity().getString(R.string.low_spending_bank_msg), false);

    }

    /**
     * No bank on record: the same button is labelled to add a first account and shown, while
     * proceed is hidden.
     */
    private void showNoBankError() {
        ((Button) rootView.findViewById(R.id.add_bank)).setText(R.string.add_bank_account);
        rootView.findViewById(R.id.proceed).setVisibility(View.GONE);

        onFailure(getActivity().getString(R.string.no_active_bank_msg), false);

    }


    /**
     * This is the common failure display. It hides the progress, puts the reason in the zero-data
     * view, and hides the add-bank button or shows it again.
     */
    private void onFailure(String reason, boolean hideBankButton) {
        mActivity.hideProgress();
        ((TextView) rootView.findViewById(R.id.low_spending_layout).findViewById(R.id.msg))
                .setText(reason);
        // True hides the add-bank button, false shows it. Each caller chooses according to whether
        // linking a bank would help.
        rootView.findViewById(R.id.add_bank).setVisibility(hideBankButton ? View.GONE : View.VISIBLE);
        showZerodataView();

    }

    /**
     * Sends a GET for the current week's performance of goalId, so getWeeklyGoals must have set
     * goalId first. It then fills visits, average transaction, the amount left or overspent, and
     * the ring.
     */
    private void getGoalPerformanceForCurrentWeek() {
        GsonRequest<GoalPerfomanceCurrentWeekResponseModel> goalPerformanceRequest = new GsonRequest<GoalPerfomanceCurrentWeekResponseModel>(mActivity,
                Preferences.getBaseUrl(mActivity) + "weekly_goals/" + goalId + "/goal_performance_current_week", GoalPerfomanceCurrentWeekResponseModel.class, Request.Method.GET, null, null,
                new Response.Listener<GoalPerfomanceCurrentWeekResponseModel>() {
                    @Override
                    public void onResponse(final GoalPerfomanceCurrentWeekResponseModel responseModel) {
                        mActivity.hideProgress();
                        if (responseModel != null && responseModel.getData() != null && responseModel.getData().getSpendingData() != null) {
                            showContentDataView();
                            rootView.findViewById(R.id.data_view).setVisibility(View.VISIBLE);

                            GoalPerfomanceCurrentWeekResponseModel.Data.SpendingData performance = responseModel.getData().getSpendingData();
                            // Only the first WeeklyStats entry is read; the array is assumed to be
                            // non-empty.
                            WeeklyStats weeklyStat = performance.getWeeklyStats()[0];
                            TextView restaurantVisits = (TextView) rootView.findViewById(R.id.res_visits);
                            restaurantVisits.setText(weeklyStat.getTransactionCount() + "");
                            // Keeps two decimals: 7.5 shows as "7.50" and 0.456 as "0.46".
                            DecimalFormat df = new DecimalFormat("#0.00");

                            TextView avgTransactions = (TextView) rootView.findViewById(R.id.avg_txns);
                            avgTransactions.setText(df.format(weeklyStat.getAverageTransactionAmount()));
                            // Worked example: a goal of 50 with spend 62.40 gives -12.40. That is
                            // overspent, so progress is 12, the max is (int)62.40, which is 62,
                            // and the label is "$12.40" in red. Spend 30.25 gives 19.75 left,
                            // progress 30, max 50 and the label "$19.75".
                            double amountLeft = responseModel.getData().getWeeklyGoalMaxDollar() - weeklyStat.getTotalSpend();
                            int progress;
                            int maxValue;
                            TextView scMessage = (TextView) rootView.findViewById(R.id.sc_label_msg);
                            TextView scValue = (TextView) rootView.findViewById(R.id.sc_value_msg);
                            if (amountLeft < 0) {
                                progress = (int) (amountLeft * -1);
                                maxValue = (int) (responseModel.getData().getWeeklyGoalMaxDollar() - amountLeft);
                                scMessage.setText(R.string.overspent);
                                scValue.setText("$" + df.format(-1 * amountLeft));
                                updateProgressBarUI(colorPrimaryDark, colorRed);
                            } else {
                                progress = (int) weeklyStat.getTotalSpend();
                                maxValue = (int) responseModel.getData().getWeeklyGoalMaxDollar();
                                scMessage.setText(R.string.whats_left);
                                scValue.setText("$" + df.format(amountLeft));
                                updateProgressBarUI(colorProgressFill, colorPrimaryDark);

                            }
                            Spannable span;
                            String scText = scValue.getText().toString();
                            span = new SpannableString(scValue.getText());
                            // Shrinks the last two characters, the cents, to half size. This
                            // relies on the "#0.00" format putting two digits at the end.
                            span.setSpan(new RelativeSizeSpan(0.50f), scText.length() - 2, scText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            scValue.setText

                                    (span);
                            // The max is set before the animation so each animated step is scaled
                            // against the right total.
                            circularProgressBar.setMax(maxValue);
                            setProgres(progress, maxValue);
                        } else {
                            showZerodataView();

                            // A missing or empty reason keeps the zero-data view's previous
                            // message.
                            String message = responseModel != null ? responseModel.getReason() : null;
                            if (!TextUtils.isEmpty(message)) {
                                onFailure(message, true);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                rootView.findViewById(R.id.proceed).setVisibility(View.GONE);

                if (TextUtils.isEmpty(error.getMessage()) && error.networkResponse != null)
                    onFailure(MessageHelper.getErrorMessage(error.networkResponse.statusCode), true);
                else
                    onFailure(error.getMessage(), true);
            }
        });
        mActivity.processRequest(goalPerformanceRequest);
    }

    /**
     * Animates the ring from 0 up to progress, over a time proportional to the filled share. For
     * example, 30 of 50 takes 600 ms and a full ring takes 1000 ms. At 0 of 0 the ratio is NaN,
     * which casts to a 0 ms duration.
     */
    private void setProgres(int progress, int max) {
        circularProgressBar.setInteractable(true);
        long duration = (long) (((double) progress / max) * 1000);
        ValueAnimator anim = ValueAnimator.ofInt(0, progress);
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animProgress = (Integer) animation.getAnimatedValue();
                circularProgressBar.setProgress(
                        animProgress);

            }
        });
        anim.start();
        circularProgressBar.setInteractable(false);


    }

    /**
     * Sets the circle and progress colours. The pointer and its halo follow the progress colour.
     */
    private void updateProgressBarUI(int circleColor, int circleProgressColor) {
        Log.e("updateProgressBarUI : is added " + isAdded());
        circularProgressBar.setCircleColor(circleColor);
        circularProgressBar.setCircleProgressColor(circleProgressColor);
        circularProgressBar.setPointerColor(circleProgressColor);
        circularProgressBar
                .setPointerHaloColor(circleProgressColor);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.e("fragment attached");
        // The host activity must be a HomeActivity, otherwise this cast throws.
        mActivity = (HomeActivity) activity;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A retry still queued would run without an activity once the screen is gone.
        retryAvgSpendRequest.removeCallbacksAndMessages(null);
    }

    /**
     * Requests the transaction summary from one year before the stored enrollment date up to
     * today. The response caches the baseline and picks the empty-state message. Passing false
     * also shows the progress message; the calls here pass true.
     */
    private void getAverageSpend(boolean retry) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        Date endDate = new Date();
        try {
            // If the stored date fails to parse, endDate stays at now, so the start becomes one
            // year before today.
            endDate = dateFormat.parse(Preferences.getEnrollementDate(mActivity));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(endDate);
        // The month and day stay the same one year earlier. Under the default lenient Calendar, a
        // leap-day date moves to 1 March.
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) - 1);
        Date startDate = new Date(cal.getTimeInMillis());
        GsonRequest<GetAverageSpendResponseModel> getAvgSpendRequest = new GsonRequest<GetAverageSpendResponseModel>(getActivity(),
                Preferences.getBaseUrl(getActivity()) + "transactions/summary?start_date=" + dateFormat.format(startDate) + "&end_date=" + dateFormat.format(new Date()), GetAverageSpendResponseModel.class, Request.Method.GET, null, null,
                new Response.Listener<GetAverageSpendResponseModel>() {
                    @Override
                    public void onResponse(final GetAverageSpendResponseModel responseModel) {
                        if (responseModel.getStatusCode().equalsIgnoreCase("transaction_pull_pending")) {

                            // Retries stop once retryCount reaches 2. The first request runs with
                            // retryCount 0, and each delayed retry (or restart after an error, see
                            // below) raises it by one. That gives at most three requests, about 5
                            // seconds apart, before the pending message is shown.
                            if (retryCount < 2) {
                                Message msg = new Message();
                                // The delayed message reaches retryAvgSpendRequest, which raises
                                // retryCount and sends this request again.
                                retryAvgSpendRequest.sendMessageDelayed(msg, 5000);
                            } else {
                                // Once the retries run out, proceed leads to section 1 and the
                                // pending message is shown without the add-bank button.
                                mActivity.hideProgress();
                                rootView.findViewById(R.id.proceed).setVisibility(View.VISIBLE);
                                rootView.findViewById(R.id.proceed).setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        mActivity.onSectionAttached(1);

                                    }

                                });
                                onFailure(getActivity().getString(R.string.transaction_pull_pending_in_centers_screen_msg), true);
                            }
                        } else if (responseModel.getStatusCode().equalsIgnoreCase("no_active_site_cred")) {
                            mActivity.hideProgress();
                            mActivity.hideProgress();
                            rootView.findViewById(R.id.proceed).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.proceed).setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    mActivity.onSectionAttached(1);

                                }
                            });
                            onFailure(getActivity().getString(R.string.no_active_site_cred_msg), false);
                        } else if (responseModel.getData() != null && responseModel.getData().getOverallStats() != null) {
                            // Caching the baseline lets the next goals response decide from the
                            // user record, without another request.
                            UserDetails.updateBaselineSpendingInfo(mActivity, responseModel.getData());
                            // A missing average counts as too little data, as in the cached check
                            // in getWeeklyGoals.
                            if (responseModel.getData().getOverallStats().getAverageWeeklySpend() == null || responseModel.getData().getOverallStats().getAverageWeeklySpend().equalsIgnoreCase("not_enough_data")) {
                                showLowSpendingError();

                            } else {
                                double weeklyAverageSpend = new BigDecimal(responseModel.getData().getOverallStats().getAverageWeeklySpend()).setScale(2, RoundingMode.HALF_UP).doubleValue();
                                Log.d("weeklyAverageSpend : " + weeklyAverageSpend);
                                // Unlike the cached path, an average of 5 or less ends here with
                                // the low-spending message instead of another request.
                                if (weeklyAverageSpend > 5) {
                                    showNoWeeklyGoalError();
                                } else {
                                    showLowSpendingError();
                                }
                            }

                        } else {
                            // Any other status without overall stats ends the wait with its reason.
                            onFailure(responseModel.getReason(), true);
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // An average-spend error restarts the flow from the weekly goals request, which
                // shows the progress message again. Restarts count with the retries above, so
                // after two the error is shown, as for the other requests.
                if (retryCount++ < 2)
                    getWeeklyGoals();
                else if (TextUtils.isEmpty(error.getMessage()) && error.networkResponse != null)
                    onFailure(MessageHelper.getErrorMessage(error.networkResponse.statusCode), true);
                else
                    onFailure(error.getMessage(), true);
            }
        });
        mActivity.processRequest(getAvgSpendRequest);
        // Only a first call shows progress. Retries leave the existing progress message in place.
        if (!retry)
            mActivity.showProgress("getting average spending...");
    }
}
