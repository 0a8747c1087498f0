/*
 * Signs in a new member of the organization's domain and checks the side menu's entries with their
 * counts. It taps each entry and checks which fragment then fills the main container. It then
 * picks the options menu's problem report and checks the email it prepares: the recipient, the
 * subject, and body lines with the app version, the user's uid from the server, the upload queue
 * size and the device uptime.
 */
package com.calrilin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;

import com.calrilin.R;
import com.calrilin.app.activity.MainActivity;
import com.calrilin.app.fragment.LeaderboardFragment;
import com.calrilin.app.fragment.UploadQueueFragment;
import com.calrilin.app.fragment.UserNotificationsFragment;
import com.calrilin.app.fragment.UserProfileFragment;
import com.calrilin.toutapiclient.ToutSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Jobs 8 and 9: reporting a problem from the options menu, and the side menu's screens. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Test
	public void theDrawerSwitchesScreensAndAProblemReportCarriesTheDiagnostics() throws Exception {
		final MainActivity main = SignIn.newUser("member", "@calrilin.com").get();
		// A new user has nothing queued or unread, so both counts show 0; Leaderboard is listed
		// for this domain, though the @example.com user in the notifications test sees no such
		// entry.
		assertEquals(Arrays.asList("Profile", "Upload queue 0", "Notifications 0", "Leaderboard"), Drawer.items(main));
		Drawer.tap(main, "Upload queue");
		assertTrue(shown(main) instanceof UploadQueueFragment);
		Drawer.tap(main, "Notifications");
		assertTrue(shown(main) instanceof UserNotificationsFragment);
		Drawer.tap(main, "Leaderboard");
		assertTrue(shown(main) instanceof LeaderboardFragment);
		Drawer.tap(main, "Profile");
		assertTrue(shown(main) instanceof UserProfileFragment);

		shadowOf(main).clickMenuItem(R.id.action_report_problem);
		// The report goes through a chooser, whose wrapped EXTRA_INTENT is the actual ACTION_SEND
		// email.
		final Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "premium_help@app.example" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("ANDROID-APP-PROBLEM-REPORT", email.getStringExtra(Intent.EXTRA_SUBJECT));
		final String report = email.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(report, report.contains("App version : 4.8.6 (479)"));
		// The uid is read from the server for the signed-in token, not from the app.
		assertTrue(report, report.contains("User : " + Api.me(ToutSession.getInstance().getAuthToken()).getString("uid")));
		assertTrue(report, report.contains("Number of Touts in Queue 0"));
		assertTrue(report, report.contains("Device uptime : "));
	}

	/**
	 * Whatever fragment now fills the main container, as the drawer taps replace it.
	 */
	private static Fragment shown(MainActivity main) {
		return main.getFragmentManager().findFragmentById(R.id.grp_activity_container);
	}
}
