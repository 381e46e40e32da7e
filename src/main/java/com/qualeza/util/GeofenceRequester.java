/*
 * Adds a geofence through a connect, add, disconnect cycle: addGeofences stores the fence in a new
 * one-element list and connects a new LocationClient, onConnected submits that list with a
 * broadcast PendingIntent, onAddGeofencesResult logs the outcome and disconnects, and
 * onDisconnected drops the client. mCurrentGeofences and mLocationClient are shared by these
 * callbacks, so a second addGeofences call made before the first finishes replaces both.
 */
package com.qualeza.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;
import com.qualeza.GeofenceTransitionReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers geofences with the location client. Transitions are broadcast to
 * GeofenceTransitionReceiver.
 */
public class GeofenceRequester implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnAddGeofencesResultListener {

	private final Context mContext;
	private LocationClient mLocationClient;
	private List<Geofence> mCurrentGeofences;

	/**
	 * Keeps the application context: the request completes after the caller may be gone.
	 */
	public GeofenceRequester(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Connects the location client; the fence is added once it is connected.
	 */
	public void addGeofences(Geofence geofence) {
		// A fresh list per call, so only the fence passed in is submitted.
		mCurrentGeofences = new ArrayList<Geofence>();
		mCurrentGeofences.add(geofence);
		mLocationClient = new LocationClient(mContext, this, this);
		mLocationClient.connect();
	}

	private PendingIntent getTransitionPendingIntent() {
		Intent intent = new Intent(mContext, GeofenceTransitionReceiver.class);
		// Request code 0 and an Intent that names only the receiver give the same PendingIntent on
		// each call; FLAG_UPDATE_CURRENT reuses the existing one.
		return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mLocationClient.addGeofences(mCurrentGeofences, getTransitionPendingIntent(), this);
	}

	@Override
	public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
		if (statusCode == LocationStatusCodes.SUCCESS) {
			Log.d("Geofences added: " + Arrays.toString(geofenceRequestIds));
		} else {
			Log.e("Adding geofences failed, status " + statusCode);
		}
		// Disconnects on success and failure alike; the client serves only this one request.
		mLocationClient.disconnect();
	}

	@Override
	public void onDisconnected() {
		mLocationClient = null;
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// The client stays set and nothing here retries the fence.
		Log.e("Location client connection failed, geofence not added");
	}
}
