/*
 * Asks whether the user has credit card debt, using a two-row Yes/No list. Yes stores 1 in the
 * debt-goal preference and calls hasCreditCardDebt on GoalSettingActivity. No stores 0 and
 * completes the goal step with -1, the same value DebtGoalPickerFragment sends on skip. onAttach
 * casts the host, so the host has to be a GoalSettingActivity.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeza.android.client.R;
import com.qualeza.ui.activities.GoalSettingActivity;
import com.qualeza.util.AppUtils;
import com.qualeza.util.Preferences;

public class HasDebtGoalFragment extends BaseFragment {
    private GoalSettingActivity mActivity;
    /**
     * Order matters: the click handler treats position 0 as Yes and any other position as No.
     */
    private String[] optionStrings = new String[] { "Yes", "No" };
    
    public HasDebtGoalFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mActivity is already set, because onAttach runs before onCreateView.
        mActivity.getSupportActionBar().setTitle(R.string.got_credit_card_debt);
        View view = inflater.inflate(R.layout.onboarding_goal_intro, container, false);
        AppUtils.sendScreenViewAnalytics(getActivity(), R.string.got_credit_card_debt);
        ListView options = ((ListView)view.findViewById(R.id.options));
        options.setAdapter(new OptionsAdapter(getActivity(), optionStrings));
        options.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    Preferences.setDebtGoal(getActivity(), 1);
                    mActivity.hasCreditCardDebt();
                } else {
                    Preferences.setDebtGoal(getActivity(), 0);
                    mActivity.onDebtGoalCompleted(-1);
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (GoalSettingActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    /**
     * Shows one option per row and reuses a recycled row view when the list supplies one.
     */
    public class OptionsAdapter extends BaseAdapter {
        
        private LayoutInflater inflater;
        private String[] options;

        public OptionsAdapter(Context context, String[] options) {
            this.options = options;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return options.length;
        }

        @Override
        public Object getItem(int position) {
            return options[position];
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since the options never change.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates a new row only when no recycled view is given.
                convertView = inflater.inflate(R.layout.item_card_list, parent, false);
            }
            ((TextView) ((ViewGroup) convertView).findViewById(android.R.id.text1)).setText(options[position]);
            return convertView;
        }
    }
}
