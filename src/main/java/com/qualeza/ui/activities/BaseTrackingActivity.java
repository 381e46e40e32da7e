/*
 * Starts activity-recognition updates when a subclass activity is created, unless a forced
 * tracking restriction is on or recent log records show tracking is already running.
 */
package com.qualeza.ui.activities;

import android.os.Bundle;

import com.qualeza.android.client.R;
import com.qualeza.entities.ActivityLogEntity;
import com.qualeza.util.ActivityReconigtionHelper;
import com.qualeza.util.Log;
import com.qualeza.util.Preferences;

import java.util.List;

public class BaseTrackingActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cutoff is ten minutes back: 10 * 60 * 1000 = 600000 ms.
		long fromWhen = (System.currentTimeMillis() - 10 * 60 * 1000);
		List<ActivityLogEntity> lastActivities = ActivityLogEntity
				.getLastNRecordsInPeriod(15, fromWhen);
		if (Preferences.isForceTrackingRestrictionOn(this)
				|| Preferences.isForceTrackingRestrictionOnDueToGeoFencing(this)) {
			ActivityLogEntity.saveLoggingInfo("Tracking already working",
					"in base tracking activity");
			return;
		}
		// Updates restart when tracking is off, when no records come back, or when fewer than five
		// were logged since the cutoff; for example, four records in the last ten minutes triggers
		// a restart.
		if (!Preferences.isTracking(this)
				|| (lastActivities != null && lastActivities.size() < 5)
				|| (lastActivities == null)) {
			Log.d("starting the tracking from BaseTrackingActivity");
			ActivityReconigtionHelper.getActivityReconigtionHelper(this)
					.onStartUpdates(getString(R.string.from_base_tracking_activity));
		} else {
			ActivityLogEntity.saveLoggingInfo("Tracking already working",
					"in base tracking activity");
		}
	}
}
