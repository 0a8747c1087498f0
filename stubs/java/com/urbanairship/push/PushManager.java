/*
 * Stand-in for the Urban Airship push SDK, which is not served here. No push service is reached: it
 * hands out a push id made for this run of the app, which the app registers as its device token.
 */
package com.urbanairship.push;

import java.util.UUID;

public class PushManager {
	private static final PushManager INSTANCE = new PushManager();
	private final PushPreferences mPreferences = new PushPreferences();

	public static PushManager shared() {
		return INSTANCE;
	}

	public PushPreferences getPreferences() {
		return mPreferences;
	}

	public static class PushPreferences {
		private final String mPushId = UUID.randomUUID().toString();

		public String getPushId() {
			return mPushId;
		}
	}
}
