/*
 * Stand-in for the Answers analytics SDK, which is not served here. Custom events go to
 * android.util.Log instead of a service.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
	private static final Answers INSTANCE = new Answers();

	public static Answers getInstance() {
		return INSTANCE;
	}

	public void logCustom(CustomEvent event) {
		Log.i("Answers", event.toString());
	}
}
