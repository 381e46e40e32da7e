/*
 * Loads the user's weekly goals and, for the first goal, the savings figures, which it draws as
 * two animated read-only bars and a six-column savings chart. When no goal comes back, it reads
 * the cached user details and may fetch a transaction summary, polling through a Handler while the
 * pull is pending, to choose the message and buttons of the zero-data view. The callbacks share
 * goalId, the reset-dialog flag and retryCount, and onResume resets retryCount. mActivity is set
 * in onAttach, and onCreateView prepares the activity's request queue before onResume sends the
 * first request.
 */
package com.qualeza.ui.fragments;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.qualeza.android.client.R;
import com.qualeza.model.GetAverageSpendResponseModel;
import com.qualeza.model.SavingsCenterModel;
import com.qualeza.model.UserDetails;
import com.qualeza.model.UserResponseModel;
import com.qualeza.network.GsonRequest;
import com.qualeza.ui.activities.HomeActivity;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Log;
import com.qualeza.util.MessageHelper;
import com.qualeza.util.Preferences;
import com.qualeza.view.FontFitTextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.view.ColumnChartView;

/**
 * Shows how a user's debt payoff compares with and without Qualeza. It loads the weekly goal
 * first, then the savings figures for that goal. When there is no goal, it falls back to the
 * user's baseline spending to choose which message and buttons the zero-data view shows.
 */
public class SavingsCenterFragment extends BaseFragment {

    /**
     * Set in onAttach from the host activity. The cast means the fragment only works inside a
     * HomeActivity, and every request, progress call and section switch goes through it.
     */
    private HomeActivity mActivity;
    private View rootView;

    private TextView withoutMWBarLabel;
    private TextView withMWBarLabel;
    private ColumnChartView cumulativeSavingsChartView;
    private SeekBar payingMinimumBar;
    private SeekBar qualezaSavingsBar;
    private FontFitTextView beforeTextView;
    private FontFitTextView afterTextView;
    /**
     * Id of the first weekly goal in the last non-empty goals response. It is part of the
     * savings_center URL, so getSavingsCenterInfo must run only after this is set.
     */
    private int goalId;

    /**
     * True only while the reset-goal dialog is on screen. It keeps a second copy of the dialog
     * from opening, and onResume skips reloading while it is set.
     */
    private boolean hasShownWeeklyGoalIssueDialog = false;

    public static SavingsCenterFragment newInstance() {
        return new SavingsCenterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mActivity is already set here because the fragment lifecycle runs onAttach before
        // onCreateView.
        mActivity.setTitle(R.string.savings_center);
        rootView = inflater.inflate(R.layout.fragment_savings_center, container, false);
        setHasOptionsMenu(true);
        AppUtils.sendScreenViewAnalytics(getActivity(), getString(R.string.savings_center));
        AppUtils.sendLocalyticsScreenViewAnalytics(getActivity(), "SpendingCenter");

        cumulativeSavingsChartView = (ColumnChartView) rootView.findViewById(R.id.cumulative_savings_chart);
        payingMinimumBar = (SeekBar) rootView.findViewById(R.id.paying_minimum_bar);
        qualezaSavingsBar = (SeekBar) rootView.findViewById(R.id.qualeza_savings_bar);
        beforeTextView = (FontFitTextView) rootView.findViewById(R.id.before_value);
        afterTextView = (FontFitTextView) rootView.findViewById(R.id.after_value);
        withMWBarLabel = (TextView) rootView.findViewById(R.id.qualeza_savings_bar_label);
        withoutMWBarLabel = (TextView) rootView.findViewById(R.id.paying_minimum_bar_label);

        // Opens the add-bank screen through an implicit action. When the user comes back, onResume
        // runs again and reloads the goals, so a newly added bank is picked up by the same path.
        rootView.findViewById(R.id.add_bank).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent("com.qualeza.action.ADD_BANK");
                startActivityForResult(i, 100);
            }
        });
        // Must run before onResume, which sends the first request through this queue.
        mActivity.initRequestQueue();
        return rootView;
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.saving_center, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Shows a static dialog with a single button. The case then falls through to the super
            // call like every other item.
            case R.id.action_about:
                GUIUtils.showDialog(this.mActivity, "Qualeza Estimate", "Qualeza uses industry average assumptions to forecast your debt pay off estimate. This estimate is only for informational purposes and should not be used for financial planning.", "OK", null, false);
                break;
            default:

        }
        // Returns the superclass result for every item, including the about item that was handled
        // above.
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onResume(){
        super.onResume();
        // While the reset-goal dialog is open, the flag stops a resume from fetching again. Both
        // dialog buttons clear it, so the next resume reloads, with the average-spend retries
        // counted afresh.
        retryCount = 0;
        if(!hasShownWeeklyGoalIssueDialog)
            getWeeklyGoals();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a HomeActivity fails here with a ClassCastException, at attach time
        // rather than later in a callback.
        mActivity = (HomeActivity) activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A retry still queued would run without an activity once the screen is gone.
        retryAvgSpendRequest.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * First step of the load. A GET to weekly_goals either leads on to getSavingsCenterInfo or
     * picks an error state for the zero-data view. The progress indicator is shown after the
     * request is queued, and each outcome must hide it. The exception is the branches that hand
     * off to getAverageSpend, which leave it up until that request finishes.
     */
    private void getWeeklyGoals() {
        GsonRequest<UserResponseModel> weeklyGoalsRequest = new GsonRequest<UserResponseModel>(mActivity,
                Preferences.getBaseUrl(mActivity) + "weekly_goals",
                UserResponseModel.class, Request.Method.GET, null, null,
                new Response.Listener<UserResponseModel>() {

                    @Override
                    public void onResponse(UserResponseModel response) {
                        // Only the first goal in the list is used for the savings request, but the
                        // whole list is cached below.
                        if (response.getData() != null && response.getData().getWeeklyGoals() != null && response.getData().getWeeklyGoals().size() > 0) {
                            goalId = response.getData().getWeeklyGoals().get(0).getId();

                            // Stores the full goal list in the cached user details so other
                            // screens can read it.
                            UserDetails.updateWeeklyGoalInfo(mActivity, response.getData().getWeeklyGoals());

                            getSavingsCenterInfo();
                        } else {
                            // Stays true unless getAverageSpend takes over. In that case the
                            // progress indicator must stay visible until the summary response
                            // arrives.
                            boolean hideProgress = true;
                            showZerodataView();
                            // A default action that goes to section 1 of the home activity. The
                            // branches below may replace this listener or hide the button.
                            rootView.findViewById(R.id.proceed).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    mActivity.onSectionAttached(1);
                                }
                            });
                            String message = response.getReason();
                            // An empty reason skips the whole decision. The zero-data view then
                            // stays with whatever message it already had, and only the progress
                            // indicator is hidden.
                            if(!TextUtils.isEmpty(message)){

                                // A "success" reason with no goals means the user has not set a
                                // goal yet. The cached user details then decide why, in order: no
                                // bank, no baseline yet, too little data, or enough spending to
                                // set a goal.
                                if(message.equalsIgnoreCase("success")){
                                    UserResponseModel userDetails = UserDetails.getUserDetails(mActivity);
                                    // With no cached user data or an empty bank list, the no-bank
                                    // message is shown with the add-bank button visible.
                                    if (userDetails.getData() == null || !AppUtils.isNotEmpty(userDetails.getData().getBanks())) {
                                        showNoBankError();
                                    } else if(userDetails.getData().getBaselineRestaurantSpending()==null){
                                        hideProgress=false;
                                        getAverageSpend(true);
                                    } else if(userDetails.getData().getBaselineRestaurantSpending()!=null&&
                                            userDetails.getData().getBaselineRestaurantSpending().getOverallStats()!=null&&userDetails.getData().getBaselineRestaurantSpending().getOverallStats().getAverageWeeklySpend()!=null) {
                                        String avgSpend = userDetails.getData().getBaselineRestaurantSpending().getOverallStats().getAverageWeeklySpend();
                                        Log.d("weeklyAverageSpend str: "+avgSpend);
                                        if(avgSpend.equalsIgnoreCase("not_enough_data")) {
                                            showLowSpendingError();
                                        } else {
                                            // Rounds to cents with HALF_UP before the threshold
                                            // test. For example "5.004" becomes 5.00, which is not
                                            // above 5, so the data is fetched again. "5.005"
                                            // becomes 5.01, which leads to the no-goal prompt.
                                            double weeklyAverageSpend = new BigDecimal(avgSpend)
                                                    .setScale(2, RoundingMode.HALF_UP)
                                                    .doubleValue();
                                            Log.d("weeklyAverageSpend : "+weeklyAverageSpend);
                                            // An average above 5 per week is treated as enough
                                            // spending to set a goal, so the user is sent to the
                                            // goal editor. At or below 5, the server figure is
                                            // fetched again instead of trusting the cached one.
                                            if (weeklyAverageSpend > 5){
                                                showNoWeeklyGoalError();
                                            } else {
                                                hideProgress=false;
                                                getAverageSpend(true);
                                            }
                                        }

                                    } else {

                                        // A baseline that exists but has no overall stats or
                                        // average is handled the same as too little data.
                                        showLowSpendingError();
                                    }

                                } else {
                                    // Any reason other than "success" is shown as the error text,
                                    // with the add-bank button hidden.
                                    onFailure(message, true);
                                }
                            }
                            if(hideProgress)
                                mActivity.hideProgress();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The message comes from MessageHelper's mapping of the HTTP status code when
                // Volley gave no message but a response exists. Otherwise the raw Volley message
                // is shown.
                rootView.findViewById(R.id.proceed).setVisibility(View.GONE);
                if(TextUtils.isEmpty(error.getMessage()) && error.networkResponse !=null){
                    onFailure(MessageHelper.getErrorMessage(error.networkResponse.statusCode), true);
                } else {
                    onFailure(error.getMessage(), true);
                }
            }
        });

        mActivity.processRequest(weeklyGoalsRequest);

        // Safe to call after queuing because Volley delivers responses later on the main thread,
        // so the response cannot hide the indicator before it is shown.
        mActivity.showProgress("getting weekly goal ...");
    }

    private void showZerodataView() {
        rootView.findViewById(R.id.low_spending_layout).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.data_view).setVisibility(View.GONE);
    }

    private void showDataView() {
        rootView.findViewById(R.id.low_spending_layout).setVisibility(View.GONE);
        rootView.findViewById(R.id.data_view).setVisibility(View.VISIBLE);
    }

    /**
     * Second step of the load, run only after getWeeklyGoals has set goalId. It fills the data
     * view, or it shows the reset dialog or the low-spending message depending on the status code.
     */
    private void getSavingsCenterInfo() {


        GsonRequest<SavingsCenterModel> savingsCenterRequest = new GsonRequest<SavingsCenterModel>(mActivity,
                Preferences.getBaseUrl(mActivity) + "weekly_goals/"+ goalId +"/savings_center", SavingsCenterModel.class, Request.Method.GET, null, null,
                new Response.Listener<SavingsCenterModel>() {

                    @Override
                    public void onResponse(SavingsCenterModel responseModel) {
                        // Hidden first, so every outcome below, including the dialog, starts with
                        // no progress indicator.
                        mActivity.hideProgress();
                        if (responseModel != null) {
                            // The goal now exceeds the user's baseline spending. Both dialog
                            // buttons clear the flag, so the next resume after editing or skipping
                            // loads everything again.
                            if(responseModel.getStatusCode().equalsIgnoreCase("weekly_spending_goal_greater_than_baseline")){
                                if(!hasShownWeeklyGoalIssueDialog){
                                    hasShownWeeklyGoalIssueDialog = true;
                                    GUIUtils.showDialog(mActivity, "Reset Weekly Goal", "After collecting more of your data, your weekly goal exceeds your regular spending. Please reset your weekly goal.", "OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            hasShownWeeklyGoalIssueDialog = false;
                                            Intent i = new Intent("com.qualeza.action.EDIT_DEBT_GOAL");
                                            mActivity.startActivity(i);
                                        }
                                    }, false, "Skip", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            hasShownWeeklyGoalIssueDialog = false;
                                            mActivity.onSectionAttached(1);
                                        }
                                    });
                                }
                            } else if(responseModel.getStatusCode().equalsIgnoreCase("not_enough_transaction_data")) {
                                showLowSpendingError();
                            } else if (responseModel.getData() != null && responseModel.getData() != null) {
                                // Both counts stay 0 when their date fails to parse, so that bar
                                // then animates to nothing.
                                int monthsUsingMw = 0;
                                int monthsWithoutUsingMw = 0;
                                showDataView();
                                SavingsCenterModel.Data savingsCenterValues = responseModel.getData();
                                DecimalFormat df = new DecimalFormat("#0.00");
                                // Two decimals are always shown, so a baseline of 42.5 reads "$
                                // 42.50".
                                beforeTextView.setText("$ "+df.format(savingsCenterValues.getBaselineSpend()));
                                // When the current average is "not_enough_data", the after value
                                // keeps its previous or layout text.
                                if(!savingsCenterValues.getCurrentAverageSpend().equalsIgnoreCase("not_enough_data")) {
                                    afterTextView.setText("$ " + df.format(Double.parseDouble(savingsCenterValues.getCurrentAverageSpend())));
                                }
                                beforeTextView.setGravity(Gravity.CENTER_HORIZONTAL);
                                afterTextView.setGravity(Gravity.CENTER_HORIZONTAL);

                                SimpleDateFormat parseDebtFreeDates = new SimpleDateFormat("yyyy-MM-dd");
                                Date debtFreeDateWithoutMW, debtFreeDateWithMW;
                                // Formats dates for the bar labels in the device's default locale.
                                // Parsing uses the server's yyyy-MM-dd form.
                                SimpleDateFormat debtFreeDateFormat = new SimpleDateFormat("MMM dd, yyyy");
                                try {
                                    debtFreeDateWithoutMW = parseDebtFreeDates.parse(savingsCenterValues.getDebtFreeDateWithoutMw());

                                    Calendar startCalendar = new GregorianCalendar();
                                    Calendar endCalendar = new GregorianCalendar();
                                    endCalendar.setTime(debtFreeDateWithoutMW);
                                    // Counts calendar months between now and the debt-free date
                                    // and ignores the day of the month. A date two years ahead in
                                    // a month two earlier in the year gives 2*12 - 2 = 22. A date
                                    // in the past gives a negative count.
                                    monthsWithoutUsingMw = (endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR)) * 12 + endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH);
                                    Log.v("monthsWithoutUsingMw :"+monthsWithoutUsingMw);
                                    withoutMWBarLabel.setText(debtFreeDateFormat.format(debtFreeDateWithoutMW));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    debtFreeDateWithMW = parseDebtFreeDates.parse(savingsCenterValues.getDebtFreeDateWithMw());
                                    Calendar startCalendar = new GregorianCalendar();
                                    Calendar endCalendar = new GregorianCalendar();
                                    endCalendar.setTime(debtFreeDateWithMW);
                                    monthsUsingMw = (endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR)) * 12 + endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH);
                                    Log.v("monthsUsingMw  :"+ monthsUsingMw);
                                    withMWBarLabel.setText(debtFreeDateFormat.format(debtFreeDateWithMW));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                // Both bars share the larger month count as their maximum so their
                                // lengths can be compared. With 22 and 10 months, one bar fills
                                // completely and the other reaches under half.
                                int maxMonths = monthsUsingMw > monthsWithoutUsingMw ? monthsUsingMw : monthsWithoutUsingMw;
                                payingMinimumBar.setMax(maxMonths);
                                setProgress(monthsWithoutUsingMw, payingMinimumBar);

                                qualezaSavingsBar.setMax(maxMonths);
                                setProgress(monthsUsingMw, qualezaSavingsBar);

                                // Uses the weekly history and the projected weekly saving from the
                                // same response.
                                createCumulativeSavingsChartData(savingsCenterValues.getCumulativeSavingsByWeek(), savingsCenterValues.getProjectedSavingPerWeek());

                            }

                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                rootView.findViewById(R.id.proceed).setVisibility(View.GONE);
                if(TextUtils.isEmpty(error.getMessage()) && error.networkResponse !=null){
                    onFailure(MessageHelper.getErrorMessage(error.networkResponse.statusCode), true);
                } else {
                    onFailure(error.getMessage(), true);
                }
            }
        });

        mActivity.processRequest(savingsCenterRequest);
    }

    /**
     * Builds one column per reported week, then adds projected columns so the chart shows six in
     * total. Each projection adds projectedSaving to the last actual value. For example, four
     * weeks ending at 30 with 10 projected per week add columns of 40 and 50. With six or more
     * weeks, numColumns is zero or negative and no projection is added. An empty array gives six
     * projected columns starting from 0.
     */
    private void createCumulativeSavingsChartData(SavingsCenterModel.Data.CumulativeSavings[] cumulativeSavings, double projectedSaving) {
        int numColumns = 6 - cumulativeSavings.length;
        List<Column> columns = new ArrayList<Column>();
        Column column;
        float lastValue = 0;
        int i = 0;

        // The Monday of the current week, formatted like the server's weekStartDate, so that
        // week's column can be found by a string comparison.
        Date firstDayOfWeek = AppUtils.getDateWithWeekResetToMonday(new Date());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String firstDayOfWeekStrValue = sdf.format(firstDayOfWeek);

        for (SavingsCenterModel.Data.CumulativeSavings cumulativeSaving : cumulativeSavings) {
            lastValue = (float) cumulativeSaving.getCumulativeSaving();
            ArrayList<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
            // Negative savings are drawn as 0. The clamped value is also the base for the
            // projections that follow.
            if (lastValue < 0)
                lastValue = 0;
            SubcolumnValue value = new SubcolumnValue(lastValue, Color.parseColor("#00A2E1"));
            DecimalFormat decimalFormat = new DecimalFormat("#0");
            value.setLabel(("$" + decimalFormat.format(lastValue)).toCharArray());
            // The current week's column takes the projection color, which separates history from
            // the current and future weeks.
            if (cumulativeSaving.getWeekStartDate()
                    .equalsIgnoreCase(firstDayOfWeekStrValue))
                value.setColor(Color.parseColor("#FFAB40"));
            values.add(value);
            column = new Column(values);
            column.setHasLabels(true);
            columns.add(column);
        }
        DecimalFormat decimalFormat = new DecimalFormat("#0");
        for (i = 0; i < numColumns; i++) {
            ArrayList<SubcolumnValue> values = new ArrayList<SubcolumnValue>();
            // The i-th projection is lastValue + (i + 1) * projectedSaving, so a negative
            // projected saving can fall below zero and is clamped.
            float columnvalue = (float) (lastValue + (i + 1) * projectedSaving);
            if (columnvalue < 0)
                columnvalue = 0;
            SubcolumnValue value = new SubcolumnValue(columnvalue, Color.parseColor("#FFAB40"));
            value.setLabel(("$" + decimalFormat.format(columnvalue)).toCharArray());
            values.add(value);
            column = new Column(values);
            column.setHasLabels(true);
            columns.add(column);
        }

        ColumnChartData data = new ColumnChartData(columns);

        Axis axisX = new Axis();
        Axis axisY = new Axis().setHasLines(true);
        axisX.setName("Weeks");
        axisY.setName("Savings");
        data.setAxisXBottom(axisX);
        data.setAxisYLeft(axisY);
        data.setValueLabelsTextColor(Color.parseColor("#4a4a4a"));
        // The chart is for display only, so zoom and touch are turned off.
        cumulativeSavingsChartView.setZoomEnabled(false);
        cumulativeSavingsChartView.setInteractive(false);
        cumulativeSavingsChartView.setColumnChartData(data);

        // Each value's animation target is set to its own value before startDataAnimation runs.
        for (Column chartColumn : data.getColumns()) {

            for (SubcolumnValue value : chartColumn.getValues()) {

                value.setTarget(value.getValue());
            }
        }
        cumulativeSavingsChartView.startDataAnimation();

    }


    /**
     * Animates a bar from 0 to progress over one second. The bar's max must be set first, because
     * SeekBar clamps progress to its range. A negative progress therefore shows as 0.
     */
    private void setProgress(int progress, final SeekBar seekBar) {
        ValueAnimator anim = ValueAnimator.ofInt(0, progress);
        anim.setDuration(1000);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The touch listener consumes every event, so the user cannot drag the bar.
                seekBar.setProgress((Integer) animation.getAnimatedValue());
                // The bars only display progress and must not react to touches
                seekBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }
        });
        anim.start();
    }

    /**
     * Puts reason in the message of the low-spending layout, hides the progress indicator and
     * switches to the zero-data view. The add-bank button is hidden when hideBankButton is true,
     * and shown otherwise.
     */
    private void onFailure(String reason, boolean hideBankButton) {
        mActivity.hideProgress();
        ((TextView) rootView.findViewById(R.id.low_spending_layout).findViewById(R.id.msg)).setText(reason);
        rootView.findViewById(R.id.add_bank).setVisibility(hideBankButton ? View.GONE : View.VISIBLE);
        showZerodataView();
    }

    /**
     * Retries of the average-spend request since the last resume: delayed retries of a pending
     * pull and restarts after an error. Once two have run, a pending status shows the message and
     * an error is shown at once.
     */
    private int retryCount = 0;

    /**
     * Fetches the transaction summary from one year before the stored enrollment date up to today,
     * and uses it to choose the zero-data message. If the enrollment date fails to parse, the
     * start falls back to one year before today. The retry flag only controls the progress
     * indicator: true leaves the caller's indicator as it is.
     */
    private void getAverageSpend(boolean retry) {
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Date endDate = new Date();
        try {
            endDate = dateFormat.parse(Preferences.getEnrollementDate(mActivity));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(endDate);
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR)-1);
        Date startDate = new Date(cal.getTimeInMillis());
        // The end date is always today, not the enrollment date, so the window covers the year
        // before enrollment plus everything since.
        GsonRequest<GetAverageSpendResponseModel> getAvgSpendRequest = new GsonRequest<GetAverageSpendResponseModel>(getActivity(),
                Preferences.getBaseUrl(getActivity()) + "transactions/summary?start_date="+dateFormat.format(startDate)+"&end_date="+dateFormat.format(new Date()), GetAverageSpendResponseModel.class, Request.Method.GET, null, null,
                new Response.Listener<GetAverageSpendResponseModel>() {

                    @Override
                    public void onResponse(GetAverageSpendResponseModel responseModel) {
                        // While the server is still pulling transactions, the request is sent
                        // again after 5 seconds through the handler. The handler increments
                        // retryCount, so with the count at 0 there are two retries and the third
                        // pending response shows the message.
                        if (responseModel.getStatusCode().equalsIgnoreCase("transaction_pull_pending")) {
                            if(retryCount<2) {
                                Message msg = new Message();
                                retryAvgSpendRequest.sendMessageDelayed(msg, 5000);
                            } else {
                                mActivity.hideProgress();
                                rootView.findViewById(R.id.proceed).setVisibility(View.VISIBLE);
                                rootView.findViewById(R.id.proceed).setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        mActivity.onSectionAttached(1);
                                    }
                                });
                                // After the retries run out, the pending message is shown. The
                                // proceed button leads to section 1 and the add-bank button is
                                // hidden.
                                onFailure(getActivity().getString(R.string.transaction_pull_pending_in_centers_screen_msg), true);
                            }
                        } else if (responseModel.getStatusCode().equalsIgnoreCase("no_active_site_cred")) {
                            // With no active site credential, the proceed button is shown and the
                            // add-bank button stays visible, so the user can reconnect a bank.
                            mActivity.hideProgress();
                            mActivity.hideProgress();
                            rootView.findViewById(R.id.proceed).setVisibility(View.VISIBLE);
                            rootView.findViewById(R.id.proceed).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    mActivity.onSectionAttached(1);
                                }
                            });
                            onFailure(getActivity().getString(R.string.no_active_site_cred_msg), false);
                        } else if (responseModel.getData() != null && responseModel.getData().getOverallStats() != null) {
                            // Caches the new baseline so the next getWeeklyGoals can decide from
                            // it without fetching again.
                            UserDetails.updateBaselineSpendingInfo(mActivity, responseModel.getData());

                            // A missing average counts as too little data, as in the cached check
                            // in getWeeklyGoals.
                            if (responseModel.getData().getOverallStats().getAverageWeeklySpend() == null || responseModel.getData().getOverallStats().getAverageWeeklySpend().equalsIgnoreCase("not_enough_data")) {
                                showLowSpendingError();
                            } else {
                                double weeklyAverageSpend = new BigDecimal(responseModel.getData().getOverallStats().getAverageWeeklySpend())
                                        .setScale(2, RoundingMode.HALF_UP)
                                        .doubleValue();
                                Log.d("weeklyAverageSpend : " + weeklyAverageSpend);
                                // Uses the same threshold as the cached check, but a low value
                                // here ends in the low-spending message instead of another fetch,
                                // which keeps the two methods from calling each other without end.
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
                // An error here restarts the whole flow from the weekly goals request. Restarts
                // count with the pending retries, so after two the error is shown instead.
                if(retryCount++ < 2) {
                    getWeeklyGoals();
                } else if(TextUtils.isEmpty(error.getMessage()) && error.networkResponse !=null){
                    onFailure(MessageHelper.getErrorMessage(error.networkResponse.statusCode), true);
                } else {
                    onFailure(error.getMessage(), true);
                }
            }
        });

        mActivity.processRequest(getAvgSpendRequest);
        // Only a call with retry false shows its own indicator. Every call in this fragment passes
        // true and relies on the indicator already shown by getWeeklyGoals.
        if(!retry)
            mActivity.showProgress("getting average spending...");
    }
    // Re-sends the average spend request while the transaction pull is still pending
    private Handler retryAvgSpendRequest = new Handler(){

        @Override
        public void handleMessage (Message msg) {
            // Incremented before the request is sent again, so the response handler sees the
            // updated count when it compares against 2.
            retryCount++;
            getAverageSpend(true);
        }
    };
    /**
     * Used when spending is high enough but no goal exists. The proceed button opens the goal
     * editor, and the add-bank button is hidden.
     */
    private void showNoWeeklyGoalError() {

        rootView.findViewById(R.id.proceed).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.proceed).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent("com.qualeza.action.EDIT_DEBT_GOAL");
                mActivity.startActivity(i);
            }
        });

        String msg = getActivity().getString(R.string.no_weekly_goal_msg);
        onFailure(msg, true);
    }

    /**
     * Relabels the add-bank button as add another account and shows it, and hides proceed, so the
     * only offered action is to link more spending data.
     */
    private void showLowSpendingError() {
        ((Button) rootView.findViewById(R.id.add_bank)).setText(R.string.add_another_account);
        rootView.findViewById(R.id.proceed).setVisibility(View.GONE);

        String msg = getActivity().getString(R.string.low_spending_bank_msg);
        onFailure(msg, false);
    }
    /**
     * Shows the same buttons as the low-spending case but with a fixed, hard-coded message instead
     * of a string resource.
     */
    private void showNotEnoughDataError() {
        ((Button) rootView.findViewById(R.id.add_bank)).setText(R.string.add_another_account);
        rootView.findViewById(R.id.proceed).setVisibility(View.GONE);
        String msg = "Qualeza has yet not received enough data to calculate your average spending. Please check back after 1-2 days.";
        onFailure(msg, false);
    }

    /**
     * Labels the add-bank button for a first account and keeps it visible, and hides proceed,
     * since nothing else can be done without a bank.
     */
    private void showNoBankError() {
        ((Button) rootView.findViewById(R.id.add_bank)).setText(R.string.add_bank_account);
        rootView.findViewById(R.id.proceed).setVisibility(View.GONE);
        String msg = getActivity().getString(R.string.no_active_bank_msg);
        onFailure(msg, false);
    }
}
