/*
 * Every method forwards to android.util.Log with the shared TAG. Only log checks mIsDebugEnabled,
 * which starts as false, so debug output stays off until something sets the flag.
 */
package me.dialer.DialerOne.utils;

import android.util.Log;

/**
 * App-wide logging to logcat under one tag. Debug lines are written only while the "Debug"
 * preference is on; warnings and errors always are.
 */
public final class Debug {

	/** The tag of every line written here; SendLogActivity reads the log back by it. */
	static final String TAG = "DialerOne";

	/** Set from the debug_mode_pref preference. */
	public static boolean mIsDebugEnabled;

	public static void log(String msg) {
		if (mIsDebugEnabled) {
			Log.d(TAG, msg);
		}
	}

	public static void warn(String msg) {
		Log.w(TAG, msg);
	}

	/**
	 * The overloads that take a Throwable add its stack trace to the log entry.
	 */
	public static void warn(String msg, Throwable tr) {
		Log.w(TAG, msg, tr);
	}

	public static void err(String msg) {
		Log.e(TAG, msg);
	}

	public static void err(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}
}
