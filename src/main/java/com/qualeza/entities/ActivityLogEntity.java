/*
 * Maps one activity_log row to fields and back. save() writes every field into a ContentValues and
 * chooses insert or update depending on whether the entity has an id yet. The two finders run raw
 * queries through one shared row mapper, which builds an entity column by column. saveLoggingInfo
 * writes to logging_info and touches no entity. Every call goes through
 * QualezaDatabase.getDatabase(), so QualezaDatabase.init must have run first.
 */
package com.qualeza.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * One accepted activity-recognition event, kept in the activity_log table. The first save()
 * inserts the row and gives it its id; later calls update that row.
 */
public class ActivityLogEntity {

	/**
	 * Null until the row exists: set by the first save() from the rowid that insert returns, or by
	 * query() when the row is read back.
	 */
	private Long id;
	private String activityName;
	private int activityType;
	private int confidence;
	private long timestamp;
	private String mWStatus;
	private String vehicle;
	private String bicycle;
	private String foot;
	private String walking;
	private String still;
	private String titlting;
	private String unknown;
	private String running;
	private String speed;
	private String location;
	private String abFilterStatus;
	/**
	 * Stored as INTEGER 1 or 0; query() reads only 1 back as true.
	 */
	private boolean shouldShowAlertBasedOnParking;

	/**
	 * Every field is written on each call, so an update rewrites the whole row with the current
	 * values, including null for strings that were never set.
	 */
	public void save() {
		ContentValues values = new ContentValues();
		values.put("activity_name", activityName);
		values.put("activity_type", activityType);
		values.put("confidence", confidence);
		values.put("timestamp", timestamp);
		values.put("mw_status", mWStatus);
		values.put("vehicle", vehicle);
		values.put("bicycle", bicycle);
		values.put("foot", foot);
		values.put("walking", walking);
		values.put("still", still);
		values.put("titlting", titlting);
		values.put("unknown", unknown);
		values.put("running", running);
		values.put("speed", speed);
		values.put("location", location);
		values.put("ab_filter_status", abFilterStatus);
		values.put("should_show_alert_based_on_parking", shouldShowAlertBasedOnParking ? 1 : 0);

		SQLiteDatabase db = QualezaDatabase.getDatabase();
		// The id alone decides between insert and update, so an entity read by query() updates its
		// existing row rather than adding a copy.
		if (id == null) {
			id = db.insert(QualezaDatabase.TABLE_ACTIVITY_LOG, null, values);
		} else {
			db.update(QualezaDatabase.TABLE_ACTIVITY_LOG, values, "id = ?", new String[] { String.valueOf(id) });
		}
	}

	/**
	 * The newest n rows, newest first.
	 */
	public static List<ActivityLogEntity> getLastNRecords(int n) {
		// Ties on timestamp are broken by id, so rows saved in the same millisecond come back
		// newest insert first. Example: n = 5 returns five rows, or fewer if the table holds
		// fewer, and n = 0 returns an empty list.
		return query("SELECT * FROM " + QualezaDatabase.TABLE_ACTIVITY_LOG
				+ " ORDER BY timestamp DESC, id DESC LIMIT ?", new String[] { String.valueOf(n) });
	}

	/**
	 * At most n rows with a timestamp at or after fromMillis, newest first.
	 */
	public static List<ActivityLogEntity> getLastNRecordsInPeriod(int n, long fromMillis) {
		// The bound is inclusive. Example: fromMillis = now - 60000 and n = 10 returns up to ten
		// rows stamped within the last minute, newest first.
		return query("SELECT * FROM " + QualezaDatabase.TABLE_ACTIVITY_LOG
				+ " WHERE timestamp >= ? ORDER BY timestamp DESC, id DESC LIMIT ?",
				new String[] { String.valueOf(fromMillis), String.valueOf(n) });
	}

	/**
	 * Stores a diagnostic log line. These lines go to their own table, apart from the activity
	 * rows.
	 */
	public static void saveLoggingInfo(String message, String tag) {
		// The timestamp is taken at call time, not from any entity.
		ContentValues values = new ContentValues();
		values.put("message", message);
		values.put("tag", tag);
		values.put("timestamp", System.currentTimeMillis());
		QualezaDatabase.getDatabase().insert(QualezaDatabase.TABLE_LOGGING_INFO, null, values);
	}

	/**
	 * Each column is looked up by name with getColumnIndexOrThrow, so a missing column throws
	 * IllegalArgumentException instead of reading the wrong one. An empty result gives an empty
	 * list, never null.
	 */
	private static List<ActivityLogEntity> query(String sql, String[] args) {
		List<ActivityLogEntity> list = new ArrayList<ActivityLogEntity>();
		Cursor cursor = QualezaDatabase.getDatabase().rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				ActivityLogEntity entity = new ActivityLogEntity();
				entity.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
				entity.activityName = cursor.getString(cursor.getColumnIndexOrThrow("activity_name"));
				entity.activityType = cursor.getInt(cursor.getColumnIndexOrThrow("activity_type"));
				entity.confidence = cursor.getInt(cursor.getColumnIndexOrThrow("confidence"));
				entity.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
				entity.mWStatus = cursor.getString(cursor.getColumnIndexOrThrow("mw_status"));
				entity.vehicle = cursor.getString(cursor.getColumnIndexOrThrow("vehicle"));
				entity.bicycle = cursor.getString(cursor.getColumnIndexOrThrow("bicycle"));
				entity.foot = cursor.getString(cursor.getColumnIndexOrThrow("foot"));
				entity.walking = cursor.getString(cursor.getColumnIndexOrThrow("walking"));
				entity.still = cursor.getString(cursor.getColumnIndexOrThrow("still"));
				entity.titlting = cursor.getString(cursor.getColumnIndexOrThrow("titlting"));
				entity.unknown = cursor.getString(cursor.getColumnIndexOrThrow("unknown"));
				entity.running = cursor.getString(cursor.getColumnIndexOrThrow("running"));
				entity.speed = cursor.getString(cursor.getColumnIndexOrThrow("speed"));
				entity.location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
				entity.abFilterStatus = cursor.getString(cursor.getColumnIndexOrThrow("ab_filter_status"));
				// Any stored value other than 1 reads as false.
				entity.shouldShowAlertBasedOnParking = cursor.getInt(cursor.getColumnIndexOrThrow("should_show_alert_based_on_parking")) == 1;
				list.add(entity);
			}
		} finally {
			// In finally so the cursor is closed even if mapping a row throws.
			cursor.close();
		}
		return list;
	}

	/**
	 * Null for an entity that has been neither saved nor read from a query.
	 */
	public Long getId() {
		return id;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public int getActivityType() {
		return activityType;
	}

	public void setActivityType(int activityType) {
		this.activityType = activityType;
	}

	public int getConfidence() {
		return confidence;
	}

	public void setConfidence(int confidence) {
		this.confidence = confidence;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getMWStatus() {
		return mWStatus;
	}

	public void setMWStatus(String mWStatus) {
		this.mWStatus = mWStatus;
	}

	public String getVehicle() {
		return vehicle;
	}

	public void setVehicle(String vehicle) {
		this.vehicle = vehicle;
	}

	public String getBicycle() {
		return bicycle;
	}

	public void setBicycle(String bicycle) {
		this.bicycle = bicycle;
	}

	public String getFoot() {
		return foot;
	}

	public void setFoot(String foot) {
		this.foot = foot;
	}

	public String getWalking() {
		return walking;
	}

	public void setWalking(String walking) {
		this.walking = walking;
	}

	public String getStill() {
		return still;
	}

	public void setStill(String still) {
		this.still = still;
	}

	public String getTitlting() {
		return titlting;
	}

	public void setTitlting(String titlting) {
		this.titlting = titlting;
	}

	public String getUnknown() {
		return unknown;
	}

	public void setUnknown(String unknown) {
		this.unknown = unknown;
	}

	public String getRunning() {
		return running;
	}

	public void setRunning(String running) {
		this.running = running;
	}

	public String getSpeed() {
		return speed;
	}

	public void setSpeed(String speed) {
		this.speed = speed;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setAbFilterStatus(String abFilterStatus) {
		this.abFilterStatus = abFilterStatus;
	}

	public void setShouldShowAlertBasedOnParking(boolean shouldShowAlertBasedOnParking) {
		this.shouldShowAlertBasedOnParking = shouldShowAlertBasedOnParking;
	}
}
