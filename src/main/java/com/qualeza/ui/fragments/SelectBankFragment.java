package com.qualeza.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeza.android.client.R;
import com.qualeza.model.Bank;
import com.qualeza.ui.activities.BankStuffActivity;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;

import java.util.List;

/**
 * The class SelectBankFragment.
 * 
 */
public class SelectBankFragment extends Fragment {
	/**
	 * Members
	 */
	private ListView mListView;
	/**
	 * Set in onAttach, so the host must be a BankStuffActivity. onCreateView and onActivityCreated
	 * both depend on it.
	 */
	private BankStuffActivity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		/**
		 * Set title in action bar
		 */
		mActivity.getSupportActionBar().setTitle(R.string.select_primary_bank);
		
		// Analytics are sent each time the view is created, including after returning from the
		// back stack.
		AppUtils.sendScreenViewAnalytics(getActivity(), R.string.select_primary_bank);
		AppUtils.sendLocalyticsScreenViewAnalytics(getActivity(), "SelectBank");
		
		((BankStuffActivity) getActivity()).enableBackButton();

		/**
		 * Inflate the layout for this fragment
		 */
		View view = inflater.inflate(R.layout.onboarding_selectbank, container,
				false);
		view.findViewById(R.id.about_qualeza_security).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GUIUtils.showQualezaSecurityInfoDialog(getActivity());
					}
				});

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host is not a BankStuffActivity.
		mActivity = (BankStuffActivity) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The list is looked up through the activity, not this fragment's view. Its id must
		// therefore be unique among the views on screen.
		mListView = (ListView) mActivity
				.findViewById(R.id.onboarding_select_bank_list);

		final ListAdapter adapter = new ListAdapter(getActivity(),
				Bank.getAllBanks());
		mListView.setAdapter(adapter);

		/**
		 * Footer view to handle the Skip use case
		 */
		View footerView = LayoutInflater.from(getActivity()).inflate(
				R.layout.skip_add_bank_layout, null);
		// The footer row is the "card not listed" exit. It has its own click handler, separate
		// from the bank rows, and is not selectable, so item clicks come from bank rows only.
		mListView.addFooterView(footerView, null, false);
		TextView cardNotListTextView = (TextView) footerView
				.findViewById(R.id.onboarding_bank_credentials_skip);
		cardNotListTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mActivity.cardNotListed();
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				AppUtils.sendEventAnalytics(getActivity(), R.string.bank_selected);
				// With no header views, the list position is the same as the adapter index.
				mActivity.onBankSelected((Bank) adapter.getItem(position));
			}
		});

	}

	/**
	 * Adapter to fill data in list from bank list
	 * 
	 */
	public class ListAdapter extends ArrayAdapter<Bank> {

		public ListAdapter(Context context, List<Bank> banks) {
			// Resource id 0 is passed because getView always inflates its own row layout.
			super(context, 0, banks);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			/**
			 * Get the data item for this position
			 */
			Bank bank = getItem(position);
			/**
			 * Check if an existing view is being reused, otherwise inflate the
			 * view
			 */
			if (convertView == null) {
				// Inflating with the parent but attach=false gives the row the parent's layout
				// params while leaving it to ListView to add the row.
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.onboarding_select_bank_list_item, parent,
						false);
			}

			/**
			 * Lookup view for data population
			 */
			TextView tvName = (TextView) convertView
					.findViewById(R.id.onboarding_select_bank_list_item_name);
			/**
			 * Populate data into the template view using the data object
			 */
			tvName.setText(bank.getName());

			return convertView;
		}
	}
}
