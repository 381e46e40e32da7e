package com.qualeza.entities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's own SQLite database, holding the activity log, its diagnostic log lines and the
 * parking-filter cache. The entities are built without a Context, so the application calls
 * {@link #init(Context)} once at process start and they use the instance kept here.
 */
public class QualezaDatabase extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "qualeza.db";
	private static final int DATABASE_VERSION = 1;

	static final String TABLE_ACTIVITY_LOG = "activity_log";
	static final String TABLE_LOGGING_INFO = "logging_info";
	static final String TABLE_TRACKING_ALGO_VARIABLE_CACHE = "tracking_algo_variable_cache";

	private static QualezaDatabase sInstance;

	private QualezaDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Called from the Application's onCreate.
	 */
	public static void init(Context context) {
		sInstance = new QualezaDatabase(context.getApplicationContext());
	}

	static SQLiteDatabase getDatabase() {
		return sInstance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_ACTIVITY_LOG + " ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "activity_name TEXT, "
				+ "activity_type INTEGER, "
				+ "confidence INTEGER, "
				+ "timestamp INTEGER, "
				+ "mw_status TEXT, "
				+ "vehicle TEXT, "
				+ "bicycle TEXT, "
				+ "foot TEXT, "
				+ "walking TEXT, "
				+ "still TEXT, "
				+ "titlting TEXT, "
				+ "unknown TEXT, "
				+ "running TEXT, "
				+ "speed TEXT, "
				+ "location TEXT, "
				+ "ab_filter_status TEXT, "
				+ "should_show_alert_based_on_parking INTEGER)");
		db.execSQL("CREATE INDEX activity_log_timestamp ON " + TABLE_ACTIVITY_LOG + " (timestamp)");
		db.execSQL("CREATE TABLE " + TABLE_LOGGING_INFO + " ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "message TEXT, "
				+ "tag TEXT, "
				+ "timestamp INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_TRACKING_ALGO_VARIABLE_CACHE + " ("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "log_id INTEGER, "
				+ "prob_driving TEXT, "
				+ "timestamp TEXT, "
				+ "prob_predicted TEXT, "
				+ "time_diff TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}
}
