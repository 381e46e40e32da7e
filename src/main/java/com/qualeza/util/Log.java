/*
 * When the flag is on, each logging method returns what the matching android.util.Log call
 * returns; when it is off, it returns 0, so a 0 result may simply mean logging is disabled. The
 * flag is a single static field for the whole process, so setEnabled(false) silences every caller
 * at once, including calls that pass their own tag.
 */
package com.qualeza.util;

/**
 * Simple wrapper for {@link android.util.Log}. In addition to wrapping logging,
 * it allows for runtime switching of logging on and off as well as a constant
 * tag for all logging.
 */
public final class Log {

	public static final String TAG = "Qualeza";

	/**
	 * Starts true, so all output is written until setEnabled(false) is called.
	 */
	private static boolean sEnabled = true;

	private Log() {
	}

	public static boolean isEnabled() {
		return sEnabled;
	}

	public static void setEnabled(boolean enabled) {
		sEnabled = enabled;
	}

	/**
	 * Reads the same flag as isEnabled, so the two are interchangeable.
	 */
	public static boolean isLoggingEnabled() {
		return sEnabled;
	}

	/**
	 * The overloads without a tag log under TAG; the overloads that take a tag use the caller's
	 * tag instead.
	 */
	public static int v(String msg) {
		return sEnabled ? android.util.Log.v(TAG, msg) : 0;
	}

	public static int v(String tag, String msg) {
		return sEnabled ? android.util.Log.v(tag, msg) : 0;
	}

	public static int v(String msg, Throwable tr) {
		return sEnabled ? android.util.Log.v(TAG, msg, tr) : 0;
	}

	public static int v(String tag, String msg, Throwable tr) {
		return sEnabled ? android.util.Log.v(tag, msg, tr) : 0;
	}

	public static int d(String msg) {
		return sEnabled ? android.util.Log.d(TAG, msg) : 0;
	}

	public static int d(String tag, String msg) {
		return sEnabled ? android.util.Log.d(tag, msg) : 0;
	}

	public static int d(String msg, Throwable tr) {
		return sEnabled ? android.util.Log.d(TAG, msg, tr) : 0;
	}

	public static int d(String tag, String msg, Throwable tr) {
		return sEnabled ? android.util.Log.d(tag, msg, tr) : 0;
	}

	public static int i(String msg) {
		return sEnabled ? android.util.Log.i(TAG, msg) : 0;
	}

	public static int i(String tag, String msg) {
		return sEnabled ? android.util.Log.i(tag, msg) : 0;
	}

	public static int i(String msg, Throwable tr) {
		return sEnabled ? android.util.Log.i(TAG, msg, tr) : 0;
	}

	public static int i(String tag, String msg, Throwable tr) {
		return sEnabled ? android.util.Log.i(tag, msg, tr) : 0;
	}

	public static int w(String msg) {
		return sEnabled ? android.util.Log.w(TAG, msg) : 0;
	}

	public static int w(String tag, String msg) {
		return sEnabled ? android.util.Log.w(tag, msg) : 0;
	}

	public static int w(String msg, Throwable tr) {
		return sEnabled ? android.util.Log.w(TAG, msg, tr) : 0;
	}

	public static int w(String tag, String msg, Throwable tr) {
		return sEnabled ? android.util.Log.w(tag, msg, tr) : 0;
	}

	public static int e(String msg) {
		return sEnabled ? android.util.Log.e(TAG, msg) : 0;
	}

	public static int e(String tag, String msg) {
		return sEnabled ? android.util.Log.e(tag, msg) : 0;
	}

	public static int e(String msg, Throwable tr) {
		return sEnabled ? android.util.Log.e(TAG, msg, tr) : 0;
	}

	public static int e(String tag, String msg, Throwable tr) {
		return sEnabled ? android.util.Log.e(tag, msg, tr) : 0;
	}

	/**
	 * The message is formatted only when logging is on, because the conditional evaluates just one
	 * branch. It is then written at verbose level under the tag "test". A pattern that does not
	 * fit args throws an IllegalFormatException.
	 */
	public static int t(String msg, Object... args) {
		return sEnabled ? android.util.Log.v("test",
				String.format(msg, args)) : 0;
	}
}
