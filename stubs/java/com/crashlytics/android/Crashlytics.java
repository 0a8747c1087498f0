/*
 * Stand-in for the Crashlytics crash-reporting SDK, which is not served here. It reports nothing to
 * any service: every call writes what it is given to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void log(String msg) {
		Log.i(TAG, msg);
	}

	public static void log(int priority, String tag, String msg) {
		Log.println(priority, tag, msg);
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, "Non-fatal exception", throwable);
	}

	public static void setUserIdentifier(String identifier) {
		Log.i(TAG, "user = " + identifier);
	}

	public static void setString(String key, String value) {
		Log.i(TAG, key + " = " + value);
	}
}
