package com.qualeza;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
}
