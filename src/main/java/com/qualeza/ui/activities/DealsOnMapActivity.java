/*
 * Hosts either a map of deals or a single deal's details in one fragment container. init runs from
 * onCreate and from each onNewIntent. If the intent carries a place under "LOAD_DEAL_DETAIL", the
 * detail fragment is shown; otherwise the map fragment is added or reattached. The map fragment
 * calls back to show or hide progress and to open a deal, and an opened deal is pushed on the back
 * stack so Back returns to the map. The settings menu item is visible only in debug builds.
 */
package com.qualeza.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.qualeza.android.client.R;
import com.qualeza.model.AlertData;
import com.qualeza.ui.fragments.DealDetailFragment;
import com.qualeza.ui.fragments.DealsMapFragment;
import com.qualeza.util.AppUtils;

public class DealsOnMapActivity extends BaseActivity implements DealsMapFragment.OnMapFragmentInteractionListener, DealDetailFragment.OnDetailFragmentInteractionListener {

    private static final String TAG_FRAG_MAP = "map_fragment";
    private static final String TAG_FRAG_DETAIL = "deal_detail_fragment";

    /**
     * Assigned on the first setupFragments call; later calls look the fragment up again by
     * TAG_FRAG_MAP.
     */
    private DealsMapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        init(getIntent());
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() keeps returning the original launch intent after onNewIntent. Copying the
        // new ALERT_DATA into it lets later reads of getIntent() see the latest alerts.
        getIntent().putExtra("ALERT_DATA", intent.getSerializableExtra("ALERT_DATA"));
        init(intent);
    }

        private void init(Intent intent) {
        // Analytics are sent on every init, so each new intent also counts as a screen view.
        AppUtils.sendScreenViewAnalytics(this, R.string.nearby_deals);
        AppUtils.sendLocalyticsScreenViewAnalytics(this, "MapView");

        AlertData.Data.Places importedPlace = (AlertData.Data.Places)intent.getSerializableExtra("LOAD_DEAL_DETAIL");
        if (importedPlace != null){
            launchDealDetailFragment(importedPlace);
        } else {
            setupFragments();
        }
        AppUtils.submitDealRelatedFeedbacks(intent, this);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {}

    @Override
    public void OnHideProgressCalled() {
        hideProgress();
    }

    @Override
    public void OnShowProgressCalled(String message) {
        showProgress(message);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.deals_on_map_menu, menu);
        // Settings are hidden outside debug builds, so the settings case below is only reachable
        // in debug.
        if(!AppUtils.isDebugBuild(this)){
            menu.findItem(R.id.action_settings).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_switch_view:
                mapFragment.seeMoreDeals();
                break;
            case R.id.action_report_bug:
                Intent reportBugIntent = new Intent(this, ReportBugActivity.class);
                startActivity(reportBugIntent);
                break;
            case R.id.action_settings:
                Intent i = new Intent(this, QualezaDeveloperSettingsActivity.class);
                startActivity(i);
                break;
        }
        // Cases other than home break and return the superclass result.
        return super.onOptionsItemSelected(item);
    }

    private void setupFragments() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The first call adds the fragment. Later calls reattach the instance found by tag and ask
        // it to load alert data again, which picks up a new intent's data.
        if(mapFragment == null) {
            mapFragment = DealsMapFragment.newInstance();
            ft.add(R.id.fragment_container, mapFragment, TAG_FRAG_MAP);
        } else {
            mapFragment = (DealsMapFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAG_MAP);
            ft.attach(mapFragment);
            mapFragment.loadAlertData();
        }
        // commitAllowingStateLoss avoids the IllegalStateException that commit() throws once the
        // instance state has been saved, which can happen when onNewIntent arrives. The cost is
        // that this change may be lost.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void OnDealDetailClicked(AlertData.Data.Places thisPlace) {
        launchDealDetailFragment(thisPlace);
    }

    private void launchDealDetailFragment(AlertData.Data.Places place){
        DealDetailFragment detailFrag = DealDetailFragment.newInstance();
        Bundle detailFragArgs = new Bundle();
        detailFragArgs.putSerializable("LOAD_DEAL_DETAIL", place);
        detailFrag.setArguments(detailFragArgs);

        android.support.v4.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Unlike DealDetailsActivity, the replacement goes on the back stack, so Back pops the
        // detail and restores the map.
        fragmentTransaction.replace(R.id.fragment_container, detailFrag, TAG_FRAG_DETAIL).addToBackStack(null).commit();
    }




}
