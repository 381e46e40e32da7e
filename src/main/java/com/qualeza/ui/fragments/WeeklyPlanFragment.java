/*
 * Lets the user pick a weekly spending cut on a slider, shows the weekly budget and the month the
 * debt would be paid off, and saves the choice as a weekly goal. On creation it fetches a
 * transaction summary to get the average weekly spend, which sets the slider's upper limit, and
 * then loads any existing weekly goal to place the slider. If the summary fails, the weekly-goal
 * load still runs, with the default average of 50 and the default limit of 20. Each slider move
 * re-runs a month-by-month payoff simulation on a worker thread and posts the formatted date back
 * through a Handler. Submitting POSTs a new goal or PUTs over the loaded one, and the host
 * GoalSettingActivity learns the outcome through onWeeklyPlanSubmitted.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.qualeza.android.client.R;
import com.qualeza.model.GetAverageSpendResponseModel;
import com.qualeza.model.PaymentDetail;
import com.qualeza.model.UserDetails;
import com.qualeza.model.UserResponseModel;
import com.qualeza.network.GsonRequest;
import com.qualeza.ui.activities.GoalSettingActivity;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Log;
import com.qualeza.util.MessageHelper;
import com.qualeza.util.Preferences;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONException;
import org.json.JSONObject;

public class WeeklyPlanFragment extends Fragment implements Response.Listener<UserResponseModel>, Response.ErrorListener
{
	private static final float DEFAULT_INTEREST_RATE = 0.18f;
	private static final float DEFAULT_MIN_INT = 0.04f;
	private GoalSettingActivity mActivity;
	private View mRootView;
	private TextView errorMessageView;
	private GsonRequest<UserResponseModel> mRequest;
	private SeekBar mSeekBar;
	/**
	 * Stays at 50 until the summary yields a usable average, so every later calculation and the
	 * initial label fall back to it.
	 */
	private double weeklyAverageSpend = 50;
	/**
	 * Holds -1 until an existing goal is loaded, so an unchanged submit is skipped only when a
	 * goal already exists.
	 */
	private double previousGoal = -1;
	private int mTotalDebt;
	private boolean hasWeeklyGoal = false;
	/**
	 * Remains -1 unless getWeeklyGoals loads a goal; it is appended to the PUT URL only when
	 * hasWeeklyGoal is true.
	 */
	private int goalId = -1;
	private TextView resultAmoountTextView,resultDurationTextView;
	private View weeklyGoalLayout;
	private View lowSpendingLayout;
	/**
	 * Counts delayed re-fetches of the summary while the bank pull is pending, which caps them at
	 * two.
	 */
	private int retryCount = 0; 
	
	public static WeeklyPlanFragment newInstance(int debt) {
		WeeklyPlanFragment f = new WeeklyPlanFragment();
		Bundle args = new Bundle();
		// onCreateView reads the debt back under this same key to drive the payoff simulation.
		args.putInt("goal_value", debt);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Runs on the looper of the thread that creates the fragment, so each retry re-issues the
	 * request from there without showing the progress dialog again.
	 */
	private Handler retryAvgSpendRequest = new Handler(){
		public void handleMessage(Message msg) {
			retryCount++;
			getAverageSpend(true);
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.onboarding_weekly_plan, container, false);

		mTotalDebt = getArguments().getInt("goal_value");
		
		mActivity.getSupportActionBar().setTitle(R.string.your_weekly_plan);
		mActivity.enableBackButton();
		
		AppUtils.sendScreenViewAnalytics(getActivity(), getString(R.string.set_weekly_goal));
		AppUtils.sendLocalyticsScreenViewAnalytics(getActivity(), "YourDebtPlan");
		
		mSeekBar = (SeekBar) mRootView.findViewById(R.id.seek_bar);
		// Default limit, used when the summary fails and only the weekly-goal load runs.
		mSeekBar.setMax(20);
		
		weeklyGoalLayout = mRootView.findViewById(R.id.weekly_goal_layout);
		lowSpendingLayout = mRootView.findViewById(R.id.low_spending_layout);
		
		resultAmoountTextView = (TextView) mRootView.findViewById(R.id.weekly_amount);
		resultDurationTextView = (TextView) mRootView.findViewById(R.id.payoff_date);
		resultDurationTextView.setText("NA");
		
		// Builds whose package starts with this prefix skip the average-spend fetch and use a
		// fixed limit of 50, and the weekly average stays at its default of 50.
		if(getActivity().getPackageName().startsWith("com.qualeza.android.client.money")){
			mRootView.findViewById(R.id.weekly_budget_layout).setVisibility(View.GONE);
			loadUIWithAverageSpendingValue(50);
		} else {
			getAverageSpend(false);
		}
		
		return mRootView;
	}
	
	/**
	 * The query starts one year before the stored enrollment date and ends today; if the stored
	 * date fails to parse, the start is one year before now.
	 */
	private void getAverageSpend(final boolean retry){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Date endDate = new Date();
		try {
			endDate = dateFormat.parse(Preferences.getEnrollementDate(mActivity));
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(endDate);
		cal.set(Calendar.YEAR, (cal.get(Calendar.YEAR)-1));
		Date startDate = new Date(cal.getTimeInMillis());
		
		GsonRequest<GetAverageSpendResponseModel> getAvgSpendRequest = new GsonRequest<GetAverageSpendResponseModel>(getActivity(), Preferences.getBaseUrl(getActivity())+"transactions/summary?start_date="+dateFormat.format(startDate)+"&end_date="+dateFormat.format(new Date()), 
				GetAverageSpendResponseModel.class,Request.Method.GET, null, null, new Response.Listener<GetAverageSpendResponseModel>() {

					@Override
					public void onResponse (GetAverageSpendResponseModel responseModel ) {
						// The check reads the status code first, so a pending bank pull or a
						// missing bank login wins over any data in the response.
						if(responseModel.getStatusCode().equalsIgnoreCase("transaction_pull_pending")){
							// With retryCount at 0 and then 1, two re-fetches run five seconds
							// apart, so at most three requests go out before the dialog appears.
							if(retryCount < 2){
								Message msg = new Message();
								retryAvgSpendRequest.sendMessageDelayed(msg, 5000);
							} else {
								mActivity.hideProgress();
								GUIUtils.showDialog(getActivity(), "Error", "Qualeza has not yet received the information of your transactions from the bank. Please try setting up your weekly goal in an hour.", "OK", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										mActivity.onWeeklyPlanSubmitted(false);
									}
								}, false);
							}
						} else if(responseModel.getStatusCode().equalsIgnoreCase("no_active_site_cred")) {
							mActivity.hideProgress();
							GUIUtils.showDialog(getActivity(), "Error", "You have not added any bank account with us. Please add an active bank account and come back here to set a weekly goal.", "OK", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mActivity.onWeeklyPlanSubmitted(false);
								}
							}, false);
						} else if(responseModel.getData() != null &&  responseModel.getData().getOverallStats()!=null){
							UserDetails.updateBaselineSpendingInfo(mActivity, responseModel.getData());
							// A missing average counts as too little data.
							if(responseModel.getData().getOverallStats().getAverageWeeklySpend() == null || responseModel.getData().getOverallStats().getAverageWeeklySpend().equalsIgnoreCase("not_enough_data")){
								mActivity.hideProgress();
								mActivity.getSupportActionBar().setTitle(R.string.low_spending);
								lowSpendingLayout.setVisibility(View.VISIBLE);
								weeklyGoalLayout.setVisibility(View.GONE);
							} else {
								// Rounded half-up to cents, so a value of 12.345 is stored as
								// 12.35.
								weeklyAverageSpend = new BigDecimal(responseModel.getData().getOverallStats().getAverageWeeklySpend()).setScale(2, RoundingMode.HALF_UP).doubleValue();
								Log.d("weeklyAverageSpend : " + weeklyAverageSpend);
								
								// Only averages above 5 allow a cut. The slider limit is the whole
								// dollars below the average, capped at 20: an average of 12.34
								// gives int(11.34) = 11, and 30 gives 29, capped to 20.
								if(weeklyAverageSpend > 5) { 
									int maxSeekbarValue = ((int)(weeklyAverageSpend - 1)); 
									if(maxSeekbarValue >= 20) maxSeekbarValue = 20;
									loadUIWithAverageSpendingValue(maxSeekbarValue);
								} else {
									mActivity.hideProgress();
									mActivity.getSupportActionBar().setTitle(R.string.low_spending);
									lowSpendingLayout.setVisibility(View.VISIBLE);
									weeklyGoalLayout.setVisibility(View.GONE);
								}
							}
						} else {
							// Any other status without overall stats is taken as a failure, as below.
							getWeeklyGoals();
						}
					}
				}, new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						getWeeklyGoals();
					}
				});
		mActivity.processRequest(getAvgSpendRequest);
		if(!retry)
			mActivity.showProgress("getting average spending...");
	}
	
	/**
	 * The limit also appears as the label at the slider's end. The weekly-goal load that follows
	 * then positions the thumb within that range.
	 */
	private void loadUIWithAverageSpendingValue(int maxSeekbarValue){
		lowSpendingLayout.setVisibility(View.GONE);
		weeklyGoalLayout.setVisibility(View.VISIBLE);
		
		((TextView)mRootView.findViewById(R.id.seek_bar_max_value)).setText("$"+maxSeekbarValue);
		mSeekBar.setMax(maxSeekbarValue);
		
		getWeeklyGoals();	
	}
	
	private void getWeeklyGoals(){
		mRequest = new GsonRequest<UserResponseModel>(getActivity(), Preferences.getBaseUrl(getActivity())+"weekly_goals", UserResponseModel.class,Request.Method.GET, null, null, new Response.Listener<UserResponseModel>() {
			@Override
			public void onResponse(UserResponseModel response) {
				mActivity.hideProgress();
				// Only the first goal in the list is used.
				if(response.getData() != null && response.getData().getWeeklyGoals() != null && response.getData().getWeeklyGoals().size() > 0){
					UserDetails.updateWeeklyGoalInfo(mActivity, response.getData().getWeeklyGoals());
					previousGoal = response.getData().getWeeklyGoals().get(0).getMaxDollar();
					// The slider holds the cut, not the goal itself: with an average of 50 and a
					// saved maxDollar of 35, progress becomes 15.
					int progress = (int) (weeklyAverageSpend - response.getData().getWeeklyGoals().get(0).getMaxDollar());
					hasWeeklyGoal = true;
					goalId = response.getData().getWeeklyGoals().get(0).getId();
					mSeekBar.setProgress(progress);
						
				} else {
					// With no saved goal the thumb starts half-way, for example at 10 of 20, which
					// is integer division.
					mSeekBar.setProgress((mSeekBar.getMax()/2));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				mActivity.hideProgress();
				mSeekBar.setProgress((mSeekBar.getMax()/2));
			}
		});
		mActivity.processRequest(mRequest);
		mActivity.getSupportActionBar().setTitle(R.string.your_debt_goal);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a GoalSettingActivity, or this cast throws; every callback here relies
		// on mActivity.
		mActivity = (GoalSettingActivity) activity;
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
		errorMessageView = (TextView) mRootView.findViewById(R.id.onboarding_error_message);
		mRootView.findViewById(R.id.weekly_plan_submit).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitWeeklyPlanClicked();
			}
		});
		
		// The requests are still pending at this point, so this shows the default average until
		// the first slider change rewrites it.
		resultAmoountTextView.setText("$" + weeklyAverageSpend +" per Week");
		
		final TextView seekBarValue = (TextView) mRootView.findViewById(R.id.seek_bar_text);
		seekBarValue.setText("$" + mSeekBar.getProgress());
		
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {				
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// setProgress calls from the network callbacks also land here whenever they change
				// the value, so the labels and payoff date refresh without user input.
				seekBarValue.setText("$"+progress);
				DecimalFormat df = new DecimalFormat("#.00"); 
				// Builds with the prefix above leave the weekly amount label unchanged.
				if(!getActivity().getPackageName().startsWith("com.qualeza.android.client.money") )
				resultAmoountTextView.setText("$" + df.format(weeklyAverageSpend - progress) + " / Week");
				calculateTime(progress);
				
			}
		});
		
		mRootView.findViewById(R.id.proceed).setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mActivity.onWeeklyPlanSubmitted(false);
			}
		});
		
		mRootView.findViewById(R.id.add_bank).setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Preferences.setGoalSettingComplete(getActivity(), true);
				Intent i = new Intent("com.qualeza.action.ADD_BANK");
				startActivityForResult(i, 100);
				mActivity.finish();
			}
		});
	}
	
	private void submitWeeklyPlanClicked(){
		// The goal is the average minus the cut: an average of 50 with progress 10 submits 40.
		double goal = weeklyAverageSpend - mSeekBar.getProgress();
		if(goal == previousGoal){
			mActivity.onWeeklyPlanSubmitted(false);
		} else {
			int requestMethod = Request.Method.POST;
			String url = Preferences.getBaseUrl(getActivity())+"weekly_goals";
			// An existing goal is replaced in place at weekly_goals/{id}, and only its max_dollar
			// is sent.
			if(hasWeeklyGoal) {
				AppUtils.sendEventAnalytics(getActivity(), "Update Weekly Goal");
				requestMethod = Request.Method.PUT;
				url += "/"+goalId;
			} else {
				AppUtils.sendEventAnalytics(getActivity(), "New Weekly Goal");
			}
			
			JSONObject json = new JSONObject();
			try {
				json.put("max_dollar", goal);
				if(!hasWeeklyGoal){
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					// A new goal's start date is this week's date as returned by
					// AppUtils.getDateWithWeekResetToMonday, formatted as yyyy-MM-dd.
					Date startDate = AppUtils.getDateWithWeekResetToMonday(new Date());
					json.put("label", "MY GOAL");
					json.put("start_date", dateFormat.format(startDate));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The fragment itself handles the outcome in onResponse and onErrorResponse.
			mRequest = new GsonRequest<UserResponseModel>(getActivity(), url,
					UserResponseModel.class,requestMethod, json.toString(),
					null, this, this);

			mActivity.processRequest(mRequest);
			mActivity.showProgress("Submitting weekly goal...");
		}
	}
	
	protected void calculatePaybackDuration(int savingEachWeek)
	{
		Date date = debtFreeDate(mTotalDebt, DEFAULT_INTEREST_RATE, 0, new Date(), DEFAULT_MIN_INT, savingEachWeek,"DAILY");
		
		SimpleDateFormat formatter = new SimpleDateFormat("MMM yyyy");
		
		resultDurationTextView.setText(formatter.format(date));
	}
	
	/**
	 * Receives the payoff text from the calculateTime worker thread so that the TextView is
	 * touched on the handler's thread.
	 */
	private Handler debtPaybackHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.obj instanceof String)
				resultDurationTextView.setText((String)msg.obj);
		}
	};
	
	 public Date debtFreeDate(int balance,float apr,int extraPayment, Date statmentStartDate, float minPaymentPct,float minPayment,String compounding) {
		
		ArrayList<PaymentDetail> payments = getMonthlyDebtPayments(balance, apr, extraPayment, statmentStartDate, minPaymentPct, minPayment, compounding,1);
		
		// The date of the last simulated payment, or now when no payment was needed, for example
		// when the balance starts below 0.1.
		return payments!=null && payments.size()>0?payments.get(payments.size()-1).getPaymentDate():new Date();
	 }
	

	/**
	 * Simulates monthly statements until the balance drops below 0.1, with one PaymentDetail per
	 * statement. Each payment falls on the day after its statement ends, and the next statement
	 * ends at the last day of that payment's month.
	 */
	private ArrayList<PaymentDetail> getMonthlyDebtPayments(int balance, float apr, int extraPayment,Date statmentStartDate,float minPaymentPct,float minPayment,String compounding,int model) {
		
		// daily rate for an 18% yearly rate
		float periodInterestRate = 0.18f/365;
		float currentBalance = balance;
		
		Date statmentEndDate = AppUtils.getDateWithMonthResetToLast(statmentStartDate);
		
		ArrayList<PaymentDetail> payments = new ArrayList<PaymentDetail>();

		while (currentBalance >= 0.1) 
		{
			PaymentDetail pd = new PaymentDetail();
			pd.setBeginningBalance(currentBalance);
			
			int daysInStatement = 0;
			// The first statement runs from the start date to the end of its month. Later ones use
			// AppUtils.getMaxDaysInAMonth of the start date.
			if(payments.size()==0)
				daysInStatement = Days.daysBetween(new DateTime(statmentStartDate),new DateTime(statmentEndDate)).getDays();
			else
				daysInStatement = AppUtils.getMaxDaysInAMonth(statmentStartDate);
				
			// Compound daily interest over the statement: a balance of 1000 over 30 days gives
			// 1000 × ((1 + 0.18/365)^30 − 1) ≈ 14.90.
			pd.setInterest((float) Math.pow(1 + periodInterestRate,daysInStatement) * currentBalance - currentBalance);
			
			float totalBalance = currentBalance + pd.getInterest();
			
			// When the balance plus interest fits within the minimum, it is paid off in full,
			// which ends the loop.
			if(totalBalance<=minPayment)
			{
				pd.setPayment(totalBalance);
				pd.setMinPayment(totalBalance);
				pd.setExtraPayment(0f);
			}
			else
			{
				if(model==1){
					// The minimum is 1% of the balance plus the interest, but at least minPayment.
					// For 1000 with 14.90 of interest and a floor of 15, that gives 24.90.
					pd.setMinPayment((float) Math.max((0.01)*currentBalance+pd.getInterest(), minPayment));
				}
				// Extra is capped at what remains after the minimum. With a cut of 10 per week the
				// extra is 40, so the payment is 64.90 and the end balance is 1000 + 14.90 − 64.90
				// = 950.
				pd.setExtraPayment(Math.min(totalBalance-pd.getMinPayment(), extraPayment));
				pd.setPayment(pd.getMinPayment()+pd.getExtraPayment());
			}
			pd.setEndBalance(totalBalance-pd.getPayment());
			pd.setPaymentDate(AppUtils.addDaysToDate(statmentEndDate,1));
			
			
			currentBalance = pd.getEndBalance();
			statmentEndDate = AppUtils.getDateWithMonthResetToLast(pd.getPaymentDate());
			payments.add(pd);
		}	

		return payments;
	}
	
	@Override
	public void onResponse(UserResponseModel response)
	{
		mActivity.hideProgress();

		boolean isSuccess = true;
		String reason = response.getReason();
		// Any non-null reason lacking "Success" counts as failure, and a null reason counts as
		// success. The error text prefers the message mapped from the status code and otherwise
		// shows the reason and description.
		if(reason != null && reason.indexOf("Success") == -1){
			errorMessageView.setVisibility(View.VISIBLE);
			String message = MessageHelper.getErrorMessage(getActivity(), response.getStatusCode());
			if(TextUtils.isEmpty(message))
				errorMessageView.setText(response.getReason() + " "+ response.getDescription());
			else 
				errorMessageView.setText(message);
			isSuccess = false;
		}

		if (!isSuccess) {
			AppUtils.sendEventAnalytics(getActivity(), "Weekly Goal - API Failure");
			onFailure(reason);
		}else{
			AppUtils.sendEventAnalytics(getActivity(), "Weekly Goal - API Success");
			mActivity.onWeeklyPlanSubmitted(true);
		}
	}

	private void onFailure(String reason)
	{
		mActivity.hideProgress();
		Log.e("Weekly goal failed: " + reason);
	}

	@Override
	public void onErrorResponse(VolleyError error)
	{
		// Network errors only log and hide progress, and the user stays on this screen.
		onFailure(error.getMessage());
	}
	
	/**
	 * A new thread starts on every slider change. The weekly cut becomes a monthly extra payment
	 * of savings × 4, with a minimum payment of 15.
	 */
	private void calculateTime(final int savings) 
	{
		Thread calculateProgressThread = new Thread() 
		{
			@Override
			public void run() 
			{
				Date date = debtFreeDate(mTotalDebt, DEFAULT_INTEREST_RATE, savings * 4, new Date(), DEFAULT_MIN_INT, 15f,"DAILY");
				SimpleDateFormat formatter = new SimpleDateFormat("MMM yyyy");
				Message msg = new Message();
				msg.obj = formatter.format(date);
				debtPaybackHandler.sendMessage(msg);
			}
		};
		calculateProgressThread.start();
	}
}
