/*
 * Runs on the IntentService worker thread when started through getIntent. It restarts activity
 * tracking unless a restriction preference blocks it, starts a seed data download, and then
 * registers with GCM, retrying with doubling waits. On success it PUTs the registration id to the
 * server's device endpoint. Preferences hold the id along with a sent flag, which is set false at
 * registration and true only when the server call succeeds.
 */
package com.qualeza.android.client;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.qualeza.QualezaApp;
import com.qualeza.network.GsonRequest;
import com.qualeza.util.ActivityReconigtionHelper;
import com.qualeza.util.AppUtils;
import com.qualeza.util.Log;
import com.qualeza.util.Preferences;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AppUpgradeService extends IntentService {
  private static final String TAG = "UPGRADE_WATCHER";
  /**
   * This is used both as the attempt limit of the local registration loop and as the retry count
   * of the Volley request.
   */
  private static final int GCM_MAX_RETRIES = 10;
  private static final int GCM_REQUEST_TIMEOUT = 60 * 1000; // 1 minute
  private Context mContext;


  public AppUpgradeService() {
    super("AppUpgradeService");
  }


  @Override
  protected void onHandleIntent(Intent intent) {
    // Must be set before registerGCM runs, because registerGCM writes the sent flag through this
    // field.
    mContext = getApplicationContext();
    restartActivityTracking(mContext);
    AppUtils.downloadSeedData(mContext);

    String regId = "";
    boolean bSuccess = false;
    int tries = 0;
    // Failed attempts wait 1 s, 2 s, 4 s and so on, so ten failures wait 1023 s in total, since a
    // wait also follows the tenth failure.
    long waittime = 1000; // Default wait time is 1 second.

    while (!bSuccess && tries < GCM_MAX_RETRIES) {
      try {
        regId = registerGCM(mContext);
        bSuccess = true;
        break;
      } catch (IOException e) {
        e.printStackTrace();
      }
      tries++;
      try {
        Thread.sleep(waittime);
        // Sits after the sleep, so an interrupted wait is cut short and also skips the doubling.
        waittime *= 2; // Incremental Backoff.
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    // If all attempts fail, nothing is sent, and the stored id and sent flag are left as they
    // were.
    if (bSuccess) {
      // Register the device with our web server for gcm notifications.
      sendRegIDtoServer(mContext, regId);
    }

  }


  private void restartActivityTracking(Context context) {
    if (!Preferences.isForceTrackingRestrictionOn(context)) {
      Log.d(TAG, "Starting activity updates");
      ActivityReconigtionHelper.getActivityReconigtionHelper(context).onStartUpdates("From AppUpgradeService");
    } else {
      Log.d(TAG, "Not starting activity updates, restriction FORCE_ACTIVITY_RESTRICTION are ON");
    }
  }


  private String registerGCM(Context context) throws IOException {
    Log.d(TAG, "registerGCM");
    String regId = "";
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    // This is a blocking network call, which is acceptable here only because onHandleIntent runs
    // off the main thread.
    regId = gcm.register(QualezaApp.getSenderId());
    // Persist the regID - no need to register again.
    Preferences.setGcmRegId(context, regId);
    // Marks the new id as unsent until the server confirms it in the response listener.
    Preferences.setGcmRegIdSentToServer(mContext, false);
    return regId;
  }


  /**
   * Sends the GCM registration id to the server.
   */

  public static void sendRegIDtoServer(Context context, String regId) {
    Log.d(TAG, "sendRegIDtoServer");

        /*
         * Add a volley request.
         */
    RequestQueue requestQueue = QualezaApp.getRequestQueue(context);

    JSONObject json = new JSONObject();
    try {
      json.put("user_token", Preferences.getUserToken(context));
      json.put("api_key", Preferences.getApiKey(context));
      json.put("device_id", regId);
      String url = Preferences.getBaseUrl(context) + "device";

      // The response body maps onto an empty class, so only success or failure matters and that
      // decides the sent flag.
      GsonRequest<GCMUpdateResponse> request = new GsonRequest<GCMUpdateResponse>(context, url, GCMUpdateResponse.class, Request.Method.PUT, json.toString(), null, new Response.Listener<GCMUpdateResponse>() {
        @Override
        public void onResponse(GCMUpdateResponse gcmUpdateResponse) {
          Log.d(TAG, "/device API success ");
          Preferences.setGcmRegIdSentToServer(context, true);
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
          Log.e(TAG, "Sending to server failed. Reason:  " + volleyError.getMessage());
        }
      });

      // Allows a 60-second timeout and up to 10 retries, with the timeout doubled on each retry.
      request.setRetryPolicy(new DefaultRetryPolicy(GCM_REQUEST_TIMEOUT, GCM_MAX_RETRIES, 2.0F));
      request.setShouldCache(false);
      requestQueue.add(request);
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
  }


  /**
   * Empty Class.
   */
  public class GCMUpdateResponse implements Serializable {
    private static final long serialVersionUID = 1L;
  }


  /**
   * Builds an explicit intent that starts this service.
   */
  public static Intent getIntent(Context context) {
    return new Intent(context, AppUpgradeService.class);
  }
}
