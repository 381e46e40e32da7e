/*
 * Loads the user's transactions from the server and shows them in a pinned-section list, with a
 * date header row before each run of same-day entries. onCreateView builds the request URL and
 * adds a GET request to a Volley queue; the results come back through onResponse or
 * onErrorResponse, which this fragment implements itself. Optional filters come from one-shot
 * flags in AppUtils, a category and a current-week range, and each flag is cleared once it has
 * been used. onAttach must run before onCreateView because every later step uses mActivity.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.qualeza.android.client.R;
import com.qualeza.model.TransactionResponseModel;
import com.qualeza.model.TransactionResponseModel.Data.Transaction;
import com.qualeza.network.GsonRequest;
import com.qualeza.ui.activities.HomeActivity;
import com.qualeza.ui.adapters.TransactionAdapter;
import com.qualeza.util.AppUtils;
import com.qualeza.util.MessageHelper;
import com.qualeza.util.Preferences;
import com.qualeza.view.PinnedSectionListView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TransactionFragment extends BaseFragment implements
		Listener<TransactionResponseModel>, ErrorListener {

	/**
	 * Set in onAttach; the view setup and both Volley callbacks use it to set the title, toggle
	 * the progress indicator and build the adapter.
	 */
	private HomeActivity mActivity;
	private RequestQueue mRequestQueue;
	private GsonRequest<TransactionResponseModel> mRequest;
	private PinnedSectionListView transactionListView;
	private TextView noTxnTextView;

	public TransactionFragment() {
	}

	public static TransactionFragment newInstance() {
		return new TransactionFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_transactions,
				container, false);
		mActivity.setTitle(getString(R.string.transactions));
		AppUtils.sendScreenViewAnalytics(getActivity(),getString(R.string.transactions));
		AppUtils.sendLocalyticsScreenViewAnalytics(getActivity(),"Transactions");

		// A new queue is made for each created view and stopped in onDestroyView.
		mRequestQueue = Volley.newRequestQueue(mActivity);

		transactionListView = (PinnedSectionListView) rootView
				.findViewById(R.id.transacitons);
		noTxnTextView = (TextView) rootView.findViewById(R.id.empty);
		transactionListView.setFastScrollEnabled(true);
		transactionListView.setFastScrollAlwaysVisible(false);
		String url = Preferences.getBaseUrl(mActivity) + "transactions";
		// The category filter applies to one load only: it is cleared here, so the next time the
		// screen opens it lists every category.
		if (!TextUtils.isEmpty(AppUtils.getCategory())) {
			url = url + "?high_level_category_id=" + AppUtils.getCategory();
			AppUtils.setCategory("");
		}
		
		if(AppUtils.isShowThisWeeksTxn()){
			// Joins with & if a query string already exists, otherwise starts one, e.g.
			// transactions?high_level_category_id=X&start_date=...&end_date=....
			if(url.contains("?high_level_category_id=")){
				url = url + "&";
			} else {
				url = url + "?";
			}
			// Locale.US keeps the yyyy-MM-dd query dates in ASCII digits whatever the device
			// locale.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			url = url+"start_date="+sdf.format(AppUtils.getDateWithWeekResetToMonday(new Date()))+"&end_date="+sdf.format(AppUtils.getDateWithWeekResetToSunday(new Date()));
			AppUtils.setShowThisWeeksTxn(false);
		}

		mRequest = new GsonRequest<TransactionResponseModel>(mActivity, url,
				TransactionResponseModel.class, Method.GET, null, null, this,
				this);
		// Caching is off, so each opening fetches a fresh list.
		mRequest.setShouldCache(false);
		mRequestQueue.add(mRequest);
		// Both callbacks hide this indicator, whichever way the request ends.
		mActivity.showProgress("loading transactions...");
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (HomeActivity) activity;

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The queue made in onCreateView goes with the view, so its threads do not pile up.
		mRequestQueue.stop();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		mActivity.hideProgress();
		transactionListView.setVisibility(View.GONE);
		noTxnTextView.setVisibility(View.VISIBLE);
		String errorMsg = "Error in loading transactions. ";
		// The status text is added only when a network response exists; timeouts and no-connection
		// errors show the base message alone.
		if(error != null && error.networkResponse != null)
			errorMsg+=MessageHelper.getErrorMessage(error.networkResponse.statusCode);
		noTxnTextView.setText(errorMsg);
	}

	@Override
	public void onResponse(TransactionResponseModel response) {
		// Only a non-null response whose status code equals "success" counts; a null response or
		// null status takes the failure branch.
		boolean isSuccess = false;
		if (response != null) {
			if (response.getStatusCode() != null) {
				if (response.getStatusCode().equals("success")) {
					isSuccess = true;
				}
			}
		}
        if(isSuccess){
            
           // Starts as null, and equalsIgnoreCase(null) is false, so the first transaction always
           // gets a header.
           String lastDate = null;
           TransactionResponseModel modifiedModel = new TransactionResponseModel();
           // Headers mark changes between neighbours, so the list should arrive grouped by date:
           // dates A, A, B give header A, t, t, header B, t, but A, B, A would give three headers.
           for(Transaction t:response.getData().getTransactions()){
               // Insert a date header row whenever the transaction date changes
               if(!t.getTransactionDate().equalsIgnoreCase(lastDate)){
                   
                   Transaction separator = new Transaction();
                   SimpleDateFormat rawDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                   
                   try {
                    Date transactionDate = rawDateFormat.parse(t.getTransactionDate());
                    // Uses the default locale, so weekday and month names follow the device.
                    DateFormat headerDateFormat = new SimpleDateFormat("EEEE MMM dd, yyyy");
                    String finalDay = headerDateFormat.format(transactionDate);
                    separator.setTransactionDate(finalDay);
                } catch (ParseException e) {
                	// An unparsable date is shown raw rather than dropping the header.
                	separator.setTransactionDate(t.getTransactionDate());
                }
                   
                   // Type 1 marks a header row and type 0 a transaction row.
                   separator.setType(1);
                   modifiedModel.getData().addTransaction(separator);
                   // Stores the raw date, not the formatted header, so the next comparison is raw
                   // against raw.
                   lastDate = t.getTransactionDate();
               }
               t.setType(0);
               modifiedModel.getData().addTransaction(t);
           }
           
            mActivity.hideProgress();
            // An empty result hides the list and shows the empty view with its layout text
            // unchanged.
            if (modifiedModel.getData() != null
                    && modifiedModel.getData().getTransactions() != null
                    && modifiedModel.getData().getTransactions().size() > 0) {
                TransactionAdapter adapter = new TransactionAdapter(mActivity, modifiedModel);
                transactionListView.setAdapter(adapter);
            } else {
            	transactionListView.setVisibility(View.GONE);
        		noTxnTextView.setVisibility(View.VISIBLE);
            }

        } else {
        	mActivity.hideProgress();
        	transactionListView.setVisibility(View.GONE);
    		noTxnTextView.setVisibility(View.VISIBLE);
        }
	}

}
