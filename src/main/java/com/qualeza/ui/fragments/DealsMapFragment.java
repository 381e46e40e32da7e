/*
 * Shows deals as markers on a Google map, with a bottom card for the tapped deal, a "find deals
 * here" button and an optional feedback questionnaire. onAttach binds the host activity and a
 * Volley queue. onCreate picks a start location from the intent's LATITUDE/LONGITUDE or the last
 * known location and subscribes to network location updates. onCreateView wraps the map in a
 * touch-watching frame, inflates the overlay and calls loadAlertData, which either replays deal
 * data passed in the intent after a two-second delay or asks the server through refreshDeals,
 * whose reply arrives in onResponse or onErrorResponse. Deal data flows into loadAlerts, which
 * shows feedback questions, places markers through DealMarkerAdapter and may recenter the camera.
 * The map and markerAdapter fields are created together in initilizeMap, and the loading and
 * recentering methods dereference them, so they depend on a map having been obtained first.
 */
package com.qualeza.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MotionEventCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.qualeza.android.client.R;
import com.qualeza.entities.ActivityLogEntity;
import com.qualeza.model.AlertData;
import com.qualeza.model.Feedback;
import com.qualeza.model.StreamParser;
import com.qualeza.model.UserResponseModel;
import com.qualeza.network.GsonRequest;
import com.qualeza.ui.activities.DealDetailsActivity;
import com.qualeza.ui.activities.DealListActivity;
import com.qualeza.ui.adapters.DealMarkerAdapter;
import com.qualeza.util.AppConstants;
import com.qualeza.util.AppUtils;
import com.qualeza.util.GUIUtils;
import com.qualeza.util.Log;
import com.qualeza.util.MessageHelper;
import com.qualeza.util.Preferences;
import com.squareup.picasso.Picasso;

import java.net.URL;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for location updates, camera changes, marker taps from
 * DealMarkerAdapter and the success and error callbacks of deal requests, so all those events land
 * in the methods below.
 */
public class DealsMapFragment extends SupportMapFragment implements
        LocationListener,
        GoogleMap.OnCameraChangeListener, DealMarkerAdapter.IMapMarkerClickListener,
        AppConstants, Response.Listener<AlertData>, Response.ErrorListener {

    /**
     * Zoom used for the first camera move when a start location is known; with no location
     * initilizeMap falls back to a much wider zoom of 4.
     */
    private static final float INITIAL_ZOOM_LEVEL = 11;

    private RelativeLayout findDealsHere;
    /**
     * Null until initilizeMap obtains it from getMap.
     */
    private GoogleMap map;
    /**
     * Reference point for deal searches and for the deal list screen; it stays null when neither
     * the intent nor any provider supplies a location.
     */
    private Location location;
    private LocationManager locationManager;
    private Activity parentActivity;
    private DealMarkerAdapter markerAdapter;
    private ViewGroup fragmentView;
    private RelativeLayout dealSnippetLayout;
    private FloatingActionButton goToDealButton;
    private ImageView dealProviderIconIV;
    private TextView dealLocationNameTV;
    private TextView dealPriceTV;
    private TextView dealDescriptionTV;

    /**
     * Coordinates sent in the most recent deal request, either a point the user chose or the
     * device location; onResponse zooms back to them when no deals come back.
     */
    private double latitude;
    private double longitude;

    private OnMapFragmentInteractionListener mapFragmentListener;
    /**
     * Set on the first drag or double tap; until then showRefreshDealButton keeps the "find deals
     * here" button hidden.
     */
    private boolean hasUserMovedMap = false;

    /**
     * True when the intent supplied a start point; onLocationChanged then keeps location at that
     * point instead of following the device.
     */
    private boolean hasReceivedLocationThroughIntent = false;
    /**
     * Deal data on screen: taken from the intent's ALERT_DATA extra first, later replaced by each
     * non-null server response. seeMoreDeals and onResponse read it.
     */
    private AlertData alertData;
    private ImageView showFeedbackView;
    private RelativeLayout feedbackQuestionnaireLayout;
    private RelativeLayout gatheringDealsLayout;

    /**
     * Limits showFeedbackPopUp to at most one run per fragment instance.
     */
    private boolean hasShownFeedbackPopup = false;
    /**
     * Category filters read from the intent; refreshDeals appends each id as its own repeated
     * query parameter.
     */
    private String[] highLevelCategoryId = null;
    private String[] categoryIds = null;
    private RequestQueue mRequestQueue;

    /**
     * Receives the delayed empty message posted by loadAlertData and draws the intent's deal data
     * with recentering; onDestroy removes any pending message so it cannot run after the fragment
     * is destroyed.
     */
    private Handler loadingDealsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadAlerts(alertData, true);
        }
    };

    public static DealsMapFragment newInstance() {
        return new DealsMapFragment();
    }

    public DealsMapFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast requires the host activity to implement OnMapFragmentInteractionListener; a
            // host that does not fails here with the rethrown ClassCastException.
            mapFragmentListener = (OnMapFragmentInteractionListener) activity;
            // After super.onAttach this is the same activity passed in; onCreate and onCreateView
            // read the intent and system services through parentActivity, so they rely on onAttach
            // having run first.
            parentActivity = getActivity();

            // Instantiate the RequestQueue.
            mRequestQueue = Volley.newRequestQueue(parentActivity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These are locals; the latitude and longitude fields are written only by refreshDeals.
        // The -1 default marks a missing extra, and only latitude is tested below.
        double latitude = parentActivity.getIntent().getDoubleExtra("LATITUDE", -1);
        double longitude = parentActivity.getIntent().getDoubleExtra("LONGITUDE", -1);

        locationManager = (LocationManager) parentActivity.getSystemService(Context.LOCATION_SERVICE);
        // Network-provider updates arrive at most every 60000 ms and only after 100 m of movement,
        // delivered to onLocationChanged; onDestroy removes them again.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                60000L,
                100.0f,
                this);

        if (latitude != -1) {
            location = new Location("point");
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            hasReceivedLocationThroughIntent = true;
        } else {
            // Without an intent point the start location is the last GPS reading, then the last
            // passive one; both can be null, in which case the map opens on the fallback view and
            // refreshDeals shows the location-not-found toast until onLocationChanged supplies a
            // location.
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retries map setup on each resume; it does nothing once map is set, so only an earlier
        // null from getMap leads to another attempt.
        initilizeMap(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        // Frame around the map view that watches touches without taking them, so the map still
        // pans and zooms while the fragment learns that the user moved it.
        FrameLayout wrapTouchEventView = new FrameLayout(parentActivity) {

            GestureDetector gestureDetector = new GestureDetector(parentActivity,
                    new GestureDetector.SimpleOnGestureListener() {

                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            return super.onDoubleTap(e);
                        }

                        @Override
                        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                            return super.onScroll(e1, e2, distanceX, distanceY);
                        }

                        // A double tap zooms the map, which also counts as moving it; returning
                        // false leaves the event to the map.
                        @Override
                        public boolean onDoubleTapEvent(MotionEvent e) {
                            mapTouchCallback();
                            return false;
                        }
                    }
            );

            // Position of the last ACTION_DOWN, reset to -1 on up or cancel.
            private float initialY = -1.0f;
            private float initialX = -1.0f;

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                int action = ev.getAction() & MotionEventCompat.getActionMasked(ev);
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        initialY = ev.getY();
                        initialX = ev.getX();
                        break;
                    // Any move of more than half a pixel from the down point counts as a drag:
                    // down at x=100, then a move to x=100.8 gives xDiff 0.8 and reveals the
                    // refresh button. Returning false keeps the gesture flowing to the map.
                    case MotionEvent.ACTION_MOVE:
                        final float xDiff = Math.abs(initialX - ev.getX());
                        final float yDiff = Math.abs(initialY - ev.getY());
                        if ((xDiff > 0.5f) || yDiff > 0.5f) {
                            mapTouchCallback();
                            return false;
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        initialY = -1.0f;
                        initialX = -1.0f;
                        break;
                    default:
                        break;
                }
                // Other events go through the gesture detector so double taps are seen; its return
                // value decides whether the frame takes the event away from the map.
                return gestureDetector.onTouchEvent(ev);
            }
        };

        // The map fills the frame; the overlay layout inflated next is added on top of it.
        wrapTouchEventView.addView(mapView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // With a root given, View.inflate attaches the layout to wrapTouchEventView and returns
        // that root, so fragmentView is the wrapper frame and the lookups below search the overlay
        // views added to it.
        fragmentView = (ViewGroup) View.inflate(parentActivity, R.layout.deals_map_fragment, wrapTouchEventView);
        try {
            // First setup attempt; it has to come before loadAlertData at the end of this method,
            // because refreshDeals and loadAlerts use map and markerAdapter. Exceptions are only
            // printed so the overlay still gets wired.
            initilizeMap(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dealSnippetLayout = (RelativeLayout) fragmentView.findViewById(R.id.deal_map_bottom_snippet);
        dealSnippetLayout.setBackgroundColor(Color.WHITE);

        goToDealButton = (FloatingActionButton) fragmentView.findViewById(R.id.bottom_go_to_deal_snippet);
        dealProviderIconIV = (ImageView) fragmentView.findViewById(R.id.bottom_deal_logo);
        dealLocationNameTV = (TextView) fragmentView.findViewById(R.id.bottom_deal_name);
        dealPriceTV = (TextView) fragmentView.findViewById(R.id.bottom_deal_price);
        dealDescriptionTV = (TextView) fragmentView.findViewById(R.id.bottom_deal_desc);

        showFeedbackView = (ImageView) fragmentView.findViewById(R.id.show_feedback);
        feedbackQuestionnaireLayout = (RelativeLayout) fragmentView.findViewById(R.id.feedback_layout);

        gatheringDealsLayout = (RelativeLayout) fragmentView.findViewById(R.id.loading_layout);

        // Opening details prefers the place the adapter reports as selected and falls back to the
        // place drawDealSnippet stored in the tag; with neither, the tap does nothing.
        dealSnippetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertData.Data.Places place = null;
                if (markerAdapter.getSelectedMarkerData() != null) {
                    place = markerAdapter.getSelectedMarkerData();
                } else {
                    if (dealSnippetLayout.getTag() != null && dealSnippetLayout.getTag() instanceof AlertData.Data.Places) {
                        place = (AlertData.Data.Places) dealSnippetLayout.getTag();
                    }
                }

                if (place != null) {

                    Intent i = new Intent(getActivity(), DealDetailsActivity.class);
                    i.putExtra("LOAD_DEAL_DETAIL", place);
                    getActivity().startActivity(i);
                }
            }
        });
        // Runs after all views are looked up because it may show gatheringDealsLayout or call
        // refreshDeals, which touch them.
        loadAlertData();
        return wrapTouchEventView;
    }

    /**
     * Replays ALERT_DATA from the intent when it holds at least one place; otherwise starts a
     * server search at the device location.
     */
    public void loadAlertData() {
        alertData = (AlertData) parentActivity.getIntent().getSerializableExtra("ALERT_DATA");

        highLevelCategoryId = parentActivity.getIntent().getStringArrayExtra("high_level_category_id");
        categoryIds = parentActivity.getIntent().getStringArrayExtra("category_id");

        findDealsHere = (RelativeLayout) fragmentView.findViewById(R.id.btn_find_deal_here);
        findDealsHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Searches at the camera's current centre, the point the user panned to; if that
                // centre has a zero latitude or longitude, refreshDeals uses the device location
                // instead.
                refreshDeals(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
            }
        });

        if ((alertData != null) &&
                (alertData.getData() != null) &&
                (AppUtils.isNotEmpty(alertData.getData().getPlaces()))) {
            gatheringDealsLayout.setVisibility(View.VISIBLE);
            // Shows the loading overlay for 2000 ms before loadingDealsHandler calls loadAlerts,
            // which draws the passed data and recenters.
            loadingDealsHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            // Passing 0 for both coordinates makes refreshDeals use the current device location.
            refreshDeals(0, 0);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the location updates requested in onCreate and drops a delayed load not yet run.
        locationManager.removeUpdates(this);
        loadingDealsHandler.removeMessages(0);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no listener reference to the activity it has left.
        mapFragmentListener = null;
    }

    /**
     * Builds the map only once. getMap can return null, and on success the controls are hidden,
     * the camera jumps to the start location at INITIAL_ZOOM_LEVEL or to a wide fallback view, and
     * the marker adapter is created for this map and fragment.
     */
    private void initilizeMap(boolean isFromOnResume) {
        if (map == null) {
            map = getMap();
            // check if map is created successfully or not
            if (map == null) {
                GUIUtils.showToast(parentActivity, "Sorry! unable to create maps", Toast.LENGTH_SHORT);
            } else {
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(false);
                if (location != null) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(location.getLatitude(), location.getLongitude()), INITIAL_ZOOM_LEVEL));
                } else {
                    /***
                     * move map camera to center US
                     */
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(40.975952, -99.440971), 4.0f));
                }

                map.setOnCameraChangeListener(this);
                // markerAdapter is only created here, after a map exists; refreshDeals, showPlaces
                // and the marker callbacks all dereference it.
                markerAdapter = new DealMarkerAdapter(parentActivity, map, this);
            }
        }
    }

    private void showRefreshDealButton(boolean show) {
        // The button stays hidden until mapTouchCallback first sets hasUserMovedMap, which
        // means until the user has dragged or double-tapped the map.
        if (findDealsHere != null && hasUserMovedMap) {
            if (show) {
                findDealsHere.setVisibility(View.VISIBLE);
            } else {
                findDealsHere.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Counter-based prompt: a stored count divisible by 5 shows the dialog and resets the count to
     * 1, and any other value is incremented. Trace: 1 → 2 → 3 → 4 → 5 over four calls, then the
     * next call sees 5, shows the dialog and stores 1, so the dialog appears on every fifth call.
     */
    private void showFeedbackPopUp() {
        if (!hasShownFeedbackPopup) {
            int count = Preferences.getFeedbackDialogCount(parentActivity);
            if (count % 5 == 0) {
                // USER_INITIATED flips the labels: for a user-started search "Yes" reports
                // false_negative and "No" true_negative; otherwise "Yes" is true_positive and "No"
                // false_positive.
                final boolean isUserInitiated = parentActivity.getIntent().getBooleanExtra("USER_INITIATED", false);
                AlertDialog dlg = new AlertDialog.Builder(parentActivity)
                        .setTitle(R.string.qualeza_beta_feedback)
                        .setMessage("Did you just stop driving?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (isUserInitiated) {
                                    submitBetaFeedback("false_negative");
                                } else {
                                    submitBetaFeedback("true_positive");
                                }
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (isUserInitiated) {
                                    submitBetaFeedback("true_negative");
                                } else {
                                    submitBetaFeedback("false_positive");
                                }
                            }
                        }).setCancelable(false).create();
                // The dialog is not cancelable, so it closes only through one of the two answers.
                dlg.show();
                Preferences.setFeedbackDialogCount(parentActivity, 1);
            } else {
                Preferences.setFeedbackDialogCount(parentActivity, count + 1);
            }
            hasShownFeedbackPopup = true;
        }
    }


    /**
     * Posts a feedback record with the chosen type and the last 20 activity log rows to the
     * user_feedback endpoint. Each row carries its confidence values and its timestamp as a Date
     * string.
     */
    private void submitBetaFeedback(String type) {
        Log.d("calling feedback with " + type);

        JSONObject json = new JSONObject();
        try {
            json.put("user_token", Preferences.getUserToken(parentActivity));
            json.put("type", "parked_car_feedback");
            json.put("api_key", Preferences.getApiKey(parentActivity));

            JSONObject dataJsonObject = new JSONObject();
            dataJsonObject.put("type", type);

            // A null result leaves recent_activity out entirely; an empty list sends an empty
            // array.
            List<ActivityLogEntity> logs = ActivityLogEntity.getLastNRecords(20);

            if (logs != null) {
                JSONArray activityArray = new JSONArray();
                for (ActivityLogEntity log : logs) {
                    JSONObject logJsonObject = new JSONObject();
                    logJsonObject.put("ACTIVITY_NAME", log.getActivityName());
                    logJsonObject.put("ACTIVITY_TYPE", log.getActivityType());
                    logJsonObject.put("CONFIDENCE", log.getConfidence());
                    logJsonObject.put("TIMESTAMP", new Date(log.getTimestamp()).toString());
                    logJsonObject.put("MW_STATUS", log.getMWStatus());
                    logJsonObject.put("cVehicle", log.getVehicle());
                    logJsonObject.put("cBicycle", log.getBicycle());
                    logJsonObject.put("cFoot", log.getFoot());
                    logJsonObject.put("cWalking", log.getWalking());
                    logJsonObject.put("cStill", log.getStill());
                    logJsonObject.put("cTitlting", log.getTitlting());
                    logJsonObject.put("cUnknown", log.getUnknown());
                    logJsonObject.put("cRunning", log.getRunning());
                    logJsonObject.put("SPEED", log.getSpeed());
                    activityArray.put(logJsonObject);
                }
                dataJsonObject.put("recent_activity", activityArray);
            }
            json.put("data", dataJsonObject);
            // log only the payload data, not the user token or api key
            Log.d(dataJsonObject.toString(4));
        } catch (JSONException e) {
            // A JSONException is only printed; the fields put before it are still sent in the body
            // below.
            e.printStackTrace();
        }

        GsonRequest<UserResponseModel> gsonRequest = new GsonRequest<>(parentActivity,
                Preferences.getBaseUrl(parentActivity) + "user_feedback",
                UserResponseModel.class,
                Request.Method.POST,
                json.toString(),
                null,
                null,
                null
        );

        // Turns off Volley response caching for this POST.
        gsonRequest.setShouldCache(false);
        mRequestQueue.add(gsonRequest);
    }


    /**
     * Clears the card, the feedback button and the marker-click flag, then requests deals near the
     * given point. It needs location non-null, otherwise only a toast appears; without
     * connectivity nothing is requested and the loading overlay stays as it was.
     */
    private void refreshDeals(final double lat, final double lon) {

        if (location != null) {

            dealSnippetLayout.setVisibility(View.GONE);
            goToDealButton.setVisibility(View.GONE);
            showFeedbackView.setVisibility(View.GONE);
            dealSnippetLayout.setTag(null);
            // Resetting this lets setMapCenterAndZoomLevel select a marker again for the new
            // results.
            markerAdapter.hasUserClickedOnAnyMarker = false;
            showRefreshDealButton(false);

            try {
                if (AppUtils.checkInternetConnection(parentActivity)) {

                    // Either coordinate being 0 falls back to the device location.
                    if ((lat != 0) && (lon != 0)) {
                        latitude = lat;
                        longitude = lon;
                    } else {
                        latitude = location.getLatitude();
                        longitude = location.getLongitude();
                    }

                    // Example: a point of 12.5,-3.25 with category ids {"3","7"} yields
                    // ...&lat=12.5&long=-3.25&accuracy=...&api_key=...&category_id=3&category_id=7,
                    // with each id repeated as its own parameter.
                    String url = Preferences.getBaseUrl(parentActivity) + "stream/places"
                            + "?user_token=" + Preferences.getUserToken(parentActivity)
                            + "&lat=" + latitude
                            + "&long=" + longitude;

                    // The accuracy of the device location, not of the chosen point, is sent in
                    // whole metres, so 35.7 becomes 35; an accuracy of 0 or less, meaning none
                    // reported, sends 100.
                    if (location.getAccuracy() > 0) {
                        url = url + "&accuracy=" + (int) location.getAccuracy();
                    } else {
                        url = url + "&accuracy=100";
                    }

                    url = url + "&api_key=" + Preferences.getApiKey(parentActivity);

                    if (AppUtils.isNotEmpty(highLevelCategoryId)) {
                        for (String id : highLevelCategoryId) {
                            url = url + "&high_level_category_id=" + id;
                        }
                    }

                    if (AppUtils.isNotEmpty(categoryIds)) {
                        for (String id : categoryIds) {
                            url = url + "&category_id=" + id;
                        }
                    }

                    // This fragment is passed as both the success and the error listener, so
                    // results arrive in onResponse or onErrorResponse.
                    StreamParser streamParser = new StreamParser(getActivity(), AlertData.class, this, this);
                    streamParser.parse(new URL(url));

                    gatheringDealsLayout.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // Any failure here, such as a malformed URL, is only logged and leaves the overlay
                // as it was.
                Log.e("Exception is get alerts task", e);
            }
        } else {
            GUIUtils.showToast(parentActivity, R.string.location_not_found, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Builds a toast from custom_toast. Its text2 view is replaced, parsed as HTML, only for a
     * non-empty message; null keeps the layout's own text.
     */
    private void showNoDealsToast(String message) {
        View layout =
                ((LayoutInflater) parentActivity.getSystemService(
                        Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_toast,
                        null);
        TextView text = (TextView) layout.findViewById(R.id.text2);
        if (!TextUtils.isEmpty(message)) {
            text.setText(Html.fromHtml(message));
        }
        Toast toast = new Toast(parentActivity);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Opens the list screen with the current deal data and the location's coordinates; it reads
     * location, so a location must be known whenever deals exist.
     */
    public void seeMoreDeals() {
        if (alertData != null &&
                alertData.getData() != null &&
                AppUtils.isNotEmpty(alertData.getData().getPlaces())) {
            Intent i = new Intent(parentActivity, DealListActivity.class);
            i.putExtra("ALERT_DATA", this.alertData);
            i.putExtra("LATITUDE", location.getLatitude());
            i.putExtra("LONGITUDE", location.getLongitude());
            i.putExtra("COMING_FROM_MAP", true);
            startActivity(i);
        } else {
            GUIUtils.showToast(parentActivity, "No deals available", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Stores the data, wires the feedback questionnaire when questions are present, then draws the
     * places. alertData must be non-null because getData is called on it. True for
     * shouldRearrangeMapCenter (intent replay) recenters the camera; false (server responses)
     * leaves it where it is.
     */
    public void loadAlerts(AlertData alertData, boolean shouldRearrangeMapCenter) {
        this.alertData = alertData;

        if ((alertData.getData() != null) &&
                (AppUtils.isNotEmpty(alertData.getData().getFeedbackQuestions()))) {
            showFeedbackView.setVisibility(View.VISIBLE);
            Animation slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);
            showFeedbackView.startAnimation(slideInAnimation);

            // The floating feedback button swaps itself for the questionnaire panel, and the hide
            // label below swaps them back; both listeners are set again on every loadAlerts call.
            showFeedbackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFeedbackView.setVisibility(View.GONE);
                    Animation slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out);
                    showFeedbackView.startAnimation(slideOutAnimation);

                    feedbackQuestionnaireLayout.setVisibility(View.VISIBLE);
                    Animation feedbackSlideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);
                    feedbackQuestionnaireLayout.startAnimation(feedbackSlideInAnimation);
                }
            });

            TextView hide = (TextView) feedbackQuestionnaireLayout.findViewById(R.id.hide);
            hide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFeedbackView.setVisibility(View.VISIBLE);
                    Animation slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);
                    showFeedbackView.startAnimation(slideInAnimation);

                    feedbackQuestionnaireLayout.setVisibility(View.GONE);
                    Animation feedbackSlideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out);
                    feedbackQuestionnaireLayout.startAnimation(feedbackSlideOutAnimation);
                }
            });

            loadFeedbackQuestions(alertData.getData());
        } else {
            showFeedbackView.setVisibility(View.GONE);
        }

        showPlaces(shouldRearrangeMapCenter);
    }

    /**
     * The position in the batch of questions on screen. Each batch loaded by loadFeedbackQuestions
     * starts again at its first question.
     */
    int currentQuestionPos = 0;

    /**
     * Shows the first question and answers each pick in place: the same RadioGroup is reused, its
     * texts swapped for the next question until the last answer hides the panel. It requires at
     * least one question, each with at least two answer options.
     */
    private void loadFeedbackQuestions(final AlertData.Data data) {
        currentQuestionPos = 0;
        LinearLayout feedbackQuestionLayout = (LinearLayout) feedbackQuestionnaireLayout.findViewById(R.id.feedback_question_layout);

        final TextView questionTextView = (TextView) feedbackQuestionLayout.findViewById(R.id.question_text);

        final RadioGroup answerRadioGroup = (RadioGroup) feedbackQuestionLayout.findViewById(R.id.answer_radio_group);
        final RadioButton answerARadioButton = (RadioButton) feedbackQuestionLayout.findViewById(R.id.ans_a);
        final RadioButton answerBRadioButton = (RadioButton) feedbackQuestionLayout.findViewById(R.id.ans_b);

        final Feedback.FeedbackQuestion question = data.getFeedbackQuestions()[currentQuestionPos];

        questionTextView.setText(question.getQuestionText());
        answerARadioButton.setText(question.getAnswerOptions()[0].getText());
        answerBRadioButton.setText(question.getAnswerOptions()[1].getText());

        // The tag carries the data to the change listener, which proceeds only when a FeedbackTag
        // is present.
        answerRadioGroup.setTag(new Feedback.FeedbackTag(0, currentQuestionPos, data));
        answerRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                        // clearCheck below fires this listener again with checkedId -1; this test
                        // makes that second call do nothing.
                        if ((checkedId != -1) && (radioGroup.getTag() instanceof Feedback.FeedbackTag)) {

                            Feedback.FeedbackTag tag = (Feedback.FeedbackTag) radioGroup.getTag();

                            AlertData.Data data = tag.data;

                            // Captured before the position advances, so the answer recorded and
                            // submitted below belongs to the question that was on screen. With
                            // three questions, answering position 0 moves to 1, answering 1 moves
                            // to 2, and answering 2 thanks the user and hides the panel.
                            final Feedback.FeedbackQuestion currentQuestion = data.getFeedbackQuestions()[currentQuestionPos];

                            AppUtils.addQuestionToAnsweredList(currentQuestion.getType() + "_" + currentQuestion.getIdentifier());
                            if (currentQuestionPos < data.getFeedbackQuestions().length - 1) {

                                currentQuestionPos++;
                                answerRadioGroup.setTag(new Feedback.FeedbackTag(currentQuestionPos, tag.cardPos, data));
                                final Feedback.FeedbackQuestion question = data.getFeedbackQuestions()[currentQuestionPos];

                                questionTextView.setText(question.getQuestionText());
                                answerARadioButton.setText(question.getAnswerOptions()[0].getText());
                                answerBRadioButton.setText(question.getAnswerOptions()[1].getText());
                            } else {
                                GUIUtils.showToast(getActivity(), "Thanks for submitting your feedback!");
                                feedbackQuestionnaireLayout.setVisibility(View.GONE);
                                Animation feedbackSlideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out);
                                feedbackQuestionnaireLayout.startAnimation(feedbackSlideOutAnimation);
                            }

                            // The checked button is still the one the user picked even though the
                            // texts have already changed; option B maps to index 1, option A to 0.
                            int which = 0;
                            if (radioGroup.getCheckedRadioButtonId() == R.id.ans_b) {
                                which = 1;
                            }

                            // Clears the selection so the next question starts unanswered.
                            radioGroup.clearCheck();
                            AppUtils.sendEventAnalytics(getActivity(), "Deal Search - Exposed Question Answered");
                            AppUtils.submitQuestionResponse(getActivity(), currentQuestion, which);
                        }
                    }
                });
    }

    /**
     * Replaces all markers with the current places; when recentering, it centers on the place
     * matching the selected id or else the first place. Any exception, such as an empty places
     * array reaching places[0], is only printed.
     */
    private void showPlaces(boolean shouldRearrangeMapCenter) {
        try {
            AlertData.Data.Places[] places = alertData.getData().getPlaces();
            markerAdapter.replaceDealsOnMap(places, false);


            if (shouldRearrangeMapCenter) {
                AlertData.Data.Places place = alertData.getData().findPlaceFromId(alertData.getData().getSelectedPlaceId());
                if (place == null) {
                    place = places[0];
                }
                setMapCenterAndZoomLevel(place);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects the place's marker unless the user already tapped one, hides the loading overlay and
     * moves the camera. The coordinates come as strings parsed with Double.parseDouble, which
     * throws NumberFormatException on a malformed value.
     */
    private void setMapCenterAndZoomLevel(AlertData.Data.Places place) {

        if (!markerAdapter.hasUserClickedOnAnyMarker) {
            markerAdapter.selectDealOnMap(place.getPlace_info(), true);
        }

        // hiding the gathering deals image
        gatheringDealsLayout.setVisibility(View.GONE);

        double mapCenterLat = Double.parseDouble(place.getPlace_info().getLatitude());
        double mapCenterLong = Double.parseDouble(place.getPlace_info().getLongitude());

        LatLng latLng = new LatLng(mapCenterLat, mapCenterLong);
        if ((alertData != null) &&
                (alertData.getData() != null) &&
                (alertData.getData().getBoundingInfo() != null)) {
            AlertData.Data.BoundingInfo bounds = alertData.getData().getBoundingInfo();
            latLng = new LatLng(bounds.getCenterLat(), bounds.getCenterLong());
        }

        // With bounding info the camera fits the south-west and north-east corners with the
        // map_padding inset. When that animation ends it opens the selected marker's info window
        // and pans to it; a cancelled animation skips that step.
        if ((alertData != null) &&
                (alertData.getData() != null) &&
                (alertData.getData().getBoundingInfo() != null)) {
            Log.d("using newlatlngbounds");
            AlertData.Data.BoundingInfo bounds = alertData.getData().getBoundingInfo();
            LatLng ne = new LatLng(bounds.getNorthLat(), bounds.getEastLong());
            LatLng sw = new LatLng(bounds.getSouthLat(), bounds.getWestLong());
            LatLngBounds latLngBounds = new LatLngBounds(sw, ne);
            Log.d("map padding : " + getResources().getDimensionPixelOffset(R.dimen.map_padding));
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latLngBounds, getResources().getDimensionPixelOffset(R.dimen.map_padding));
            map.animateCamera(cu, new GoogleMap.CancelableCallback() {

                @Override
                public void onFinish() {
                    if (markerAdapter.selectedMarker != null) {
                        markerAdapter.selectedMarker.getMarker().showInfoWindow();
                        map.animateCamera(CameraUpdateFactory.newLatLng(markerAdapter.selectedMarker.getMarker().getPosition()));
                    }

                }

                @Override
                public void onCancel() {
                }
            });
        } else {
            // This branch has no bounding info, so latLng still holds the place's own coordinates,
            // and the camera zooms close in at 18.
            Log.d("using default zoomlevel");
            CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(18.0f).build();
            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Callbacks the host activity must implement, because onAttach casts the activity to this
     * type.
     */
    public interface OnMapFragmentInteractionListener {
        void OnDealDetailClicked(AlertData.Data.Places place);

        void OnShowProgressCalled(String message);

        void OnHideProgressCalled();

        void onFragmentInteraction(Uri uri);
    }

    /**
     * Called from the touch wrapper on drags and double taps.
     */
    private void mapTouchCallback() {
        hasUserMovedMap = true;
        showRefreshDealButton(true);
    }

    /**
     * Marker taps reported by DealMarkerAdapter fill the bottom card.
     */
    @Override
    public void OnMarkerClicked(Marker marker) {
        drawDealSnippet(marker);
    }

    @Override
    public void centerMarkerOnTheScreen(Marker marker) {
    }

    /**
     * Deselects any selected marker and hides the card, the go-to-deal button and the feedback
     * button, clearing the tag that the card's click handler falls back on.
     */
    private void hideDealSnippet() {
        if (markerAdapter.hasSelectedMarker()) {
            markerAdapter.deselectDealOnMap();
        }
        dealSnippetLayout.setVisibility(View.GONE);
        goToDealButton.setVisibility(View.GONE);
        showFeedbackView.setVisibility(View.GONE);
        dealSnippetLayout.setTag(null);
    }

    /**
     * Fills the card from the first deal of the tapped marker's place; when that deal is null
     * nothing on screen changes. The name and the styled price are set only when the place has a
     * name, and the description view is hidden when the deal has none.
     */
    private void drawDealSnippet(Marker marker) {

        final AlertData.Data.Deals dealInfo = markerAdapter.getDealDataFromMarker(marker, 0);
        AlertData.Data.PlaceInfo placeInfo = markerAdapter.getDataFromMarker(marker);

        if (dealInfo != null) {

            dealSnippetLayout.setVisibility(View.VISIBLE);

            goToDealButton.setVisibility(View.VISIBLE);
            if (placeInfo.getName() != null) {
                dealLocationNameTV.setVisibility(View.VISIBLE);
                dealLocationNameTV.setText(placeInfo.getName());

                dealPriceTV.setVisibility(View.VISIBLE);
                int roundedOfOriginalPrice = (int) Math.round(dealInfo.getOriginal_price());
                int roundedOfDealPrice = (int) Math.round(dealInfo.getDeal_price());
                // Worked example: original 120 and deal 80 give "$120  $80". The strike and
                // original-price style cover 0..5 ("$120 "), and the deal-price style starts at 3
                // + 1 + 2 = 6, past "$", the original price's digits and the two spaces.
                String textVal = "$" + roundedOfOriginalPrice + "  $" + roundedOfDealPrice;

                dealPriceTV.setText(textVal, TextView.BufferType.SPANNABLE);

                Spannable spannable = (Spannable) dealPriceTV.getText();
                spannable.setSpan(new TextAppearanceSpan(parentActivity, R.style.deal_bottom_snippet_style_orig_price),
                        0, String.valueOf(roundedOfOriginalPrice).length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new StrikethroughSpan(), 0, String.valueOf(roundedOfOriginalPrice).length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new TextAppearanceSpan(parentActivity, R.style.deal_bottom_snippet_style_deal_price),
                        String.valueOf(roundedOfOriginalPrice).length() + 1 + 2, textVal.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            if (dealInfo.getDescription() != null) {
                dealDescriptionTV.setVisibility(View.VISIBLE);
                dealDescriptionTV.setText(dealInfo.getDescription());
            } else {
                dealDescriptionTV.setVisibility(View.GONE);
            }

            if (dealInfo.getProvider_type() != null) {
                // The icon URL is the provider image base plus the provider type and
                // "-medium.png"; with no provider type the previous icon stays in place.
                String imageUrl = Preferences.getDealProviderImageBaseUrl(parentActivity) + dealInfo.getProvider_type() + "-medium.png";

                Picasso.with(parentActivity).load(imageUrl).
                        into(dealProviderIconIV);
            }


            // Replaced on each tap so the button opens the deal currently shown.
            goToDealButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToDeal(dealInfo);
                }
            });

            // Lets the card's click handler find the place even when the adapter reports no
            // selected marker.
            dealSnippetLayout.setTag(markerAdapter.getPlaceDetailsFromMarker(marker));
        }
    }

    /**
     * Opens the deal's buy URL only when it is present and non-empty; otherwise it only logs.
     */
    private void goToDeal(AlertData.Data.Deals dealInfo) {
        if (dealInfo != null && dealInfo.getBuy_url() != null && !TextUtils.isEmpty(dealInfo.getBuy_url())) {
            AppUtils.openUrl(getActivity(), dealInfo.getBuy_url());
        } else {
            Log.e("Qualeza", "Deal does not have buy_url parameter");
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    /**
     * Ignored when the intent gave a start point; otherwise each update replaces location, which
     * refreshDeals and seeMoreDeals read.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (!hasReceivedLocationThroughIntent) {
            Log.d("received location");
            this.location = location;
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    /**
     * Hides the loading overlay and shows the most specific message available: the error's
     * localized message, else the text for the HTTP status code, else the general error string.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        gatheringDealsLayout.setVisibility(View.GONE);
        if (volleyError.getLocalizedMessage() != null) {
            GUIUtils.showToast(parentActivity, volleyError.getLocalizedMessage());
        } else if (volleyError.networkResponse != null) {
            GUIUtils.showToast(parentActivity, MessageHelper.getErrorMessage(volleyError.networkResponse.statusCode));
        } else {
            GUIUtils.showToast(parentActivity, getString(R.string.error_general));
        }

    }

    /**
     * Guarded by isAdded because a reply can arrive after the fragment has left its activity, when
     * getString and the activity are no longer available. A response with places is drawn without
     * moving the camera.
     */
    @Override
    public void onResponse(AlertData response) {
        if (isAdded()) {
            if (response != null) {
                alertData = response;
                if (response.getData() != null && response.getData().getPlaces() != null && response.getData().getPlaces().length > 0) {
                    gatheringDealsLayout.setVisibility(View.VISIBLE);
                    loadAlerts(alertData, false);
                }
            } else {
                // A null response keeps the previous alertData. If that data has places, the
                // camera returns to its selected or first place, provided that place has deals;
                // otherwise a toast explains and the camera zooms to the searched point.
                gatheringDealsLayout.setVisibility(View.GONE);
                if (alertData != null && alertData.getData() != null && alertData.getData().getPlaces() != null && alertData.getData().getPlaces().length > 0) {
                    AlertData.Data.Places place = alertData.getData().findPlaceFromId(alertData.getData().getSelectedPlaceId());
                    if (place == null) {
                        place = alertData.getData().getPlaces()[0];
                    }

                    if (place != null && (place == null || !AppUtils.isEmpty(place.getDeals_info()))) {
                        setMapCenterAndZoomLevel(place);
                    } else {
                        showNoDealsToast(null);
                    }
                } else {
                    showNoDealsToast("There are no deals at this location but you can move around the map to search for deals in nearby areas.");

                    // latitude and longitude still hold the point of the last request made by
                    // refreshDeals; the camera zooms there at 17 over 500 ms.
                    LatLng latLng = new LatLng(latitude, longitude);
                    CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(17.0f).build();
                    map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 500, new GoogleMap.CancelableCallback() {

                        @Override
                        public void onFinish() {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                }
            }
        }
    }
}
