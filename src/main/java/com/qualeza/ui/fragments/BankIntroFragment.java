/*
 * Shows the card intro screen: it sets the title, sends screen-view analytics, and fills an HTML
 * message plus, when the layout has one, a grid of brand images. Tapping Continue hands control
 * back to the host BankStuffActivity. The activity's back button is disabled each time the view is
 * created. As a BaseFragment it is retained across configuration changes, and onAttach must run
 * before onCreateView because the view code uses mActivity.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.qualeza.android.client.R;
import com.qualeza.ui.activities.BankStuffActivity;
import com.qualeza.ui.adapters.ImagesListAdapter;
import com.qualeza.util.AppUtils;

public class BankIntroFragment extends BaseFragment {

    /**
     * Set in onAttach, which runs before onCreateView; because the instance is retained, it is set
     * again each time a new host activity attaches.
     */
    private BankStuffActivity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mActivity.getSupportActionBar().setTitle(R.string.credit_debit_card_intro);

        View v = inflater.inflate(R.layout.onboarding_bank_intro, container,
                false);
        AppUtils.sendScreenViewAnalytics(getActivity(), R.string.making_your_money_work);
        AppUtils.sendLocalyticsScreenViewAnalytics(getActivity(), "CardIntro");

        v.findViewById(R.id.continue_bank_creds).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Continue only notifies the activity; which screen follows is up to the
                        // activity.
                        mActivity.onIntroCompleted();
                    }
                });

        TextView msgTextView = (TextView) v.findViewById(R.id.msg);
        msgTextView
                .setText(Html
                        .fromHtml("<b>Create your</b> free personalized Deal Plan based on your credit and debit card"));

        GridView brandsGridView = (GridView) v.findViewById(R.id.brands);
        // The grid is filled only when the inflated layout contains it; layouts without the brands
        // view skip this step.
        if (brandsGridView != null) {
            brandsGridView.setAdapter(new ImagesListAdapter(getActivity(),
                    new int[] {R.drawable.michael_kors, R.drawable.forever_twenty_one,
                            R.drawable.zara, R.drawable.sephora,
                            R.drawable.sean_john, R.drawable.h_and_m}));
        }

        mActivity.disableBackButton();

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BankStuffActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

}
