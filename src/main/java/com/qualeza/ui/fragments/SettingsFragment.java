/*
 * Builds the settings screen: onCreateView sets the title, reports one screen view through each of
 * two analytics calls, then fills two parallel lists through addRow, one with row labels and one
 * with the Intents those rows open, and binds the labels to a ListView. A click at position n
 * starts the Intent at index n, so both lists must keep the same length and order.
 */
package com.qualeza.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.qualeza.android.client.R;
import com.qualeza.ui.activities.HowItWorksActivity;
import com.qualeza.ui.activities.LinkedBanksActivity;
import com.qualeza.util.AppUtils;

import java.util.ArrayList;

/**
 * Settings section of HomeActivity: a list of the screens that change the account, each row
 * opening its screen. The developer settings row is shown in debug builds only.
 */
public class SettingsFragment extends Fragment {

    /**
     * Parallel lists: labels.get(i) is the text of row i and intents.get(i) is what row i opens.
     */
    private ArrayList<String> labels = new ArrayList<String>();
    private ArrayList<Intent> intents = new ArrayList<Intent>();

    public SettingsFragment() {
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        getActivity().setTitle(R.string.title_section5);
        AppUtils.sendScreenViewAnalytics(getActivity(), getString(R.string.title_section5));
        AppUtils.sendLocalyticsScreenViewAnalytics(getActivity(), "Settings");

        // The fragment instance, and with it these lists, outlives its view, so onCreateView can
        // run again on the same lists; without clearing, every row would appear twice.
        labels.clear();
        intents.clear();
        addRow(R.string.settings_row_linked_banks, new Intent(getActivity(), LinkedBanksActivity.class));
        addRow(R.string.settings_row_change_password, new Intent("com.qualeza.action.VIEW_CHANGE_PASSWORD"));
        addRow(R.string.settings_row_alert_settings, new Intent("com.qualeza.action.EDIT_ALERT_SETTINGS"));
        // Without the WHICH_CATEGORY_DATA_TO_USE extra the categories screen is in settings mode.
        addRow(R.string.settings_row_deal_categories, new Intent("com.qualeza.action.EDIT_DEAL_CATEGORIES"));
        addRow(R.string.settings_row_debt_goal, new Intent("com.qualeza.action.EDIT_DEBT_GOAL"));
        addRow(R.string.settings_row_how_it_works, new Intent(getActivity(), HowItWorksActivity.class));
        addRow(R.string.settings_row_contact, new Intent("com.qualeza.action.CONTACT_MW"));
        addRow(R.string.settings_row_create_event, new Intent("com.qualeza.action.CREATE_EVENT"));
        addRow(R.string.settings_row_legal, new Intent("com.qualeza.action.VIEW_LEGAL_INFO"));
        // This row is added last, so debug builds have one extra row at the end and all other
        // positions are the same in both builds.
        if (AppUtils.isDebugBuild(getActivity())) {
            addRow(R.string.settings_row_developer_settings, new Intent("com.qualeza.action.SHOW_DEV_SETTINGS"));
        }

        ListView listView = (ListView) rootView.findViewById(R.id.settings_list);
        // The adapter is given the labels list itself, so rows match whatever addRow put in it
        // above.
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                android.R.id.text1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes intents because both lists were filled in the same order by
                // addRow.
                startActivity(intents.get(position));
            }
        });
        return rootView;
    }

    /**
     * The only place rows are added, so the label and its Intent always go in together.
     */
    private void addRow(int labelResId, Intent intent) {
        labels.add(getString(labelResId));
        intents.add(intent);
    }
}
