/*
 * Opens the settings screen from the main screen's options menu and checks each of its kinds of
 * preference by tapping its row as a person would. Help links must open the browser at fixed
 * addresses, and the version shows as a summary. The sync interval choice schedules the alarm, and
 * unchecking gallery saving shows a toast and stores false. Under push notifications, unchecking
 * one kind must reach the server after leaving with Back, leaving another kind unchanged.
 */
package com.calrilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.calrilin.R;
import com.calrilin.app.activity.MainActivity;
import com.calrilin.app.fragment.NotificationSettingsFragment;
import com.calrilin.toutapiclient.ToutSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the settings screen and its push notification settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void linksIntervalGalleryVersionAndPushSettings() throws Exception {
		final MainActivity main = SignIn.newUser("settings", "@example.com").get();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// The first call only peeks to learn the screen's class; the second consumes the intent
		// that starts it.
		final Activity settings = Robolectric.buildActivity(SignIn.activityClass(shadowOf(main).peekNextStartedActivity()),
				shadowOf(main).getNextStartedActivity()).setup().get();

		assertEquals("http://help.example", browsed(settings, "about_faq"));
		assertEquals("http://help.example/terms", browsed(settings, "about_terms_service"));
		assertEquals("http://help.example/privacy", browsed(settings, "about_privacy_policy"));
		// The version summary combines the version name, the build number and one more part.
		assertEquals("4.8.6v479-20160516", preference(settings, "about_version").getSummary());

		tap(settings, "sync_interval");
		// Choosing the first entry of the interval dialog schedules the repeating sync alarm.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		final AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
		// 900000 ms is 15 minutes.
		assertEquals(900000L, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

		tap(settings, "capture_save_clips_to_gallery");
		assertEquals(settings.getString(R.string.unselecting_save_individual_clip), ShadowToast.getTextOfLatestToast());
		// The default of true means the check fails if the key was never written.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("capture_save_clips_to_gallery", true));

		tap(settings, "push_notifications");
		// The push settings stay disabled until the server's values arrive, so being enabled marks
		// them as loaded.
		SignIn.await("the server's settings", () -> preference(settings, "new_like").isEnabled());
		assertTrue(((CheckBoxPreference) preference(settings, "new_like")).isChecked());
		tap(settings, "new_like");
		// Back leaves the push settings fragment, which is when the change is expected to reach
		// the server.
		settings.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertFalse(current(settings) instanceof NotificationSettingsFragment);
		final String token = ToutSession.getInstance().getAuthToken();
		SignIn.await("the change on the server", () -> !push(token, "new_like"));
		// Only the unchecked kind changes on the server; new mentions still push.
		assertTrue(push(token, "new_mention"));
	}

	/**
	 * Reads one notification kind's push flag from the server's settings for the token.
	 */
	private static boolean push(String token, String key) throws Exception {
		return new JSONObject(Api.call("GET", "api/v1/me/notifications", token)).getJSONObject("notifications")
				.getJSONObject(key).getBoolean("push");
	}

	/** The address a preference opens in the browser. */
	private static String browsed(Activity settings, String key) {
		// Each of these preferences is expected to start an ACTION_VIEW browser intent, consumed
		// here.
		tap(settings, key);
		final Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/**
	 * The cast fails if the container holds anything but a PreferenceFragment.
	 */
	private static PreferenceFragment current(Activity settings) {
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.grp_activity_container);
	}

	private static Preference preference(Activity settings, String key) {
		return current(settings).findPreference(key);
	}

	/** Taps the preference's row in the settings list. */
	private static void tap(Activity settings, String key) {
		// Rows come from the fragment's own list, so only preferences of the screen now shown can
		// be tapped.
		final ListView list = (ListView) current(settings).getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			final Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// Clicking through the list runs the same handler a finger would, unlike changing
				// the preference directly.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// Fails with the key when the current screen has no row for it.
		throw new AssertionError("no preference " + key);
	}
}
