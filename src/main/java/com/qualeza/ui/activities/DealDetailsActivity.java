/*
 * Shows the details of one deal inside this screen's fragment container. onCreate records
 * screen-view analytics, reads the serialized place stored under "LOAD_DEAL_DETAIL" in the
 * launching intent, and hands it to a detail fragment. When the intent also carries a non-empty
 * "ALERT_DATA_SOURCE", a notification-click event tagged with that source is sent as well. The Up
 * button only finishes the activity.
 */
package com.qualeza.ui.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;

import com.qualeza.android.client.R;
import com.qualeza.model.AlertData;
import com.qualeza.ui.fragments.DealDetailFragment;
import com.qualeza.ui.fragments.DealsMapFragment;
import com.qualeza.util.AppUtils;

public class DealDetailsActivity extends BaseActivity implements DealDetailFragment.OnDetailFragmentInteractionListener {

    private static final String TAG_FRAG_MAP = "map_fragment";
    private static final String TAG_FRAG_DETAIL = "deal_detail_fragment";

    private DealsMapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        AppUtils.sendScreenViewAnalytics(this, getString(R.string.deal_details));
        AppUtils.sendLocalyticsScreenViewAnalytics(this, "DealDetail");
        // getSerializableExtra returns null when the extra is absent, and a null place is passed
        // on to the fragment unchanged.
        AlertData.Data.Places importedPlace = (AlertData.Data.Places)getIntent().getSerializableExtra("LOAD_DEAL_DETAIL");
        launchDealDetailFragment(importedPlace);

        // With a source of "Weekly", for example, the event name becomes "Notification Clicked -
        // Weekly".
        String source = getIntent().getStringExtra("ALERT_DATA_SOURCE");
        if (!TextUtils.isEmpty(source))
            AppUtils.sendEventAnalytics(this, "Notification Clicked - "+source);
    }

    public void setSupportToolBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void launchDealDetailFragment(AlertData.Data.Places place){
        DealDetailFragment detailFrag = DealDetailFragment.newInstance();
        Bundle detailFragArgs = new Bundle();
        detailFragArgs.putSerializable("LOAD_DEAL_DETAIL", place);
        detailFrag.setArguments(detailFragArgs);

        android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace rather than add means a repeated onCreate swaps in a fresh fragment instead of
        // stacking a second one. With no back stack entry, Back leaves the activity instead of
        // emptying the container.
        fragmentTransaction.replace(R.id.fragment_container, detailFrag, TAG_FRAG_DETAIL).commit();
    }

}
