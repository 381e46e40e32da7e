/*
 * Static helpers for the app, grouped by concern: date arithmetic, location distance and map zoom,
 * connectivity checks, AlarmManager scheduling of broadcasts to QualezaAlarm, notifications whose
 * taps and buttons go to ActionButtonNotificationDismissReceiver, geofences, analytics through
 * Google Analytics and Localytics, and Volley POST or GET calls whose results are mostly ignored.
 * Process-wide state lives in static fields: the Analytics Tracker, the NonDrivingAlert, a
 * category string, a weekly-transactions flag and a set of answered question identifiers. Only
 * getTracker is synchronized, so the other fields should be used from one thread. The extras that
 * showNotification puts on its content intent are the ones submitDealRelatedFeedbacks later reads
 * back.
 */
package com.qualeza.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.TransactionTooLargeException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.localytics.android.Localytics;
import com.qualeza.QualezaAlarm;
import com.qualeza.QualezaApp;
import com.qualeza.android.client.ActionButtonNotificationDismissReceiver;
import com.qualeza.android.client.R;
import com.qualeza.entities.ActivityLogEntity;
import com.qualeza.model.Alarm;
import com.qualeza.model.AlertData;
import com.qualeza.model.Feedback;
import com.qualeza.model.SeedData;
import com.qualeza.model.UserResponseModel;
import com.qualeza.network.GsonRequest;
import com.qualeza.ui.activities.DealsOnMapActivity;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AppUtils implements AppConstants {

	/**
	 * The private constructor stops instances being made; every member is static.
	 */
	private AppUtils() {
	}

	/**
	 * Holds the single Tracker that getTracker creates on first use and every analytics method
	 * then reuses.
	 */
	public static Tracker tracker;

	/**
	 * Moves the date to the Monday of its week, because Joda weeks run Monday to Sunday; a
	 * Wednesday goes back two days.
	 */
	public static Date getDateWithWeekResetToMonday(Date date) {
		return getDateWithWeekResetToDay(date, DateTimeConstants.MONDAY);
	}

	/**
	 * Moves the date to the Sunday that ends its Joda week, so a Wednesday goes forward four days
	 * rather than back three.
	 */
	public static Date getDateWithWeekResetToSunday(Date date) {
		return getDateWithWeekResetToDay(date, DateTimeConstants.SUNDAY);
	}

	/**
	 * Converts the date to a LocalDate in the default zone, sets the weekday and returns midnight
	 * at the start of that day, dropping the time of day.
	 */
	public static Date getDateWithWeekResetToDay(Date date, int whichDay) {
		LocalDate inputLocalDate = new LocalDate(date);
		LocalDate updateLocalDate;
		switch (whichDay) {
			case DateTimeConstants.MONDAY:
				updateLocalDate = inputLocalDate
						.withDayOfWeek(DateTimeConstants.MONDAY);
				break;
			case DateTimeConstants.TUESDAY:
				updateLocalDate = inputLocalDate
						.withDayOfWeek(DateTimeConstants.TUESDAY);
				break;
			case DateTimeConstants.WEDNESDAY:
				updateLocalDate = inputLocalDate
						.withDayOfWeek(DateTimeConstants.WEDNESDAY);
				break;
			case DateTimeConstants.THURSDAY:
				updateLocalDate = inputLocalDate
						.withDayOfWeek(DateTimeConstants.THURSDAY);
				break;
			case DateTimeConstants.FRIDAY:
				updateLocalDate = inputLocalDate
						.withDayOfWeek(DateTimeConstants.FRIDAY);
				break;
			case DateTimeConstants.SATURDAY:
				updateLocalDate = inputLocalDate
						.withDayOfWeek(DateTimeConstants.SATURDAY);
				break;
			case DateTimeConstants.SUNDAY:
				updateLocalDate = inputLocalDate
						.withDayOfWeek(DateTimeConstants.SUNDAY);
				break;
			// Any value outside the seven Joda weekday constants, such as 0 or 8, falls back to
			// Monday instead of throwing.
			default:
				updateLocalDate = inputLocalDate
						.withDayOfWeek(DateTimeConstants.MONDAY);
				break;
		}
		return updateLocalDate.toDate();
	}

	/**
	 * Returns the last millisecond of the date's month in the default time zone; getActualMaximum
	 * accounts for month length, so a February in a leap year gives day 29 at 23:59:59.999.
	 */
	public static Date getDateWithMonthResetToLast(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}

	/**
	 * Returns midnight on the first day of the date's month in the default zone, the matching
	 * lower bound for getDateWithMonthResetToLast.
	 */
	public static Date getDateWithMonthResetToStart(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	public static int getMaxDaysInAMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Adding to DAY_OF_YEAR lets Calendar roll over month and year boundaries, and a negative
	 * count moves the date backwards.
	 */
	public static Date addDaysToDate(Date date, int numberOfDays) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.DAY_OF_YEAR, numberOfDays);
		return calendar.getTime();
	}

	/**
	 * Divides the metres from Location.distanceTo by 1609; any exception, such as a null location,
	 * leaves the result at -1.
	 */
	public static float getDistanceToPlace(Location userLocation, Location placeLocation) {
		float dist = -1;
		try {
			dist = userLocation.distanceTo(placeLocation) / 1609;
		} catch (Exception e) {
		}
		return dist;
	}

	/**
	 * Builds a Location from the place's string coordinates; an unparsable or null latitude or
	 * longitude makes parseDouble throw, and the method then returns -1.
	 */
	public static float getDistanceToPlace(AlertData.Data.PlaceInfo placeInfo, Location userLocation) {
		float dist = -1;
		try {
			Location placeLocation = new Location("point B");
			placeLocation.setLatitude(Double.parseDouble(placeInfo.getLatitude()));
			placeLocation.setLongitude(Double.parseDouble(placeInfo.getLongitude()));
			float distIn_M = placeLocation.distanceTo(userLocation);
			// Forces the metre distance to be non-negative before scaling, so a valid result is
			// never negative and -1 stays a distinct failure value.
			if (distIn_M < 0) distIn_M *= -1;
			dist = distIn_M / 1609;
		} catch (Exception e) {
		}

		return dist;
	}

	/**
	 * True for a null array or one of length 0.
	 */
	public static boolean isEmpty(Object[] objects) {
		return (objects == null || (objects != null && objects.length == 0));
	}

	public static boolean isNotEmpty(Object[] objects) {
		return (objects != null && objects.length > 0);
	}

	public static boolean isNotEmpty(List list) {
		return (list != null && list.size() > 0);
	}

	/**
	 * Returns true only when an active network exists and reports itself both available and
	 * connected; with no active network, for example in airplane mode, it returns false.
	 */
	public static boolean checkInternetConnection(Context mContext) {
		final ConnectivityManager conMgr = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null && (activeNetwork == null || activeNetwork.isAvailable()) && activeNetwork.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the "reason" field from a JSON error body; a body that is not JSON or has no "reason"
	 * key yields the fixed fallback message.
	 */
	public static String getErrorMessageFromResponse(String response) {
		String message;
		try {
			JSONObject object = new JSONObject(response);
			message = object.getString("reason");
		} catch (JSONException e) {
			Log.e("error in parsing Error message from service", e);
			message = "Some error occured while processing your request. Please try again.";
		}
		return message;
	}

	/**
	 * Util method to UrlEncoding of a passed String
	 */
	public static String encode(String param) throws UnsupportedEncodingException {
		// A null or empty input returns an empty string and never reaches URLEncoder; any other
		// input is percent-encoded as UTF-8.
		String encodedParam = "";
		if (!TextUtils.isEmpty(param))
			encodedParam = URLEncoder.encode(param, "UTF-8");
		return encodedParam;
	}

	/**
	 * Returns false whatever context is passed.
	 */
	public static boolean isDebugBuild(Context ctx) {
		return false;
	}

	/**
	 * Two fixed schedules: one for Saturday and Sunday, one for the other days. The static block
	 * below fills each with two Alarm entries.
	 */
	private static ArrayList<Alarm> weekDayAlarms = new ArrayList<Alarm>();
	private static ArrayList<Alarm> weekEndAlarms = new ArrayList<Alarm>();

	static {
		weekDayAlarms.add(new Alarm(7, true));
		weekDayAlarms.add(new Alarm(22, false));
		weekEndAlarms.add(new Alarm(7, true));
		weekEndAlarms.add(new Alarm(23, false));
	}

	/**
	 * Chooses the list by today's day of week and schedules each entry for today; times already
	 * past today are skipped later in setAlarmForUpdate.
	 */
	public static void setupTrackingRestrictionAlarms(Context context) {
		Calendar calendar = Calendar.getInstance();
		int dayOfTheWeek = calendar.get(Calendar.DAY_OF_WEEK);
		if (dayOfTheWeek == Calendar.SATURDAY || dayOfTheWeek == Calendar.SUNDAY) {
			for (Alarm alarm : weekEndAlarms) {
				long timeinMs = getTimeinMsFromAlarm(alarm);
				setAlarmForUpdate(context, timeinMs, alarm);
			}
		} else {
			for (Alarm alarm : weekDayAlarms) {
				long timeinMs = getTimeinMsFromAlarm(alarm);
				setAlarmForUpdate(context, timeinMs, alarm);
			}
		}
	}

	/**
	 * Sets only the hour and minute on the current time, so seconds and milliseconds keep their
	 * present values and the result is always a time today.
	 */
	private static long getTimeinMsFromAlarm(Alarm alarm) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
		calendar.set(Calendar.MINUTE, alarm.getMinute());
		return calendar.getTimeInMillis();
	}

	/**
	 * The URI "unique:hour-minute" makes each alarm's Intent differ under filterEquals even though
	 * all of them use request code 0. Each time therefore gets its own PendingIntent, and
	 * FLAG_UPDATE_CURRENT refreshes the extras when the same time is scheduled again.
	 */
	public static void setAlarmForUpdate(Context context, long startTime, Alarm alarmDetails) {
		if (startTime > System.currentTimeMillis()) {
			Intent intentToFire = new Intent(context, QualezaAlarm.class);
			intentToFire.setData(Uri.parse("unique:" + alarmDetails.getHour() + "-"
					+ alarmDetails.getMinute()));
			intentToFire.putExtra("ALARM_DETAILS", alarmDetails);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentToFire,
					PendingIntent.FLAG_UPDATE_CURRENT);
			setAlarm(context, startTime, pendingIntent);
		}
	}

	/**
	 * Cancelling first and then setting with RTC_WAKEUP leaves one pending alarm per
	 * PendingIntent, and a start time at or before now schedules nothing.
	 */
	public static void setAlarm(Context context, long startTime, PendingIntent pendingIntent) {
		if (startTime > System.currentTimeMillis()) {
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			alarmManager.set(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
		}
	}

	/**
	 * Fires at hour 6 today with the current minute and second kept. Because the Intent has no
	 * data and uses request code 0, repeated calls resolve to the same PendingIntent, and
	 * AlarmManager replaces the earlier repeating alarm rather than adding another.
	 */
	public static void setDailyAlarm(Context context) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, 6);
		Intent intent = new Intent(context, QualezaAlarm.class);
		intent.putExtra("IS_DAILY_ALARM", true);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
	}

	private static final int SMALL_ICON = R.drawable.notification_icon;

	/**
	 * Empty title or message falls back to string resources. The fixed id 1 means each new error
	 * notification replaces the previous one rather than stacking.
	 */
	public static void showErrorNotification(Context context, String errorTitle, String errorMessage) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		if (TextUtils.isEmpty(errorTitle))
			mBuilder.setContentTitle(context.getString(R.string.user_notification_title));
		else
			mBuilder.setContentTitle(errorTitle);
		if (TextUtils.isEmpty(errorMessage))
			mBuilder.setContentText(context.getString(R.string.user_notification_msg));
		else
			mBuilder.setContentText(errorMessage);
		mBuilder.setSmallIcon(SMALL_ICON);
		mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		// Vibration pattern: no delay, vibrate for 1000 ms, then pause for 50 ms.
		mBuilder.setVibrate(new long[]{0, 1000, 50});
		mBuilder.setAutoCancel(true);
		mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
				R.drawable.failure_icon_medium));
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int mNotificationId = 1;
		Notification notification = mBuilder.build();
		mNotificationManager.notify(mNotificationId, notification);
	}

	/**
	 * Runs in an AsyncTask because Picasso's get() downloads the image synchronously and must not
	 * run on the main thread. Posting with alertId replaces any notification already shown under
	 * that id.
	 */
	public static void showNotification(final Context context, final String title, final String subTitle, final String overlayDescription, final String imageUrl, final PendingIntent intent, final int alertId) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
				mBuilder.setContentTitle(title);
				mBuilder.setContentText(subTitle);
				mBuilder.setSmallIcon(SMALL_ICON);
				mBuilder.setAutoCancel(true);
				if (intent != null) {
					mBuilder.setContentIntent(intent);
				}

				// Only URLs starting with "http", which includes https, are fetched. If the
				// download fails the big-picture style is still applied, but with a null bitmap.
				if (!TextUtils.isEmpty(imageUrl) && imageUrl.startsWith("http")) {
					Bitmap image = null;
					try {
						image = Picasso.with(context).load(imageUrl).get();
					} catch (Exception e) {
						e.printStackTrace();
					}
					NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
					style.bigPicture(image);
					style.setBigContentTitle(title);
					style.setSummaryText(subTitle);
					mBuilder.setStyle(style);
				}
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(alertId, mBuilder.build());
				return null;
			}
		}.execute();
	}

	/**
	 * Delegates with alertId 0, so every notification posted through this overload shares id 0 and
	 * replaces the last one.
	 */
	public static void showNotification(Context context, String title, String subTitle, CharSequence overlayDescription, String imageUrl, String dealUrl, AlertData alertData, final String source) {
		showNotification(context, title, subTitle, overlayDescription, imageUrl, dealUrl, alertData, source, 0);
	}

	/**
	 * Builds a custom expanded layout with two buttons. The body tap and the second button open
	 * the screen named in CLASS_NAME through the receiver, and the first button carries
	 * ACTION_VIEW with the deal URL. alertData must be non-null because it is dereferenced without
	 * a check.
	 */
	public static void showNotification(final Context context, final String title, final String subTitle, final CharSequence overlayDescription, final String imageUrl, final String dealUrl, final AlertData alertData, final String source, final int alertId) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				Intent storeDismissIntent = new Intent(context, ActionButtonNotificationDismissReceiver.class);
				storeDismissIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				storeDismissIntent.putExtra("ALERT_DATA", alertData);
				// The default target is DealsOnMapActivity. The alert's screen name replaces it
				// only when Class.forName can load that class; otherwise forName throws and the
				// default stays.
				String className = DealsOnMapActivity.class.getCanonicalName();
				if (alertData.getData() != null && !TextUtils.isEmpty(alertData.getData().getScreen())) {
					try {
						Class clazz = Class.forName(alertData.getData().getScreen());
						if (clazz != null)
							className = alertData.getData().getScreen();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
					storeDismissIntent.putExtra("CLASS_NAME", className);
				} else {
					storeDismissIntent.putExtra("CLASS_NAME", className);
				}
				storeDismissIntent.putExtra("ALERT_DATA_SOURCE", source);
				storeDismissIntent.putExtra("ALERT_ID", alertId);
				// The alert id is the request code, so each alert's notification keeps its own
				// PendingIntent. FLAG_UPDATE_CURRENT overwrites the extras only of an earlier alert
				// with the same id, whose notification this one replaces.
				PendingIntent pendingSwitchIntent = PendingIntent.getBroadcast(context, alertId, storeDismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				// image action button
				Intent dealActionIntent = new Intent(context, ActionButtonNotificationDismissReceiver.class);
				// This intent sets data to the deal URL and the store intent does not, so the two
				// differ under filterEquals despite sharing alertId as request code, and each
				// button keeps its own PendingIntent.
				dealActionIntent.putExtra("ACTION_NAME", Intent.ACTION_VIEW);
				dealActionIntent.setData(Uri.parse(dealUrl));
				dealActionIntent.putExtra("ALERT_ID", alertId);
				PendingIntent dealPendingIntent = PendingIntent.getBroadcast(context, alertId, dealActionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				Bitmap dealImage = null;
				try {
					// A failed download or null URL leaves dealImage null, and the big image view
					// is then given a null bitmap.
					dealImage = Picasso.with(context).load(imageUrl).get();
				} catch (Exception e) {
					e.printStackTrace();
				}

				RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.expanded_notification);
				expandedView.setTextViewText(R.id.text1, title);
				expandedView.setTextViewText(R.id.text2, subTitle);
				expandedView.setImageViewResource(R.id.icon, context.getApplicationInfo().icon);
				expandedView.setTextViewText(R.id.overlay_text, overlayDescription);
				expandedView.setImageViewBitmap(R.id.image_big, dealImage);
				expandedView.setOnClickPendingIntent(R.id.btn_action1, dealPendingIntent);
				expandedView.setOnClickPendingIntent(R.id.btn_action2, pendingSwitchIntent);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
						.setSmallIcon(SMALL_ICON)
						.setAutoCancel(true)
						.setContentIntent(pendingSwitchIntent)
						.setContentTitle(title)
						.setContentText(subTitle);

				// Visibility and category are only set on Lollipop and later, where those
				// notification fields exist.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
					mBuilder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION);
				}
				Notification notification = mBuilder.build();
				// bigContentView exists from Jelly Bean onwards; on older versions only the title
				// and text are shown.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					notification.bigContentView = expandedView;
				}
				// Defaults are OR-ed into the built Notification, adding system lights, sound and
				// vibration to anything the builder set.
				notification.defaults |= Notification.DEFAULT_LIGHTS;
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_VIBRATE;
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(alertId, notification);
				return null;
			}
		}.execute();
	}

	/**
	 * Registers one circular geofence that reports both entering and leaving, keyed by the given
	 * request id. The expiration is a duration in milliseconds, as Geofence.Builder expects. A
	 * failure to reach Location Services is swallowed, so the caller gets no sign that the fence
	 * was not added.
	 */
	public static void setupGeofencing(Context context, double latitude, double longitude, String key, long expiration, float radius) {
		int transitionType = Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT;
		Geofence.Builder builder = new Geofence.Builder();
		builder.setRequestId(key);
		builder.setTransitionTypes(transitionType);
		builder.setCircularRegion(latitude, longitude, radius);
		builder.setExpirationDuration(expiration);
		Geofence fence = builder.build();
		GeofenceRequester requester = new GeofenceRequester(context);
		try {
			requester.addGeofences(fence);
		} catch (UnsupportedOperationException e) {
			// Interaction with the Location Services client failed.
		}
	}

	public static HashMap<String, Geofence> idToFenceMap = new HashMap<String, Geofence>();

	/**
	 * Synchronized so that concurrent first calls create only one Tracker. The application context
	 * avoids holding an Activity, the Analytics log level is set to ERROR only, and advertising-id
	 * collection is turned off.
	 */
	public static synchronized Tracker getTracker(Context context) throws TransactionTooLargeException {
		if (tracker == null) {
			// Obtain the shared Tracker instance.
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context.getApplicationContext());
			analytics.getLogger().setLogLevel(Logger.LogLevel.ERROR);
			tracker = analytics.newTracker(R.xml.global_tracker);
			tracker.enableAdvertisingIdCollection(false);
		}
		return tracker;
	}

	/**
	 * Resolves the string resource to a screen name and forwards it to the Context overload.
	 */
	public static void sendScreenViewAnalytics(Activity activity, int classNameId) {
		sendScreenViewAnalytics(activity, activity.getString(classNameId));
	}

	public static void sendScreenViewAnalytics(final Context context, final String className) {
	}

	/**
	 * Opens a Localytics session, tags the screen and uploads, then sends a Google Analytics
	 * screen view. setScreenName is stored on the shared tracker, so later hits from any caller
	 * carry this screen name until it is changed.
	 */
	public static void sendLocalyticsScreenViewAnalytics(final Context context, final String className) {
		Log.i("sendScreenViewAnalytics: " + className);
		Localytics.openSession();
		Localytics.tagScreen(className);
		Localytics.upload();
		try {
			Tracker tracker = getTracker(context);
			if (tracker != null) {
				tracker.setScreenName(className);
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		} catch (TransactionTooLargeException e) {
			Log.e("sendScreenViewAnalytics", e);
		}
	}

	/**
	 * Sends a non-fatal exception hit. StandardExceptionParser builds the description from the
	 * exception and the current thread's name, with no extra package list.
	 */
	public static void sendExceptionAnalytics(final Context context, final String exceptionMethodName, final Exception exception) {
		try {
			Tracker tracker = getTracker(context);
			if (tracker != null) {
				tracker.send(
						new HitBuilders.ExceptionBuilder()
								.setDescription(new StandardExceptionParser(context, null)
										.getDescription(Thread.currentThread().getName(), exception))
								.setFatal(false)
								.build());
			}
		} catch (TransactionTooLargeException e) {
			Log.e("sendExceptionAnalytics", e);
		}
	}

	/**
	 * Tags the event and asks Localytics to upload at once instead of waiting for its batch.
	 */
	public static void sendLocalyticsEvent(String event) {
		Localytics.tagEvent(event);
		Localytics.upload();
	}

	public static void sendEventAnalytics(Activity activity, int actionId) {
		sendEventAnalytics(activity, activity.getString(actionId));
	}

	/**
	 * Uses the fixed category "Event"; every event sent this way has value 1.
	 */
	public static void sendEventAnalytics(final Context context, final String action) {
		sendEventAnalyticsWithSpecificCategory(context, "Event", action);
	}

	public static void sendEventAnalyticsWithSpecificCategory(final Context context, final String category, final String action) {
		Log.i("sendEventAnalytics: " + category + " :: " + action);
		try {
			Tracker tracker = getTracker(context);
			if (tracker != null) {
				tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setValue(1).build());
			}
		} catch (TransactionTooLargeException e) {
			Log.e("sendEventAnalyticsWithSpecificCategory", e);
		}
	}

	/**
	 * Same as the category variant but adds a label. The log line leaves the label out.
	 */
	public static void sendEventAnalyticsWithSpecificCategoryAndLabel(final Context context, final String category, final String action, final String label) {
		Log.i("sendEventAnalytics: " + category + " :: " + action);

		try {
			Tracker tracker = getTracker(context);
			if (tracker != null) {
				tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(1).build());
			}
		} catch (TransactionTooLargeException e) {
			Log.e("sendEventAnalyticsWithSpecificCategoryAndLabel", e);
		}
	}

	/**
	 * Maps the default zone's long standard-time display name, which is rendered in the device's
	 * default locale, to a short US code. Any zone or locale that does not produce one of these
	 * six English names, for example a European zone, gives "PT".
	 */
	public static String getUserTimezone() {
		String timezone = "PT";

		TimeZone tz = TimeZone.getDefault();
		String tzID = tz.getID();
		String longTZName = TimeZone.getTimeZone(tzID).getDisplayName();

		switch (longTZName) {
			case "Eastern Standard Time":
				longTZName = "ET";
				break;
			case "Pacific Standard Time":
				longTZName = "PT";
				break;
			case "Mountain Standard Time":
				longTZName = "MT";
				break;
			case "Hawaii-Aleutian Standard Time":
				longTZName = "HT";
				break;
			case "Central Standard Time":
				longTZName = "CT";
				break;
			case "Alaska Standard Time":
				longTZName = "AT";
				break;
			default:
				longTZName = "PT";
				break;
		}

		timezone = longTZName;

		return timezone;
	}

	/**
	 * Process-wide alert instance; getNonDrivingAlert creates it and resetNonDrivingAlert clears
	 * it.
	 */
	private static NonDrivingAlert nonDrivingAlert;

	/**
	 * Lazily creates the shared alert with default values and restores its saved state.
	 */
	public static NonDrivingAlert getNonDrivingAlert(Context context) {
		// Created on first use, or again after a reset, with fixed constructor values; then any
		// saved state string from Preferences is applied. An exception while restoring is logged
		// and the alert is kept with its initial values.
		if (nonDrivingAlert == null) {
			Log.d("re-initing nonDrivingAlert");
			nonDrivingAlert = new NonDrivingAlert(
					0.05F,
					0.1F,
					0.5F,
					0.5F,
					240.0F,
					3,
					60,
					false);

			ActivityLogEntity.saveLoggingInfo("re-initing NonDrivingAlert", "NonDrivingAlert");

			try {
				if (!TextUtils.isEmpty(Preferences.getNonDrivingState(context))) {
					nonDrivingAlert.setState(Preferences.getNonDrivingState(context));
				}

			} catch (Exception e) {
				ActivityLogEntity.saveLoggingInfo("re-init NonDrivingAlert - failed due : " + e.getLocalizedMessage(), "NonDrivingAlert");
			}
		}
		return nonDrivingAlert;
	}

	/**
	 * Dropping the instance makes the next getNonDrivingAlert call rebuild it and reload the saved
	 * state.
	 */
	public static void resetNonDrivingAlert() {
		nonDrivingAlert = null;
		Log.d("nonDrivingAlert is null");
	}

	public static String getCategory() {
		return category;
	}

	public static void setCategory(String category) {
		AppUtils.category = category;
	}

	/**
	 * Process-wide value shared through getCategory and setCategory; it starts empty and is lost
	 * when the process ends.
	 */
	private static String category = "";

	private static boolean showThisWeeksTxn = false;

	public static boolean isShowThisWeeksTxn() {
		return showThisWeeksTxn;
	}

	public static void setShowThisWeeksTxn(boolean showThisWeeksTxn) {
		AppUtils.showThisWeeksTxn = showThisWeeksTxn;
	}

	/**
	 * Splits on underscores and capitalises each part, so "ADD_BANK" becomes "AddBank". An empty
	 * part, as from a leading or doubled underscore, makes toProperCase throw
	 * StringIndexOutOfBoundsException; trailing underscores are dropped by split.
	 */
	public static String toCamelCase(String stringWithUnderscor) {
		String[] strings = stringWithUnderscor.split("_");
		String camelCaseString = "";
		for (String str_part : strings) {
			camelCaseString += toProperCase(str_part);
		}
		return camelCaseString;
	}

	/**
	 * The first character is upper-cased and the rest lower-cased; the string must be at least one
	 * character long.
	 */
	static String toProperCase(String s) {
		return s.substring(0, 1).toUpperCase() +
				s.substring(1).toLowerCase();

	}

	/**
	 * Case-insensitive match against eleven fixed action strings; a null action throws
	 * NullPointerException.
	 */
	public static boolean isAValidAppAction(String action) {
		return action.equalsIgnoreCase("com.qualeza.action.ADD_BANK") ||
				action.equalsIgnoreCase("com.qualeza.action.VIEW_CHANGE_PASSWORD") ||
				action.equalsIgnoreCase("com.qualeza.action.CONTACT_MW") ||
				action.equalsIgnoreCase("com.qualeza.action.EDIT_ALERT_SETTINGS") ||
				action.equalsIgnoreCase("com.qualeza.action.EDIT_DEAL_CATEGORIES") ||
				action.equalsIgnoreCase("com.qualeza.action.EDIT_DEBT_GOAL") ||
				action.equalsIgnoreCase("com.qualeza.action.SHOW_DEV_SETTINGS") ||
				action.equalsIgnoreCase("com.qualeza.action.VIEW_LEGAL_INFO") ||
				action.equalsIgnoreCase("com.qualeza.action.MW_SPENDING_CENTER_OVERSPEND") ||
				action.equalsIgnoreCase("com.qualeza.action.MW_SPENDING_CENTER_GOAL_SUCCESS") ||
				action.equalsIgnoreCase("com.qualeza.action.CREATE_EVENT");
	}

	/**
	 * Looks up the fixed package name; NameNotFoundException means it is not installed.
	 */
	public static boolean isOldQualezaAppInstalled(Context context) {
		boolean isInstalled;
		try {
			context.getPackageManager().getApplicationInfo("com.qualeza.android", 0);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}
		return isInstalled;
	}

	/**
	 * The map's whole world is 256 by 256 pixels at zoom 0 and doubles with each level; zoom is
	 * capped at 21.
	 */
	private static final int WORLD_PX_HEIGHT = 256;
	private static final int WORLD_PX_WIDTH = 256;
	private static final int ZOOM_MAX = 21;

	/**
	 * @param bounds    the bounds of the location
	 * @param mapWidth  the width of the map
	 * @param mapHeight the height of the map
	 * @return the best zoom level that can be used to bound the area
	 */
	public static int getBoundsZoomLevel(LatLngBounds bounds, int mapWidth, int mapHeight) {
		// Takes the zoom at which the latitude span fills mapHeight and the one at which the
		// longitude span fills mapWidth, and returns the smaller one, capped at ZOOM_MAX.
		LatLng ne = bounds.northeast;
		LatLng sw = bounds.southwest;

		double latFraction = (latRad(ne.latitude) - latRad(sw.latitude)) / Math.PI;

		double lngDiff = ne.longitude - sw.longitude;
		// A negative difference means the box crosses the antimeridian; ne at -170 and sw at 170
		// give -340, plus 360 equals 20 degrees.
		double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;

		double latZoom = zoom(mapHeight, WORLD_PX_HEIGHT, latFraction);
		double lngZoom = zoom(mapWidth, WORLD_PX_WIDTH, lngFraction);

		// A zero-size box gives fraction 0, so mapPx/worldPx/0 is infinity and the floor of the
		// log is infinite. Casting that to int gives Integer.MAX_VALUE, and the result becomes 21.
		return Math.min(
				Math.min((int) latZoom, (int) lngZoom),
				ZOOM_MAX
		);
	}

	/**
	 * Returns half the Mercator y value of the latitude, clamped to ±π before halving, so the
	 * poles do not produce infinities.
	 */
	private static double latRad(double latitude) {
		double sin = Math.sin(latitude * Math.PI / 180);
		double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;

		return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
	}

	/**
	 * log(x)/LN2 is log base 2. For example, 1080 px across 10 degrees of longitude gives
	 * 1080/256/(10/360) ≈ 151.9, log2 ≈ 7.25, floor 7.
	 */
	private static double zoom(int mapPx, int worldPx, double fraction) {
		return Math.floor(
				Math.log((double) mapPx / worldPx / fraction) / LN2
		);
	}

	private static final double LN2 = 0.6931471805599453;
	/**
	 * One day in milliseconds, the minimum gap between seed-data downloads.
	 */
	private static final long ONE_DAY = 86400000L;
	/**
	 * Identifiers of questions answered in this process; as a set it ignores duplicates, and the
	 * getter returns the live set rather than a copy.
	 */
	private static Set<String> answeredExposedQuestionList = new HashSet<>();

	public static void addQuestionToAnsweredList(String typeIdentifier) {
		answeredExposedQuestionList.add(typeIdentifier);
	}

	public static Set<String> getAnsweredExposedQuestionList() {
		return answeredExposedQuestionList;
	}

	public static void clearAnsweredExposedQuestionList() {
		answeredExposedQuestionList.clear();
	}

	/**
	 * Wraps the single answer index in a list so both overloads share the same request code.
	 */
	public static void submitQuestionResponse(final Context context, Feedback.FeedbackQuestion question, int selectedAnswerIndex) {
		ArrayList<Integer> answers = new ArrayList<>();
		answers.add(selectedAnswerIndex);
		submitQuestionResponse(context, question, answers);
	}

	public static void submitQuestionResponse(final Context context, Feedback.FeedbackQuestion question, ArrayList<Integer> selectedAnswersList) {
		// Responses and errors are ignored.
		RequestQueue mRequestQueue = QualezaApp.getRequestQueue(context);
		JSONObject requestObject = new JSONObject();
		try {
			requestObject.put("user_token", Preferences.getUserToken(context));
			requestObject.put("api_key", Preferences.getApiKey(context));
			requestObject.put("type", question.getType());
			requestObject.put("identifier", question.getIdentifier());
			String feedback = "";
			// Joins the chosen options' values with commas. Indices [0, 2] over options "a", "b",
			// "c" give "a,c". An index out of range throws ArrayIndexOutOfBoundsException, which
			// this catch does not handle.
			for (int i = 0; i < selectedAnswersList.size(); i++) {
				feedback += question.getAnswerOptions()[selectedAnswersList.get(i)].getValue();
				if (i < selectedAnswersList.size() - 1) {
					feedback += ",";
				}
			}

			requestObject.put("feedback", feedback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		GsonRequest<UserResponseModel> mRequest = new GsonRequest<UserResponseModel>(context,
				Preferences.getBaseUrl(context) + "user_feedback", UserResponseModel.class,
				com.android.volley.Request.Method.POST, requestObject.toString(), null,
				new Response.Listener<UserResponseModel>() {
					@Override
					public void onResponse(UserResponseModel userResponseModel) {
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
					}
				});
		mRequest.setShouldCache(false);
		mRequestQueue.add(mRequest);
	}

	/**
	 * POSTs the caller's JSON unchanged to "oauth_info" without caching; the response and any
	 * error are ignored.
	 */
	public static void submitOAuthInfo(Context context, JSONObject requestObject) {
		RequestQueue mRequestQueue = QualezaApp.getRequestQueue(context);
		GsonRequest<UserResponseModel> mRequest = new GsonRequest<UserResponseModel>(context,
				Preferences.getBaseUrl(context) + "oauth_info", UserResponseModel.class,
				com.android.volley.Request.Method.POST, requestObject.toString(), null,
				new Response.Listener<UserResponseModel>() {
					@Override
					public void onResponse(UserResponseModel userResponseModel) {
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
					}
				});
		mRequest.setShouldCache(false);
		mRequestQueue.add(mRequest);
	}

	/**
	 * Returns the installed versionName, or an empty string if the package lookup fails.
	 */
	public static String getAppVersion(Context context) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		String version = "";
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * Hands the URL to any app that can view it; if no activity handles the URI, startActivity
	 * throws ActivityNotFoundException.
	 */
	public static void openUrl(Context mContext, String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		mContext.startActivity(i);
	}

	/**
	 * Reads the ALERT_DATA_SOURCE and ALERT_ID extras that showNotification puts on its content
	 * intent. The click event is sent only when a source is present, and the click POST only when
	 * the id is not the -1 default.
	 */
	public static void submitDealRelatedFeedbacks(final Intent intent, final Context context) {
		final String source = intent.getStringExtra("ALERT_DATA_SOURCE");
		Log.d("Deal Source: " + source);
		if (!TextUtils.isEmpty(source)) {
			RequestQueue mRequestQueue = QualezaApp.getRequestQueue(context);
			sendEventAnalytics(context, "Notification Clicked - " + source);
			final int alertId = intent.getIntExtra("ALERT_ID", -1);
			Log.d("Deal Source alertId: " + alertId);
			if (alertId != -1) {
				try {
					JSONObject json = new JSONObject();
					json.put("api_key", Preferences.getApiKey(context));
					json.put("user_token", Preferences.getUserToken(context));
					json.put("alert_id", alertId);

					GsonRequest<UserResponseModel> mRequest = new GsonRequest<UserResponseModel>(context, Preferences.getBaseUrl(context) + "deal_alert_click",
							UserResponseModel.class, com.android.volley.Request.Method.POST, json.toString(), null,
							new Response.Listener<UserResponseModel>() {
								@Override
								public void onResponse(UserResponseModel userResponseModel) {
								}
							},
							new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError volleyError) {
								}
							});
					mRequest.setShouldCache(false);
					mRequestQueue.add(mRequest);
				} catch (JSONException e) {
					Log.e("JSONException", e);
				}
			}
		}
	}

	public static void downloadSeedData(final Context context) {
		downloadSeedData(context, false);
	}

	public static void downloadSeedData(final Context context, boolean forceDownload) {
		downloadSeedData(context, forceDownload, null, null);
	}

	public static void downloadSeedData(final Context context, boolean forceDownload, final Response.Listener<SeedData> mListener, final Response.ErrorListener mErrorListener) {
		final long lastSeedDataDownloadTime = Preferences.getLastSeedDataDownloadTime(context);
		// Downloads only when forced or when more than ONE_DAY has passed; a last download 20
		// hours ago gives 72,000,000 ms, which is not over 86,400,000, so nothing is sent.
		if (forceDownload || System.currentTimeMillis() - lastSeedDataDownloadTime > ONE_DAY) {
			RequestQueue mRequestQueue = QualezaApp.getRequestQueue(context);
			// Only the default listener saves the data and updates the download time. When a
			// caller supplies its own listener the timestamp is left unchanged, so the next
			// unforced call downloads again.
			Response.Listener<SeedData> listener = mListener;
			if (listener == null) {
				listener = new Response.Listener<SeedData>() {
					@Override
					public void onResponse(SeedData seedData) {
						Gson gson = new Gson();
						String json = gson.toJson(seedData, SeedData.class);
						Preferences.setSeedData(context, json);
						Preferences.setLastSeedDataDownloadTime(context, System.currentTimeMillis());

						// Prefetches event-type and category images into Picasso's cache; these
						// arrays are used without a null check, unlike imageCache below.
						SeedData.Type[] events = seedData.getData().getUpcomingEvent().getEventTypes();
						for (SeedData.Type event : events) {
							Picasso.with(context).load(Preferences.getImageBaseUrl(context) + event.getImageUrl()).fetch();
						}
						SeedData.Type[] services = seedData.getData().getUpcomingEvent().getEventCategoryIds();
						for (SeedData.Type service : services) {
							Picasso.with(context).load(Preferences.getImageBaseUrl(context) + service.getImageUrl()).fetch();
						}
						// Prefetch the cached images
						if (AppUtils.isNotEmpty(seedData.getData().getImageCache())) {
							for (String image : seedData.getData().getImageCache()) {
								Picasso.with(context).load(Preferences.getImageBaseUrl(context) + image).fetch();
							}
						}
					}
				};
			}
			Response.ErrorListener errorListener = mErrorListener;
			if (errorListener == null) {
				errorListener = new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
					}
				};
			}
			GsonRequest<SeedData> mRequest = new GsonRequest<SeedData>(
					context,
					Preferences.getBaseUrl(context) + "seed_data?api_key=" + Preferences.getApiKey(context),
					SeedData.class,
					com.android.volley.Request.Method.GET,
					null,
					null,
					listener,
					errorListener
			);
			mRequest.setShouldCache(false);
			mRequestQueue.add(mRequest);
		}
	}

	/**
	 * Requests an id only when none is stored yet; the result goes to Preferences rather than
	 * being returned, so callers must read it from there afterwards.
	 */
	public static void getProfileId(final Context context) {
		if (TextUtils.isEmpty(Preferences.getProfileId(context))) {
			RequestQueue mRequestQueue = QualezaApp.getRequestQueue(context);
			GsonRequest<UserResponseModel> mRequest = new GsonRequest<UserResponseModel>(
					context,
					Preferences.getBaseUrl(context) + "profile_id?api_key=" + Preferences.getApiKey(context),
					UserResponseModel.class,
					com.android.volley.Request.Method.GET,
					null,
					null,
					new Response.Listener<UserResponseModel>() {
						@Override
						public void onResponse(UserResponseModel userResponseModel) {
							if (userResponseModel.getData() != null) {
								Preferences.setProfileId(context, userResponseModel.getData().getProfileId());
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
						}
					}
			);
			mRequest.setShouldCache(false);
			mRequestQueue.add(mRequest);
		}
	}

	/**
	 * Records a Localytics event carrying the type and stored profile id; the id is empty or
	 * missing if getProfileId has not yet completed.
	 */
	public static void sendEventAnalyticsForUserEntry(Context context, String eventName, String type) {
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("Type", type); // Map of attributes
		attributes.put("Profile ID", Preferences.getProfileId(context));
		Localytics.tagEvent(eventName, attributes); // Provide an attribute map to also record key/value pairs for the event.
	}
}
