package com.qualeza;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.gson.Gson;
import com.qualeza.model.UserResponseModel;
import com.qualeza.util.ActivityReconigtionHelper;
import com.qualeza.util.AppUtils;
import com.qualeza.util.Preferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.AppServer;

/**
 * Test helpers: the stand-in server on 127.0.0.1 with the app's server setting pointed at it, and a wait
 * that runs the main looper (and Robolectric's clock) until a condition holds.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts a fresh stand-in server and points the app's host setting (PREF_host_ip) at it. */
    public static AppServer startServer(Context ctx) throws Exception {
        AppServer server = AppServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("PREF_host_ip", server.getUrl()).commit();
        return server;
    }

    /** Runs the main looper until the condition holds; fails after 15 s of real time. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the main looper until a task is queued at least this far ahead, such as a delayed retry. */
    public static void waitForQueued(String what, Duration ahead) throws InterruptedException {
        waitFor(what, () -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime()
                .compareTo(Duration.ofMillis(SystemClock.uptimeMillis()).plus(ahead)) >= 0);
    }

    /** Collects the texts of the visible TextViews under a view. */
    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Calls the stand-in server directly as the stored user (user_token and api_key added to the query) and
     * returns the body. For setting up a state that another job's test starts from.
     */
    public static String api(Context ctx, String method, String path, String json) throws Exception {
        String url = Preferences.getBaseUrl(ctx) + path + (path.contains("?") ? "&" : "?")
                + "user_token=" + Preferences.getUserToken(ctx) + "&api_key=" + Preferences.getApiKey(ctx);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Content-Type", "application/json");
        if (Preferences.getSession(ctx) != null) {
            c.setRequestProperty("Cookie", "session=" + Preferences.getSession(ctx));
        }
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Signs a user up on the server and stores what a finished sign-up stores (token, details, e-mail). */
    public static UserResponseModel signUp(Context ctx, String email) throws Exception {
        String body = api(ctx, "POST", "users", "{\"username\":\"" + email + "\",\"password\":\"secret123\"}");
        UserResponseModel user = new Gson().fromJson(body, UserResponseModel.class);
        Preferences.setUserToken(ctx, user.getData().getUserToken());
        Preferences.setUserDetails(ctx, user);
        Preferences.setEnrollementDate(ctx, java.time.LocalDate.now().minusYears(1).toString());
        Preferences.setEmail(ctx, email);
        return user;
    }

    /** Links the demo bank "chase" and sets a weekly goal of the given amount; stores the refreshed details. */
    public static void linkBankAndSetGoal(Context ctx, int weeklyGoal) throws Exception {
        api(ctx, "POST", "site_credentials", "{\"site_id\":\"chase\",\"username\":\"demo\",\"password\":\"demo1234\"}");
        api(ctx, "GET", "transactions/summary", null);   // the first call after linking answers transaction_pull_pending
        api(ctx, "POST", "user_goals", "{\"current_balance\":5000,\"label\":\"MY GOAL\",\"interest_rate\":18}");
        api(ctx, "POST", "weekly_goals", "{\"max_dollar\":" + weeklyGoal + "}");
        String body = api(ctx, "POST", "login", "{\"username\":\"" + Preferences.getEmail(ctx) + "\",\"password\":\"secret123\"}");
        Preferences.setUserDetails(ctx, new Gson().fromJson(body, UserResponseModel.class));
        Preferences.setBankStuffComplete(ctx, true);
        Preferences.setGoalSettingComplete(ctx, true);
    }

    /**
     * Logs the stored user in on the server and keeps the session cookie the way GsonRequest does, for the
     * app's calls that carry no user_token and rely on the session (site_credentials, goals, summary, ...).
     */
    public static void logIn(Context ctx) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Preferences.getBaseUrl(ctx) + "login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"username\":\"" + Preferences.getEmail(ctx) + "\",\"password\":\"secret123\"}").getBytes(StandardCharsets.UTF_8));
        }
        String cookie = c.getHeaderField("Set-Cookie");
        c.getInputStream().close();
        Preferences.setSession(ctx, cookie.substring(cookie.indexOf("session=") + 8));
    }

    /**
     * Clears what the tracking classes keep in statics from an earlier test in this JVM: the helper singleton
     * (holding that test's context), the requested activity updates and the parked-car filter.
     */
    public static void resetTracking(Context ctx) throws Exception {
        Field helper = ActivityReconigtionHelper.class.getDeclaredField("sInstance");
        helper.setAccessible(true);
        helper.set(null, null);
        PendingIntent requested = ActivityRecognitionClient.getRequestedUpdatesIntent();
        if (requested != null) {
            new ActivityRecognitionClient(ctx, null, null).removeActivityUpdates(requested);
        }
        AppUtils.resetNonDrivingAlert();
    }
}
