/*
 * Keeps the app's account, onboarding, tracking and cached-response state as key/value pairs in
 * Android SharedPreferences, with a static getter and setter pair for most values and a few
 * derived readers. Most values live in a private file named after the app_name string resource and
 * reached through getSharedPref. The server host, latitude, longitude and manual tracking override
 * are read from the default shared preferences instead. getServer turns the host into a base
 * address that getBaseUrl and both image URL methods share. logout and clearUserCache remove
 * groups of keys together, and setEmail, setUserLoggedIn and logout all write the same logged-out
 * flag.
 */
package com.qualeza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.qualeza.android.client.R;
import com.qualeza.model.UserResponseModel;

/**
 * All members are static and the class keeps no state of its own: each method looks the store up
 * again through the Context it is given, and each write ends in a synchronous commit() whose
 * boolean result is ignored.
 */
public class Preferences {

    /**
     * These key strings are the names written to disk, so renaming one leaves any value saved
     * under the old name unread. PREF_HOST_IP, PREF_LATITUDE and PREF_LONGITUDE are read from the
     * default preferences; the rest are used with the app-named file.
     */
    private static final String PREF_IS_FIRSTRUN = "FIRST_RUN";
    private static final String PREF_USER_TOKEN = "PREF_USER";
    /**
     * Removed by logout together with the session, so getProfileId reads null afterwards.
     */
    private static final String PREF_PROFILE_ID = "PROFILE_ID";
    private static final String PREF_SESSION = "PREF_session";
    private static final String PREF_GCM_REG_ID = "PREF_GCM_reg";
    private static final String PREF_GCM_REG_ID_SENT_TO_SERVER = "PREF_GCM_REG_ID_SENT_TO_SERVER";
    private static final String PREF_EMAIL = "PREF_email";
    private static final String PREF_BANK_STUFF_COMPLETE = "PREF_BANK_STUFF_COMPLETE";
    private static final String PREF_GOAL_SETTING_COMPLETE = "PREF_GOAL_SETTING_COMPLETE";
    /**
     * Written by setEmail, setUserLoggedIn and logout; hasUserLoggedOut reads true while it is
     * absent.
     */
    private static final String PREF_HAS_LOGGED_OUT = "PREF_HAS_LOGGED_OUT";
    private static final String PREF_IS_TRACKING = "IS_TRACKING";
    private static final String PREF_LAST_MW_STATUS = "PREF_LAST_MW_STATUS";
    private static final String PREF_LATITUDE = "PREF_LATITUDE";
    private static final String PREF_LONGITUDE = "PREF_LONGITUDE";
    /**
     * Only saveReceivingOfFirstEvent writes this flag, and neither logout nor clearUserCache
     * removes it.
     */
    private static final String PREF_HAS_RECEIVED_FIRST_TRACKING_EVENT = "HAS_RECEIVED_FIRST_TRACKING_EVENT";
    private static final String PREF_FORCE_ACTIVITY_RESTRICTION_IS_ON = "FORCE_ACTIVITY_RESTRICTION_IS_ON";
    private static final String PREF_FORCE_ACTIVITY_RESTRICTION_DUE_TO_GEO_FENCING = "FORCE_ACTIVITY_RESTRICTION_DUE_TO_GEO_FENCING";
    private static final String PREF_APP_VERSION = "APP_VERSION";

    private static final String PREF_DEVICE_DETAILS = "DEVICE_DETAILS";
    private static final String PREF_NONDRIVING_DETAILS = "NONDRIVING_DETAILS";
    private static final String PREF_ENROLEMENT_DATE = "ENROLEMENT_DATE";

    private static final String PREF_USER_DETAILS = "USER_DETAILS";
    private static final String PREF_FEEDBACK_COUNTER = "FEEDBACK_COUNTER";

    private static final String PREF_HAS_DEBT_GOAL = "HAS_DEBT_GOAL";

    private static final String PREF_FEED = "FEED_RESPONSE";
    private static final String PREF_SAVING_CENTER_RESPONSE = "SAVING_CENTER_RESPONSE";
    private static final String PREF_SPENDING_CENTER_RESPONSE = "SPENDING_CENTER_RESPONSE";
    private static final String PREF_HOST_IP = "PREF_host_ip";
    /**
     * clearUserCache removes this key and logout then stores true; both leave canShowWelcomeCard
     * returning true.
     */
    private static final String PREF_SHOW_WELCOME_CARD = "SHOW_WELCOME_CARD";

    private static final String PREF_INSTALL_REFERRER = "PREF_INSTALL_REFERRER";
    private static final String PREF_IS_USING_FB = "IS_USING_FB";
    private static final String PREF_SEED_DATA = "SEED_DATA";
    private static final String PREF_LAST_SEED_DATA_DOWNLOAD_TIME = "LAST_SEED_DATA_DOWNLOAD_TIME";

    /**
     * Nothing in this class writes false under this key or removes it, so once stored the first
     * run stays complete until the app's data is cleared.
     */
    public static void setFirstRunComplete(Context ctx) {
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_IS_FIRSTRUN, true);
        editor.commit();
    }

    /**
     * This returns true until setFirstRunComplete has run: a fresh install, or cleared data, reads
     * true. The stored flag means the first run is complete.
     */
    public static boolean isFirstRun(Context ctx) {
        return !getSharedPref(ctx).getBoolean(PREF_IS_FIRSTRUN, false);
    }

    /**
     * The file name comes from the app_name string resource, so changing that text opens a
     * different, empty file. If the resource has translated values, a different locale also opens
     * a different file. MODE_PRIVATE keeps the file readable only by this app.
     */
    private static SharedPreferences getSharedPref(Context ctx) {
        return ctx.getSharedPreferences(ctx.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /**
     * Returns null, not "", when no token has been stored.
     */
    public static String getUserToken(Context ctx) {
        return getSharedPref(ctx).getString(PREF_USER_TOKEN, null);
    }

    /**
     * Depends only on the token: null and "" both give false. The PREF_HAS_LOGGED_OUT flag plays
     * no part here.
     */
    public static boolean isLoggedIn(Context ctx) {
        return !TextUtils.isEmpty(getUserToken(ctx));
    }

    public static void setUserToken(Context ctx, String userToken) {
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_USER_TOKEN, userToken);
        editor.commit();
    }

    /**
     * Returns null before setSession runs and after logout has removed the key.
     */
    public static String getSession(Context ctx) {
        return getSharedPref(ctx).getString(PREF_SESSION, null);
    }

    public static void setSession(Context ctx, String session) {
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_SESSION, session);
        editor.commit();
    }

    public static String getGcmRegId(Context ctx) {
        return getSharedPref(ctx).getString(PREF_GCM_REG_ID, null);
    }

    /**
     * Uses the same emptiness test as isLoggedIn, so a stored "" counts as no registration id.
     */
    public static boolean hasRegId(Context ctx) {
        return !TextUtils.isEmpty(getGcmRegId(ctx));
    }

    public static void setGcmRegId(Context ctx, String gcmRegId) {
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_GCM_REG_ID, gcmRegId);
        editor.commit();
    }

    /**
     * Same effect as the other setters, written as one chained call. isGcmRegIdSentToServer reads
     * false until this runs.
     */
    public static void setGcmRegIdSentToServer(Context ctx, boolean sentToServer) {
        getSharedPref(ctx).edit().putBoolean(PREF_GCM_REG_ID_SENT_TO_SERVER, sentToServer).commit();
    }

    public static boolean isGcmRegIdSentToServer(Context ctx) {
        return getSharedPref(ctx).getBoolean(PREF_GCM_REG_ID_SENT_TO_SERVER, false);
    }

    /**
     * Falls back to the intdev_one_ip string resource when the default preferences hold no host.
     */
    public static String getHostIp(Context ctx) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        return settings.getString(PREF_HOST_IP, ctx.getString(R.string.intdev_one_ip));
    }

    /**
     * Defaults to "", unlike the token and session getters, which default to null.
     */
    public static String getEmail(Context ctx) {
        return getSharedPref(ctx).getString(PREF_EMAIL, "");
    }

    public static void setEmail(Context ctx, String email) {
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_EMAIL, email);

        // NOTE: We're using email as a criteria to track if a user has logged out.
        // If email pref is not NULL or Empty, then user has logged in.
        if (!TextUtils.isEmpty(email)) {
            // An empty or null email skips this, so the logged-out flag keeps whatever value it
            // had before.
            editor.putBoolean(PREF_HAS_LOGGED_OUT, false);
        }
        // The email and the cleared flag are written in the same commit.
        editor.commit();
    }

    /**
     * The server set by getHostIp; a value without a scheme is taken as https.
     */
    private static String getServer(Context ctx) {
        String host = getHostIp(ctx);
        return host.contains("://") ? host : "https://" + host;
    }

    public static String getBaseUrl(Context ctx) {
        return String.format("%s/API/v4/", getServer(ctx));
    }

    public static String getImageBaseUrl(Context ctx) {
        // The "%s" format returns getServer's value unchanged, with no trailing slash, unlike the
        // other two URL builders.
        return String.format("%s", getServer(ctx));
    }


    /**
     * The result ends with a slash, ready for a file name to be appended.
     */
    public static String getDealProviderImageBaseUrl(Context ctx) {
        return String.format("%s/images/deal_provider/", getServer(ctx));
    }

    public static String getApiKey(Context ctx) {
        return "YOUR_API_KEY";
    }

    /**
     * Reads false until setBankStuffComplete(true); neither logout nor clearUserCache removes this
     * key.
     */
    public static boolean isBankStuffComplete(Context ctx) {
        return getSharedPref(ctx).getBoolean(PREF_BANK_STUFF_COMPLETE, false);
    }

    public static void setBankStuffComplete(Context ctx, boolean complete) {
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_BANK_STUFF_COMPLETE, complete);
        editor.commit();
    }

    /**
     * Reads false until stored, and like the bank flag it survives logout.
     */
    public static boolean isGoalSettingComplete(Context ctx) {
        return getSharedPref(ctx).getBoolean(PREF_GOAL_SETTING_COMPLETE, false);
    }

    public static void setGoalSettingComplete(Context ctx, boolean complete){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_GOAL_SETTING_COMPLETE, complete);
        editor.commit();
    }

    /**
     * Runs as two commits: clearUserCache's removals are written first, then this method removes
     * the session and profile id and sets the two flags. The user token, email and onboarding
     * flags are left in place.
     */
    public static void logout(Context ctx) {
        clearUserCache(ctx);

        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(PREF_SESSION);
        editor.remove(PREF_PROFILE_ID);
        // Flag indicating that user has log out and login screen should show up

        editor.putBoolean(PREF_HAS_LOGGED_OUT, true);

        // Flag indicating welcome card should be shown.
        editor.putBoolean(PREF_SHOW_WELCOME_CARD, true);
        editor.commit();
    }

    /**
     * Only clears the logged-out flag; it stores no token, session or email.
     */
    public static void setUserLoggedIn(Context ctx) {
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_HAS_LOGGED_OUT, false);
        editor.commit();
    }

    /**
     * Method to indicate user has/has not logged out.
     */
    public static boolean hasUserLoggedOut(Context ctx) {
        // Defaults to true, so a fresh install reads as logged out until setUserLoggedIn runs or
        // setEmail stores a non-empty email.
        return getSharedPref(ctx).getBoolean(PREF_HAS_LOGGED_OUT, true);
    }

    /**
     * Returns null when no status has been stored.
     */
    public static String getMWStatus(Context ctx) {
        return getSharedPref(ctx).getString(PREF_LAST_MW_STATUS, null);
    }

    public static void setMWStatus(Context ctx, String status) {
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_LAST_MW_STATUS, status);
        editor.commit();
    }

    /**
     * Gets tracking status.
     * @param ctx Context
     * @return true if user device is tracking, false otherwise.
     */
    public static boolean  isTracking(Context ctx){
        // Reads the same key as getActivityTrackingStatus, and defaults to false.
        return getSharedPref(ctx).getBoolean(PREF_IS_TRACKING, false);
    }

    /**
     * Method used to set tracking status.
     * @param ctx The context
     * @param isTracking Value to to set tracking status to.
     */
    public static void setTrackingStatus(Context ctx, boolean isTracking){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_IS_TRACKING, isTracking);
        editor.commit();
    }

    /**
     * Gets the latitude value.
     *
     * @param ctx Context
     * @return return -1.0 if latitude value retrieved is null, does not parse properly.
     */
    public static double getLatitude(Context ctx) {
        // The latitude is stored as a string in the default preferences, not in the app-named
        // file.
        String latitude = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_LATITUDE, null);
        // Returned whenever the try block below fails.
        double result = -1;
        try {
            // "12.5" parses to 12.5 and "abc" throws NumberFormatException, which leaves -1.0. A
            // missing key gives null, and parseDouble(null) throws NullPointerException, which the
            // general catch absorbs, so that also gives -1.0.
            result = Double.parseDouble(latitude);
        } catch (NumberFormatException e) {
            // Do nothing
        } catch (Exception e) {
            // Do nothing
        }

        return result;
    }

    /**
     * Gets longitude value.
     *
     * @param ctx Context
     * @return Longitude value in double format, -1.0 returned when longitude value is null, does not parse properly.
     */
    public static double getLongitude(Context ctx) {
        // Read from the default preferences as a string, like the latitude.
        String longitude = PreferenceManager.getDefaultSharedPreferences(ctx).getString(PREF_LONGITUDE, null);
        double result = -1;
        try {
            // Behaves the same as getLatitude: an unparsable value or a missing key both leave
            // -1.0.
            result = Double.parseDouble(longitude);
        } catch (NumberFormatException e) {
            // Do nothing
        } catch (Exception e) {
            // Do nothing
        }
        return result;
    }

    /**
     * Once stored, getActivityTrackingEventInfo reports the first event as received.
     */
    public static void saveReceivingOfFirstEvent(Context ctx){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_HAS_RECEIVED_FIRST_TRACKING_EVENT, true);
        editor.commit();
    }

    public static String getActivityTrackingStatus(Context ctx){
        boolean isTracking = getSharedPref(ctx).getBoolean(PREF_IS_TRACKING, false);
        // The readable label is built from the same flag and default as isTracking.
        return isTracking ? "Tracking is On" : "Tracking is Off";
    }

    public static String getActivityTrackingEventInfo(Context ctx){
        boolean hasReceivedEvents = getSharedPref(ctx).getBoolean(PREF_HAS_RECEIVED_FIRST_TRACKING_EVENT, false);
        // Reads false, and so gives the "yet not received" text, until saveReceivingOfFirstEvent
        // has run.
        return hasReceivedEvents ? "App has received its first event" : "App has yet not received its first event";
    }

    /**
     * Gets status on whether force activity tracking restriction is on.
     *
     * @param ctx The context
     * @return true if tracking restriction has been set, false otherwise.
     */
    public static boolean isForceTrackingRestrictionOn(Context ctx){
        // Defaults to false. This flag is independent of the geo-fencing flag below: neither
        // setter changes the other.
        return getSharedPref(ctx).getBoolean(PREF_FORCE_ACTIVITY_RESTRICTION_IS_ON, false);
    }

    public static void setForceTrackingRestrictionStatus(Context ctx, boolean isActive){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_FORCE_ACTIVITY_RESTRICTION_IS_ON, isActive);
        editor.commit();
    }

    public static boolean isForceTrackingRestrictionOnDueToGeoFencing(Context ctx){
        // Defaults to false when never stored.
        return getSharedPref(ctx).getBoolean(PREF_FORCE_ACTIVITY_RESTRICTION_DUE_TO_GEO_FENCING, false);
    }

    public static void setForceTrackingRestrictionStatusDueToGeoFencing(Context ctx, boolean isActive){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_FORCE_ACTIVITY_RESTRICTION_DUE_TO_GEO_FENCING, isActive);
        editor.commit();
    }


    public static int getAppVersion(Context ctx){
        // Returns 1 when no version code has been stored.
        return getSharedPref(ctx).getInt(PREF_APP_VERSION, 1);
    }

    public static void setAppVersion(Context ctx, int versionCode){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREF_APP_VERSION, versionCode);
        editor.commit();
    }

    public static boolean isManualOverrideOnForTracking(Context ctx){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The key is the text of a string resource rather than a constant, and it is read from the
        // default preferences.
        return  settings.getBoolean(ctx.getString(R.string.manual_override_activity_notificatoins), false);
    }

    public static String getDeviceDetalis(Context ctx){
        // Returns "" when nothing has been stored.
        return getSharedPref(ctx).getString(PREF_DEVICE_DETAILS, "");
    }

    public static void setDeviceDetalis(Context ctx, String deviceDetails){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_DEVICE_DETAILS, deviceDetails);
        editor.commit();
    }

    public static String getNonDrivingState(Context ctx){
        // Returns "" when nothing has been stored.
        return getSharedPref(ctx).getString(PREF_NONDRIVING_DETAILS, "");
    }

    public static void setNonDrivingState(Context ctx, String nondrivingState){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_NONDRIVING_DETAILS, nondrivingState);
        editor.commit();
    }


    public static String getEnrollementDate(Context ctx){
        // The date is kept as a plain string; "" comes back when none has been stored.
        return getSharedPref(ctx).getString(PREF_ENROLEMENT_DATE, "");
    }

    public static void setEnrollementDate(Context ctx, String enrollmentDate){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_ENROLEMENT_DATE, enrollmentDate);
        editor.commit();
    }


    public static UserResponseModel getUserDetails(Context ctx){
        Gson gson = new Gson();
        // An absent key yields "", and Gson returns null for empty input, so this returns null
        // before setUserDetails has run and after clearUserCache. Stored text that is not valid
        // JSON makes fromJson throw.
        String userResponseStr = getSharedPref(ctx).getString(PREF_USER_DETAILS, "");
        return gson.fromJson(userResponseStr, UserResponseModel.class);
    }

    public static void setUserDetails(Context ctx, UserResponseModel userResponse){
        Gson gson = new Gson();
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        // The model is stored as a JSON string. A null model is written as "null", which
        // getUserDetails reads back as null.
        editor.putString(PREF_USER_DETAILS, gson.toJson(userResponse));
        editor.commit();
    }

    public static int getFeedbackDialogCount(Context ctx){
        // Starts at 0 and changes only through setFeedbackDialogCount; this class does no counting
        // of its own.
        return getSharedPref(ctx).getInt(PREF_FEEDBACK_COUNTER, 0);
    }

    public static void setFeedbackDialogCount(Context ctx, int count){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREF_FEEDBACK_COUNTER, count);
        editor.commit();
    }

    public static int hasDebtGoal(Context ctx){
        // Returns -1 when nothing has been stored, which callers can tell apart from any other
        // saved value.
        return getSharedPref(ctx).getInt(PREF_HAS_DEBT_GOAL, -1);
    }

    public static void setDebtGoal(Context ctx, int hasDebt){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(PREF_HAS_DEBT_GOAL, hasDebt);
        editor.commit();
    }


    public static String getNewsFeedResponse(Context ctx){
        // Returns "" when no feed has been cached or after clearUserCache has removed it.
        return getSharedPref(ctx).getString(PREF_FEED, "");
    }


    public static void setNewsFeedResponse(Context ctx, String newsFeedResponse){
        // newsFeedResponse.length() throws on null before anything is saved, so a null response
        // never reaches the preference file.
        Log.e("setNewsFeedResponse - saving news feed response" + newsFeedResponse.length());
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_FEED, newsFeedResponse);
        editor.commit();
    }


    public static String getSpendingCenterResponse(Context ctx){
        // Returns "" when nothing has been cached; clearUserCache removes this key.
        return getSharedPref(ctx).getString(PREF_SPENDING_CENTER_RESPONSE, "");
    }

    public static void setSpendingCenterResponse(Context ctx, String spendingCenterResponse){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_SPENDING_CENTER_RESPONSE, spendingCenterResponse);
        editor.commit();
    }

    public static String getSavingCenterResponse(Context ctx){
        // Returns "" when nothing has been cached; clearUserCache removes this key.
        return getSharedPref(ctx).getString(PREF_SAVING_CENTER_RESPONSE, "");
    }

    public static void setSavingCenterResponse(Context ctx, String savingCenterResponse){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_SAVING_CENTER_RESPONSE, savingCenterResponse);
        editor.commit();
    }

    /**
     * Method used to clear cache data.
     * Data such as feed data, spending center data, saving center data, user information, welcome card flag and install referrer stored in prefs is removed.
     *
     * @param ctx The context
     */
    public static void clearUserCache(Context ctx) {
        // Removes only cached content and the referrer. The token, session, email, profile id and
        // onboarding flags stay, so the user is not signed out by this call alone.
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(PREF_FEED);
        editor.remove(PREF_SPENDING_CENTER_RESPONSE);
        editor.remove(PREF_SAVING_CENTER_RESPONSE);
        editor.remove(PREF_USER_DETAILS);
        // With the key removed, canShowWelcomeCard falls back to its default of true.
        editor.remove(PREF_SHOW_WELCOME_CARD);
        editor.remove(PREF_INSTALL_REFERRER);
        editor.commit();
    }

    public static void setShowWelcomeCard(Context ctx, boolean showWelcomeCard){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_SHOW_WELCOME_CARD, showWelcomeCard);
        editor.commit();
    }

    public static boolean canShowWelcomeCard(Context ctx){
       // Defaults to true, so the card shows until setShowWelcomeCard(false) is stored.
       return getSharedPref(ctx).getBoolean(PREF_SHOW_WELCOME_CARD, true);
    }

    public static String getInstallReferrer(Context ctx){
        // Returns "" when no referrer has been stored, including after clearUserCache.
        return getSharedPref(ctx).getString(PREF_INSTALL_REFERRER, "");
    }


    public static void setInstallReferrer(Context ctx, String referrer){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_INSTALL_REFERRER, referrer);
        editor.commit();
    }

    public static boolean isUsingFb(Context ctx){
        // Defaults to false, and survives logout.
        return getSharedPref(ctx).getBoolean(PREF_IS_USING_FB, false);
    }

    public static void setIsUsingFb(Context ctx, boolean isUsingFb){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(PREF_IS_USING_FB, isUsingFb);
        editor.commit();
    }

    public static String getSeedData(Context ctx){
        // Returns "" when no seed data has been stored; neither logout nor clearUserCache removes
        // it.
        return getSharedPref(ctx).getString(PREF_SEED_DATA, "");
    }

    public static void setSeedData(Context ctx, String seedData){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_SEED_DATA, seedData);
        editor.commit();
    }

    public static long getLastSeedDataDownloadTime(Context ctx){
        // Reads 0 until setLastSeedDataDownloadTime has stored a value.
        return getSharedPref(ctx).getLong(PREF_LAST_SEED_DATA_DOWNLOAD_TIME, 0L);
    }


    public static void setLastSeedDataDownloadTime(Context ctx, long timestamp){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(PREF_LAST_SEED_DATA_DOWNLOAD_TIME, timestamp);
        editor.commit();
    }

    // Profile stuff
    public static String getProfileId(Context ctx){
        // Returns null before setProfileId runs and after logout has removed the key.
        return getSharedPref(ctx).getString(PREF_PROFILE_ID, null);
    }

    public static void setProfileId(Context ctx, String profileId){
        SharedPreferences settings = getSharedPref(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_PROFILE_ID, profileId);
        editor.commit();
    }
}
