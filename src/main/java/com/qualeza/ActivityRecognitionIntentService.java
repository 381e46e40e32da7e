/*
 * Handles activity-recognition results one at a time on the IntentService worker thread. TILTING
 * and UNKNOWN results, and results below their type's confidence floor, are only logged. Every
 * other result is saved as an ActivityLogEntity holding all reported confidences, a parked or
 * driving verdict, a motion status and the last known location. When the verdict turns from
 * DRIVING to parked and the motion status is set and not NA, a Volley request for nearby places is
 * sent. A successful reply goes to the main-thread handler, which sets a geofence, stamps
 * KEY_PREVIOUS_ALERT_TIME and posts a deal notification.
 */
package com.qualeza;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.SparseIntArray;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.qualeza.android.client.R;
import com.qualeza.entities.ActivityLogEntity;
import com.qualeza.model.AlertData;
import com.qualeza.network.GsonRequest;
import com.qualeza.ui.activities.DealsOnMapActivity;
import com.qualeza.util.AppUtils;
import com.qualeza.util.Log;
import com.qualeza.util.Preferences;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Service that receives ActivityRecognition updates. It receives updates
 * in the background, even if the main Activity is not visible.
 */
public class ActivityRecognitionIntentService extends IntentService implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {
    /**
     * Two minutes expressed in milliseconds.
     */
    private static final long ALERT_TIME_THRESHOLD_IN_MS = 2 * 60 * 1000;

    /**
     * Minimum confidence, 0 to 100, per DetectedActivity type; filled by the static block and
     * shared by every instance. SparseIntArray.get returns 0 for a type never put, such as WALKING
     * or RUNNING, so any confidence passes for those.
     */
    private static SparseIntArray activityToConfidenceMap = new SparseIntArray();
    /**
     * Records needed per type for hasEnoughMatchingRecords; a type not put reads as 0, which makes
     * that method return false.
     */
    private static SparseIntArray activityToCountMap = new SparseIntArray();

    /**
     * Set on the intent by getPendingIntent, so the service intent carries a fixed action.
     */
    private static final String ACTION_ACTIVITY_UPDATE = "com.qualeza.android.action.activity_update";

    /**
     * Created fresh for each qualifying result in onHandleIntent; kept as a field so that
     * sendRecommendationNotification and onDestroy reach the same client.
     */
    private LocationClient mLocationClient;
    /**
     * Counted down by onConnected or onConnectionFailed for the client connected last.
     */
    private CountDownLatch mConnection;
    /**
     * The location the last deal request was made for; the handler puts the geofence around it.
     */
    private Location mAlertLocation;
    /**
     * Motion states whose toString() names are stored on the log entity and in Preferences;
     * getMWState maps a stored name back, ignoring case.
     */
    private enum MW_STATES {
        DRIVING,
        WALKING,
        STILL,
        NA
    }

    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    static {
        activityToConfidenceMap.put(DetectedActivity.IN_VEHICLE, 50);
        activityToConfidenceMap.put(DetectedActivity.ON_BICYCLE, 50);
        activityToConfidenceMap.put(DetectedActivity.ON_FOOT, 50);
        activityToConfidenceMap.put(DetectedActivity.STILL, 50);
        activityToConfidenceMap.put(DetectedActivity.TILTING, 50);
        activityToConfidenceMap.put(DetectedActivity.UNKNOWN, 50);

        // These are the number of matching log records hasEnoughMatchingRecords needs per type: 1
        // for IN_VEHICLE, up to 7 for STILL and UNKNOWN.
        activityToCountMap.put(DetectedActivity.IN_VEHICLE, 1);
        activityToCountMap.put(DetectedActivity.ON_BICYCLE, 5);
        activityToCountMap.put(DetectedActivity.ON_FOOT, 5);
        activityToCountMap.put(DetectedActivity.STILL, 7);
        activityToCountMap.put(DetectedActivity.TILTING, 3);
        activityToCountMap.put(DetectedActivity.UNKNOWN, 7);

    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT means repeated calls give an equal PendingIntent
     * whose extras are replaced, so the same one can be used both to request and to remove
     * updates.
     */
    public static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, ActivityRecognitionIntentService.class);
        intent.setAction(ACTION_ACTIVITY_UPDATE);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Called when a new activity detection update is available.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // If the intent contains an update
        if (ActivityRecognitionResult.hasResult(intent)) {
            // This is the same preferences file the handler writes KEY_PREVIOUS_ALERT_TIME to,
            // which hasEnoughMatchingRecords reads.
            SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);

            // Get the update
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

            // Get the most probable activity from the list of activities in the update
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();

            // Runs before any filtering, so even an ignored TILTING or UNKNOWN result is recorded
            // through this call.
            Preferences.saveReceivingOfFirstEvent(getApplicationContext());

            // Log the update
            Log.i(getString(R.string.log_message,
                    getNameFromType(mostProbableActivity.getType()),
                    result,
                    mostProbableActivity.getConfidence()));

            // These two types return before any database write or location connection, so they
            // never change the stored driving status.
            if (mostProbableActivity.getType() == DetectedActivity.TILTING ||  // remove tilting state
                    mostProbableActivity.getType() == DetectedActivity.UNKNOWN) { // remove unknown state
                Log.i("ignoring this");
            } else if (mostProbableActivity.getConfidence() >= activityToConfidenceMap.get(mostProbableActivity.getType())) { // stage 1

                // A new latch per result is enough because an IntentService handles its intents
                // one after another on a single worker thread. The client is built with this
                // service as context, connection callbacks and failure listener.
                mConnection = new CountDownLatch(1);
                mLocationClient = new LocationClient(this, this, this);
                mLocationClient.connect();
                // connect() returns before the connection completes, and the callbacks come on the
                // main thread: this worker thread waits for onConnected or onConnectionFailed. Later
                // reads still check isConnected(), which stays false after a failure.
                try {
                    mConnection.await();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and processing goes on; the isConnected()
                    // checks further down then decide whether location is used.
                    Thread.currentThread().interrupt();
                }

                // save this to DB
                ActivityLogEntity logEntity = saveActivityToDB(mostProbableActivity);

                // update logEntity with all details found. Save it
                    for (DetectedActivity probableActivity : result.getProbableActivities()) {
                        // Each reported type with a setter gets its confidence stored as a string.
                        // A type with no case here is skipped, and the entity keeps whatever it
                        // had for it.
                        switch (probableActivity.getType()) {
                            case DetectedActivity.ON_BICYCLE:
                                logEntity.setBicycle(probableActivity.getConfidence() + "");
                                break;
                            case DetectedActivity.ON_FOOT:
                                logEntity.setFoot(probableActivity.getConfidence() + "");
                                break;
                            case DetectedActivity.STILL:
                                logEntity.setStill(probableActivity.getConfidence() + "");
                                break;
                            case DetectedActivity.TILTING:
                                logEntity.setTitlting(probableActivity.getConfidence() + "");
                                break;
                            case DetectedActivity.WALKING:
                                logEntity.setWalking(probableActivity.getConfidence() + "");
                                break;
                            case DetectedActivity.RUNNING:
                                logEntity.setRunning(probableActivity.getConfidence() + "");
                                break;
                            case DetectedActivity.IN_VEHICLE:
                                logEntity.setVehicle(probableActivity.getConfidence() + "");
                                break;
                            case DetectedActivity.UNKNOWN:
                                logEntity.setUnknown(probableActivity.getConfidence() + "");
                                break;
                        }
                    }
                    // Outside a vehicle the driving probability is taken as the complement of the detected confidence
                    float drivingProbability;
                  // Example: IN_VEHICLE at 70 gives 0.7, while STILL at 80 gives 1 - 0.8 = 0.2.
                  if(mostProbableActivity.getType() == DetectedActivity.IN_VEHICLE) {
                	  drivingProbability = mostProbableActivity.getConfidence() / 100.0f;  
                  } else {
                    drivingProbability = 1 - (mostProbableActivity.getConfidence() / 100.0f);
                  }

                    boolean isParked = AppUtils.getNonDrivingAlert(getApplicationContext()).isParked(getApplicationContext(), drivingProbability, new Date(), logEntity.getId());
                    
                    // Stays false unless the verdict is parked and the stored status was DRIVING.
                    boolean shouldCheckForDeals = false;
                    SharedPreferences.Editor editor = prefs.edit();
                    
                    if(isParked) {
                    	// The default of "PARKING" means that with no stored status a parked
                    	// verdict does not start a deal check; a DRIVING verdict must be stored
                    	// first.
                    	String lastState = prefs.getString("KEY_LAST_DRIVING_STATUS", "PARKING");
                    	if(lastState.equalsIgnoreCase("DRIVING")) {
                    		shouldCheckForDeals = true;
                    	}
                    	// These puts are committed only by editor.commit() at the end of this
                    	// branch, after any deal request has been queued.
                    	editor.putString("KEY_LAST_DRIVING_STATUS", "PARKING"); 
                    	logEntity.setAbFilterStatus("PARKING");
                    } else {
                    	editor.putString("KEY_LAST_DRIVING_STATUS", "DRIVING"); 
                    	logEntity.setAbFilterStatus("DRIVING");
                    }
                    logEntity.setShouldShowAlertBasedOnParking(shouldCheckForDeals);
                    logEntity.save();
                    Log.i("isParked: " + isParked  + ", shouldCheckForDeals :  " + shouldCheckForDeals + ", Driving prob : " + drivingProbability);
                    
                    // Sets the motion status that the notification gate below reads, so it must
                    // come before that check.
                    updateCurrentActivityWithMWActivity(logEntity, mostProbableActivity);


                    // isConnected() is false when the connection failed, which sends this branch
                    // to "Not available" without calling getLastLocation().
                    if (mLocationClient != null && mLocationClient.isConnected() && mLocationClient.getLastLocation() != null) {
                        try {
                            Location location = mLocationClient.getLastLocation();
                            logEntity.setLocation(location.getLatitude() + "--" + location.getLongitude());
                            // m/s times 3600/1000 gives km/h, then divided by 1.6. Example: 10 m/s
                            // gives 36 km/h and a stored speed of 22.5.
                            double speed = (3600 * location.getSpeed()/1000)/1.6;
                        	logEntity.setSpeed(speed + "");
                        } catch (IllegalStateException e) {
                            logEntity.setLocation("Not available");
                        }
                    } else {
                        logEntity.setLocation("Not available");
                    }
                    logEntity.save(); // save again
                        // The readable name and the numeric type of this result are stored
                        // together, committed with the driving status.
                        editor.putString("com.qualeza.KEY_PREVIOUS_ACTIVITY_TYPE_VERBOSE", getNameFromType(mostProbableActivity.getType()));
                        editor.putInt("com.qualeza.KEY_PREVIOUS_ACTIVITY_TYPE", mostProbableActivity.getType());                   

                        //send notification only for valid pushes with valid ST/MW state
                        if(!TextUtils.isEmpty(logEntity.getMWStatus()) && !logEntity.getMWStatus().equalsIgnoreCase(MW_STATES.NA.toString())) {
                            if(shouldCheckForDeals) { // the user has just parked after driving
                                sendRecommendationNotification();
                            }
                        }
                        editor.commit();
                } else {
                Log.i("ignoring this");
            }
        }
    }

    /**
     * Maps IN_VEHICLE to DRIVING, ON_FOOT to WALKING and STILL to STILL, writing each to both the
     * entity and Preferences. Any other type writes NA to Preferences only, leaving the entity's
     * status as it was.
     */
    private void updateCurrentActivityWithMWActivity(
			ActivityLogEntity logEntity, DetectedActivity mostProbableActivity) {
    	if(mostProbableActivity.getType() == DetectedActivity.IN_VEHICLE) {
    		logEntity.setMWStatus(MW_STATES.DRIVING.toString());
    		Preferences.setMWStatus(getApplicationContext(), MW_STATES.DRIVING.toString());
		} else if(mostProbableActivity.getType() == DetectedActivity.ON_FOOT) {
    		logEntity.setMWStatus(MW_STATES.WALKING.toString());
    		Preferences.setMWStatus(getApplicationContext(), MW_STATES.WALKING.toString());
		} else if(mostProbableActivity.getType() == DetectedActivity.STILL) {
    		logEntity.setMWStatus(MW_STATES.STILL.toString());
    		Preferences.setMWStatus(getApplicationContext(), MW_STATES.STILL.toString());
		} else {
			//set NA only when on bicycle/in bus
			Preferences.setMWStatus(getApplicationContext(), MW_STATES.NA.toString());
		}
    	logEntity.save();
		
	}

	/**
	 * Creates and saves the base record with name, type, confidence and the current time in
	 * milliseconds; onHandleIntent adds the remaining fields and saves it again.
	 */
	private ActivityLogEntity saveActivityToDB(DetectedActivity mostProbableActivity) {
        ActivityLogEntity logEntity = new ActivityLogEntity();
        logEntity.setActivityName(getNameFromType(mostProbableActivity.getType()));
        logEntity.setActivityType(mostProbableActivity.getType());
        logEntity.setConfidence(mostProbableActivity.getConfidence());
        long now = System.currentTimeMillis();
        Log.i("saving time: " + now);
        logEntity.setTimestamp(now);
        logEntity.save();
        return logEntity;
    }

    /**
     * Relies on mLocationClient having been created in onHandleIntent. Every exit path, including
     * the queued-request path through finally, leaves QualezaApp.bOnPushRequestPending false.
     */
    private void sendRecommendationNotification() {
        //TODO do we need location updates
        RequestQueue requestQueue = QualezaApp.getRequestQueue(getApplicationContext());
        if (mLocationClient.isConnected() && mLocationClient.getLastLocation() != null) {
            Location location = mLocationClient.getLastLocation();
            // Kept so the handler can place its geofence at the location the places were requested
            // for.
            mAlertLocation = location;
            try {
                if (AppUtils.checkInternetConnection(ActivityRecognitionIntentService.this)) {
                    // The query carries user token, API key, coordinates, type DESTINATION,
                    // accuracy and timezone, appended as plain string concatenation.
                    String url = Preferences.getBaseUrl(getApplicationContext()) + "places?user_token=" + Preferences.getUserToken(getApplicationContext())
                            + "&api_key=" + Preferences.getApiKey(getApplicationContext());

                    url = url + "&lat=" + location.getLatitude();
                    url = url + "&long=" + location.getLongitude();

                    url = url + "&type=DESTINATION";
                    url = url + "&accuracy=";
                    // A Location reports 0 when it has no accuracy, and 100 is sent then.
                    // Otherwise the value is cut to an int, so 23.7 becomes 23.
                    if(location.getAccuracy() > 0) {
                        url = url +(int)location.getAccuracy();
                    } else {
                        url = url + "100";
                    }

                    url = url+"&timezone="+AppUtils.getUserTimezone();

                    GsonRequest<AlertData> request = new GsonRequest<AlertData>(ActivityRecognitionIntentService.this,//Context
                            url,
                            AlertData.class, Request.Method.GET,
                            null, // param
                            null, // header
                            new Response.Listener<AlertData>() {

                                @Override
                                public void onResponse(AlertData response) {
                                    // Volley delivers this listener on the main thread; the flag
                                    // is cleared whatever the reply holds.
                                    QualezaApp.bOnPushRequestPending = false;

                                    boolean bSuccess = true;
                                    // Success requires a non-null reply whose status code is
                                    // exactly "success", compared case-sensitively.
                                    if (response != null) {
                                        if (response.getStatusCode() == null) {
                                            bSuccess = false;
                                        } else {
                                            if (!response.getStatusCode().equals("success")) {
                                                bSuccess = false;
                                            }
                                        }
                                    } else {
                                        bSuccess = false;
                                    }
                                    // At least one place must be present, which handleMessage
                                    // relies on when it reads index 0.
                                    if (bSuccess && response.getData() != null
                                            && response.getData().getPlaces() != null && response.getData().getPlaces().length > 0) {
                                        // The handler was created when the service object was
                                        // constructed on the main thread, so handleMessage runs
                                        // there too.
                                        Message msg = new Message();
                                        msg.obj = response;
                                        handler.sendMessage(msg);
                                    }

                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            QualezaApp.bOnPushRequestPending = false;
                        }
                    });
                    // Each request goes to the network instead of being answered from Volley's
                    // cache.
                    request.setShouldCache(false);
                    requestQueue.add(request);
                }
            } catch (Exception e) {
                Log.e("Exception is get alerts task", e);
            } finally {
                QualezaApp.bOnPushRequestPending = false;
            }
        } else {
            QualezaApp.bOnPushRequestPending = false;
        }
    }

    /**
     * Every intent built here is equal apart from extras, so with request code 0 and
     * FLAG_UPDATE_CURRENT one PendingIntent is shared and carries the latest ALERT_DATA.
     * SINGLE_TOP reuses a DealsOnMapActivity already on top.
     */
    private PendingIntent getRecommendationIntent(AlertData alertData) {
        Intent notificationIntent = new Intent(this,
                DealsOnMapActivity.class);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("ALERT_DATA", alertData);


        return PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Counts stored records of the same type with at least the required confidence since the last
     * alert. Example: a STILL result needs 7 and 50, so 7 of the requested records must match
     * both.
     */
    private boolean hasEnoughMatchingRecords(DetectedActivity mostProbableActivity, SharedPreferences prefs) {
        int countNeeded = activityToCountMap.get(mostProbableActivity.getType());
        int confidenceNeeded = activityToConfidenceMap.get(mostProbableActivity.getType());
        if(countNeeded > 0) {
            long fromMillis;

            // With no alert stored yet, the window starts 300000 ms, five minutes, before now.
            fromMillis = prefs.getLong("com.qualeza.KEY_PREVIOUS_ALERT_TIME", System.currentTimeMillis() - 300000L);



            // consider these alerts only that happened after last alert :
            List<ActivityLogEntity> lastActivityRecords =ActivityLogEntity.getLastNRecordsInPeriod(countNeeded, fromMillis);
            int counter = 0;
            for(ActivityLogEntity log : lastActivityRecords) {
                if (log.getActivityType() == mostProbableActivity.getType() && log.getConfidence() >= confidenceNeeded) {
                    counter++;
                }
            }
            // A type whose count is 0 never reaches this line, because it returns false below.
            return (counter >= countNeeded);
        } else {
            return false;
        }
    }

    /**
     * A null or unrecognised name gives NA; matching ignores case, so "driving" gives DRIVING.
     */
    private MW_STATES getMWState(String mwStatus) {
    	if(mwStatus == null) {
    		return MW_STATES.NA;
    	}

    	if(mwStatus.equalsIgnoreCase(MW_STATES.DRIVING.toString())) {
    		return MW_STATES.DRIVING ;
    	} else if(mwStatus.equalsIgnoreCase(MW_STATES.STILL.toString())) {
    		return MW_STATES.STILL;
    	} else if(mwStatus.equalsIgnoreCase(MW_STATES.WALKING.toString())){
    		return MW_STATES.WALKING;
    	} else {
    		return MW_STATES.NA;
    	}
    }

    /**
     * Receives the successful AlertData from the Volley listener and builds the notification on
     * the main thread.
     */
    public Handler handler = new Handler() {
        @SuppressLint("HandlerLeak")
        @Override
        public void handleMessage(Message msg) {

            AlertData response = (AlertData) msg.obj;

            try {
                // Geofence failures are reported to analytics and do not stop the notification.
                // The response comes after onDestroy has disconnected the client, so the fence
                // goes around the location the deals were asked for.
                Location location = mAlertLocation;
                if (location != null) {

                    //TODO : Change the values as per user
                    AppUtils.setupGeofencing(getApplicationContext(), location.getLatitude(), location.getLongitude(), "ALERT_GEO_FENCE_ID", 4 * 60 * 60 * 1000, 100f);
                }
            } catch (Exception e) {
                AppUtils.sendExceptionAnalytics(getApplicationContext(), "setting geo fence", e);
            }

            SharedPreferences settings = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
            // Stamping the time here marks the start of the window that hasEnoughMatchingRecords
            // counts from.
            settings.edit().putLong("com.qualeza.KEY_PREVIOUS_ALERT_TIME", System.currentTimeMillis()).commit();

            try {
                // Only the first place and its first deal are used; without any deal no
                // notification is shown, though the geofence and alert time are already set.
                AlertData.Data.Places place = response.getData().getPlaces()[0];
                if (place != null && place.getDeals_info() != null && place.getDeals_info().length > 0) {
                    AlertData.Data.Deals deal = place.getDeals_info()[0];

                    // Use the notification data sent by the server when present,
                    // otherwise build title and body from the first deal

                    String notificationTitle, notificationBody, imageUrl = null;
                    if (response.getData().getAlertNotificationData() != null){ //using notification title/body received from server
                        notificationTitle = response.getData().getAlertNotificationData().getTitle();
                        notificationBody = response.getData().getAlertNotificationData().getBody();

                        imageUrl = response.getData().getAlertNotificationData().getImageUrl();
                    } else { //using fallback title/body hand crafted in code
                        notificationTitle = getApplicationContext().getString(R.string.app_name);

                        if (!TextUtils.isEmpty(deal.getProvider_type()) && !TextUtils.isEmpty(deal.getName())) {
                            // Capitalises the first letter of the provider type, so "restaurant"
                            // with deal "Lunch" gives "Restaurant: Lunch". The isEmpty guard keeps
                            // substring(0, 1) from failing.
                            String providerType = deal.getProvider_type().substring(0, 1).toUpperCase() + deal.getProvider_type().substring(1);
                            notificationBody = providerType + ": " + deal.getName();
                        } else {
                            notificationBody = response.getNotificationTrayBody();
                        }
                        imageUrl = deal.getImage_url();
                    }

                    String priceSummary;
                    String orig_price = null;
                    String deal_price = null;

                    priceSummary = "$" + deal.getOriginal_price() + " for $" +
                            deal.getDeal_price();

                    // Formats with thousands separators and no decimals, so 1200 becomes "1,200".
                    orig_price = String.format("%1$,.0f", Double.valueOf(deal.getOriginal_price()));
                    deal_price = String.format("%1$,.0f", Double.valueOf(deal.getDeal_price()));

                    // original price struck through, followed by the deal price
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    ssb.append("$"+orig_price);
                    StrikethroughSpan strikethrough = new StrikethroughSpan();
                    // The span runs from 0 to the price length plus one, covering the "$" and the
                    // original price but not the deal price appended after it. Example: "$1,200"
                    // spans 6 characters.
                    ssb.setSpan(strikethrough, 0, orig_price.length()+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.append(" $"+deal_price);

                    AppUtils.sendEventAnalytics(getApplicationContext(), "PARKING RECOMMENDATION");
                    AppUtils.showNotification(getApplicationContext(), notificationTitle, notificationBody,
                            ssb, imageUrl, deal.getBuy_url(), response, "Via Activity Tracking");
                }
            } catch (Exception e) {
                // Any exception while building the notification is printed and no notification is
                // shown.
                e.printStackTrace();
            }

        }

    };

    /**
     * Activity types:
	     0 = vehicle
		 1 = bike
		 2 = foot
		 3 = still
		 4 = unknown
		 5 = tilting
		 7 = walking
		 8 = running

     */
    public static String getNameFromType(int activityType) {
    	// Types without a case here, such as WALKING and RUNNING, map to "Unknown" through the
    	// default branch.
    	String name;
        switch(activityType) {
            case DetectedActivity.IN_VEHICLE:
                name = "Vehicle";
                break;
            case DetectedActivity.ON_BICYCLE:
            	name = "Bicycle";
                break;
            case DetectedActivity.ON_FOOT:
            	name = "Foot";
                break;
            case DetectedActivity.STILL:
            	name =  "Still";
                break;
            case DetectedActivity.UNKNOWN:
            	name = "Unknown";
                break;
            case DetectedActivity.TILTING:
            	name = "Tilting";
                break;
            default:
            	name = "Unknown";
                break;
        }
        return name;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The client is connected only for the result just handled; disconnecting ends it when the
        // service stops after its queued intents.
        if(mLocationClient != null && mLocationClient.isConnected()) {
            mLocationClient.disconnect();
        }
    }

    /**
     * onConnected and onConnectionFailed end the wait in onHandleIntent; the others are empty.
     */
    @Override
    public void onLocationChanged(Location location) {}
    @Override
    public void onConnectionFailed(ConnectionResult result) { mConnection.countDown(); }
    @Override
    public void onConnected(Bundle connectionHint) { mConnection.countDown(); }
    @Override
    public void onDisconnected() {}
}
