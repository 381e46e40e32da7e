package com.qualeza.entities;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Diagnostics of the parking filter, one row per reading: inserted with the raw reading, then
 * updated with the prediction. The first save() inserts the row; later calls update it.
 */
public class TrackingAlgoVariableCacheEntity {

	private Long id;
	private long logId;
	private String probDriving;
	private String timestamp;
	private String probPredicted;
	private String timeDiff;

	public void save() {
		ContentValues values = new ContentValues();
		values.put("log_id", logId);
		values.put("prob_driving", probDriving);
		values.put("timestamp", timestamp);
		values.put("prob_predicted", probPredicted);
		values.put("time_diff", timeDiff);

		SQLiteDatabase db = QualezaDatabase.getDatabase();
		if (id == null) {
			id = db.insert(QualezaDatabase.TABLE_TRACKING_ALGO_VARIABLE_CACHE, null, values);
		} else {
			db.update(QualezaDatabase.TABLE_TRACKING_ALGO_VARIABLE_CACHE, values, "id = ?", new String[] { String.valueOf(id) });
		}
	}

	/**
	 * Id of the activity_log row this reading came from.
	 */
	public void setLogId(long logId) {
		this.logId = logId;
	}

	public void setProbDriving(String probDriving) {
		this.probDriving = probDriving;
	}

	/**
	 * Epoch milliseconds as text.
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setProbPredicted(String probPredicted) {
		this.probPredicted = probPredicted;
	}

	public void setTimeDiff(String timeDiff) {
		this.timeDiff = timeDiff;
	}
}
