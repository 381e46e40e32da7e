/*
 * Lists deals from an AlertData passed in the intent and gives the list adapter a location. init
 * runs from onCreate and from every onNewIntent. Each run registers network location updates,
 * picks a location from intent coordinates or the last known fixes, and rebuilds the adapter.
 * Later location updates are pushed into the adapter, which is then refreshed. The menu can switch
 * to the map screen or open bug reporting, and onDestroy removes the location listener.
 */
package com.qualeza.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.qualeza.android.client.R;
import com.qualeza.model.AlertData;
import com.qualeza.ui.adapters.PlacesListAdapter;
import com.qualeza.util.AppUtils;

public class DealListActivity extends BaseActivity implements LocationListener {
    public static final String EXTRA_DEALS_DATA = "DEALS";
    private PlacesListAdapter placesListAdapter;
    private Location location;
    private LocationManager locationManager;
    /**
     * Set from the intent on each init. When true, the switch-view action only finishes this
     * screen instead of starting a new map activity.
     */
    private boolean isComingFromMap = false;
    private AlertData alertData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_deal_list);

        AppUtils.sendScreenViewAnalytics(this, getString(R.string.deal_list));
        AppUtils.sendLocalyticsScreenViewAnalytics(this, "Listview");

        init(getIntent());
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        init(intent);
    }

    private void init(Intent intent) {
        isComingFromMap = intent.getBooleanExtra("COMING_FROM_MAP", false);
         locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Asks for network fixes at most every 60000 ms (60 s) and only after at least 100 m of
        // movement. Because the same listener is passed each time, a repeated init replaces the
        // earlier registration rather than adding a second one.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100.0f, this);
        // -1 is the "not supplied" value, and only the latitude is tested. When a latitude is
        // present, the longitude is used as given.
        double lat = intent.getDoubleExtra("LATITUDE", -1);
        double lon = intent.getDoubleExtra("LONGITUDE", -1);

        if (lat != -1) {
            location = new Location("point");
            location.setLatitude(lat);
            location.setLongitude(lon);
        } else {
            // Falls back to the last GPS fix and then to the passive provider's fix. Both may be
            // null, and a null location is still passed to the adapter.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        }
        alertData = ((AlertData) (intent.getSerializableExtra("ALERT_DATA")));
        ListView listView  = (ListView) findViewById(R.id.list);
        // A new adapter is built on every init, so a new intent's alert data replaces the list
        // shown before.
        placesListAdapter = new PlacesListAdapter(this, alertData, location);
        listView.setAdapter(placesListAdapter);
        AppUtils.submitDealRelatedFeedbacks(intent, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The updates registered in init stop with the screen.
        locationManager.removeUpdates(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.deal_list_screen_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled case breaks and still returns the superclass result rather than true.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.action_switch_view:
                if (!isComingFromMap) {
                    Intent dealsMapIntent = new Intent(this, DealsOnMapActivity.class);
                    // With SINGLE_TOP, a map activity already at the top of the stack gets the
                    // intent through onNewIntent instead of a new instance being created.
                    dealsMapIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    dealsMapIntent.putExtra("ALERT_DATA", alertData);
                    startActivity(dealsMapIntent);
                }
                // This screen finishes on both branches, so switching views never leaves the list
                // behind.
                finish();
                break;
            case R.id.action_report_bug:
                Intent reportBugIntent = new Intent(this, ReportBugActivity.class);
                startActivity(reportBugIntent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        // The adapter may not exist yet, so a fix is then only stored in the field.
        if (placesListAdapter != null) {
            placesListAdapter.setLocation(location);
            placesListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
