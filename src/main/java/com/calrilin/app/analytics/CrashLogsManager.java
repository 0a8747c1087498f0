package com.calrilin.app.analytics;

import com.crashlytics.android.Crashlytics;

/**
 * Hands the signed-in user to the crash logs, so reports can be traced to an account.
 */
public enum CrashLogsManager {
	Instance;

	public void setUserId(String userId) {
		Crashlytics.setUserIdentifier(userId);
	}
}
