/*
 * Shows one place and its deals. onCreate reads the place from the "LOAD_DEAL_DETAIL" argument.
 * onCreateView then installs the toolbar on the host, fills a divided list with the place's deals,
 * loads the first deal's image as the header, and puts the place name in both a text view and the
 * collapsing toolbar. The floating button opens the first deal's buy URL. The host has to be a
 * DealDetailsActivity, because onCreateView casts to it, and it has to implement the listener
 * interface, because onAttach casts to that.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeza.android.client.R;
import com.qualeza.model.AlertData;
import com.qualeza.ui.activities.DealDetailsActivity;
import com.qualeza.ui.adapters.DealsListAdapter;
import com.qualeza.util.AppUtils;
import com.qualeza.util.Log;
import com.qualeza.view.HorizontalDividerItemDecoration;
import com.qualeza.view.HotFixRecyclerView;
import com.squareup.picasso.Picasso;

public class DealDetailFragment extends BaseFragment {

    /**
     * Stays null when no arguments were set; onCreateView then leaves the image, name, title and
     * list unfilled.
     */
    private AlertData.Data.Places place;

    private OnDetailFragmentInteractionListener mListener;
    private HotFixRecyclerView dealSnippetContainer;
    private Activity parentActivity;
    private FloatingActionButton goToDealButton;
    private ImageView locationDetailImage;

    public DealDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Sets no arguments, so place stays null unless the caller adds a Serializable under
     * "LOAD_DEAL_DETAIL" before onCreate runs.
     */
    public static DealDetailFragment newInstance() {
        return new DealDetailFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            place = (AlertData.Data.Places) getArguments().getSerializable("LOAD_DEAL_DETAIL");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.deal_detail_fragment, container, false);
        final Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ((DealDetailsActivity) getActivity()).setSupportToolBar(toolbar);
        ((DealDetailsActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        goToDealButton = (FloatingActionButton) rootView.findViewById(R.id.bottom_go_to_deal_snippet);
        // Must come after goToDealButton is assigned, because renderDetailsList changes that
        // button's visibility.
        renderDetailsList(rootView);
        locationDetailImage = (ImageView) rootView.findViewById(R.id.location_top_image);
        // The header image comes from the first deal only, and a place without deals has none.
        // parentActivity is set in onAttach, which runs before onCreateView.
        if (place != null && AppUtils.isNotEmpty(place.getDeals_info())) {
            Picasso.with(parentActivity).load(place.getDeals_info()[0].getImage_url()).into(locationDetailImage);
        }
        final TextView placeName = (TextView) rootView.findViewById(R.id.place_name);
        if (place != null) {
            placeName.setText(place.getPlace_info().getName());
        }
        final CollapsingToolbarLayout collapsingToolbar =
                (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar);
        if (place != null) {
            collapsingToolbar.setTitle(place.getPlace_info().getName());
        }
        goToDealButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Only the first deal is used. A non-empty buy URL is opened and an empty one does
                // nothing; the log line runs only when that deal entry is null.
                final AlertData.Data.Deals dealInfo = place.getDeals_info()[0];
                if (dealInfo != null) {
                    if (!TextUtils.isEmpty(dealInfo.getBuy_url())) {
                        AppUtils.openUrl(getActivity(), dealInfo.getBuy_url());
                    }
                } else {
                    Log.e("Qualeza", "Deal does not have buy_url parameter");
                }
            }
        });
        return rootView;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here and is rethrown with a
            // readable message.
            mListener = (OnDetailFragmentInteractionListener) activity;
            // Called after super.onAttach, so getActivity already returns the host; this context
            // is later used for Picasso.
            parentActivity = getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the listener is released on detach; parentActivity keeps its reference.
        mListener = null;
    }

    private void renderDetailsList(final View root) {
        dealSnippetContainer = (HotFixRecyclerView) root.findViewById(R.id.deal_snippet_container);
        dealSnippetContainer.setLayoutManager(new LinearLayoutManager(getActivity()));
        dealSnippetContainer.setItemAnimator(new DefaultItemAnimator());
        // Draws a divider of the given colour between rows, with its thickness taken from the
        // one_dp dimension resource.
        dealSnippetContainer.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity())
                .color(Color.parseColor("#dedede"))
                .size(getResources().getDimensionPixelSize(R.dimen.one_dp))
                .build());
        // The list adapter and the visible button appear together, and only when the place has at
        // least one deal.
        if(place != null && AppUtils.isNotEmpty(place.getDeals_info())) {
            goToDealButton.setVisibility(View.VISIBLE);
            dealSnippetContainer.setAdapter(new DealsListAdapter(getActivity(), place.getPlace_info(), place.getDeals_info()));
        }
    }

    /**
     * Declares no methods; onAttach only checks that the host implements it.
     */
    public interface OnDetailFragmentInteractionListener {
    };
}
