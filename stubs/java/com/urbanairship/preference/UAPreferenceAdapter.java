/*
 * Stand-in for the Urban Airship preference adapter, which is not served here. The settings screen
 * holds no Urban Airship preferences, so applying them only logs what the screen holds.
 */
package com.urbanairship.preference;

import android.preference.PreferenceScreen;
import android.util.Log;

public class UAPreferenceAdapter {
	private final PreferenceScreen mScreen;

	public UAPreferenceAdapter(PreferenceScreen screen) {
		mScreen = screen;
	}

	public void applyUrbanAirshipPreferences() {
		Log.i("UAPreferenceAdapter", "Applied push preferences of " + mScreen.getPreferenceCount() + " items");
	}
}
