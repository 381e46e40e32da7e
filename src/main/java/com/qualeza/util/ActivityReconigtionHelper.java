package com.qualeza.util;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.qualeza.ActivityRecognitionIntentService;
import com.qualeza.entities.ActivityLogEntity;

/**
 * Starts and stops the activity recognition updates that ActivityRecognitionIntentService
 * receives. The client is connected for each request and disconnected once the request is made;
 * the updates keep coming to the PendingIntent until they are removed.
 */
public class ActivityReconigtionHelper implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * 30 s between updates. BaseTrackingActivity takes fewer than 5 logged updates in 10 minutes
	 * as tracking having stopped.
	 */
	private static final long DETECTION_INTERVAL_MILLISECONDS = 30 * 1000;

	private static ActivityReconigtionHelper sInstance;

	private final Context mContext;
	private ActivityRecognitionClient mActivityRecognitionClient;

	/**
	 * What the pending connection is for: true to request updates, false to remove them.
	 */
	private boolean mStartUpdates;
	private String mSource;

	private ActivityReconigtionHelper(Context context) {
		mContext = context;
	}

	public static synchronized ActivityReconigtionHelper getActivityReconigtionHelper(Context context) {
		if (sInstance == null) {
			sInstance = new ActivityReconigtionHelper(context.getApplicationContext());
		}
		return sInstance;
	}

	public synchronized void onStartUpdates(String source) {
		mStartUpdates = true;
		mSource = source;
		connect();
	}

	public synchronized void onStopUpdates(String source) {
		mStartUpdates = false;
		mSource = source;
		connect();
	}

	private void connect() {
		if (mActivityRecognitionClient == null) {
			mActivityRecognitionClient = new ActivityRecognitionClient(mContext, this, this);
		}
		if (mActivityRecognitionClient.isConnected()) {
			onConnected(null);
		} else {
			mActivityRecognitionClient.connect();
		}
	}

	@Override
	public synchronized void onConnected(Bundle connectionHint) {
		PendingIntent pendingIntent = ActivityRecognitionIntentService.getPendingIntent(mContext);
		if (mStartUpdates) {
			mActivityRecognitionClient.requestActivityUpdates(DETECTION_INTERVAL_MILLISECONDS, pendingIntent);
			Preferences.setTrackingStatus(mContext, true);
			Log.d("Activity updates started " + mSource);
			ActivityLogEntity.saveLoggingInfo("Activity updates started", mSource);
		} else {
			mActivityRecognitionClient.removeActivityUpdates(pendingIntent);
			Preferences.setTrackingStatus(mContext, false);
			Log.d("Activity updates stopped " + mSource);
			ActivityLogEntity.saveLoggingInfo("Activity updates stopped", mSource);
		}
		mActivityRecognitionClient.disconnect();
	}

	@Override
	public void onDisconnected() {
		Log.d("Activity recognition client disconnected");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.e("Activity recognition connection failed " + mSource);
		ActivityLogEntity.saveLoggingInfo("Activity recognition connection failed", mSource);
	}
}
