/*
 * Registers a user, waits until the server lists the device's push id, then logs out from the
 * options menu and confirms the dialog. It first checks the app's side: the sign-in screen, no
 * stored account, no cached User rows, and the menu title back to log in. Then it checks the
 * server's side, where the device must be gone from the user's list.
 */
package com.calrilin.auth;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;

import com.calrilin.R;
import com.calrilin.Screens;
import com.calrilin.StubServers;
import com.calrilin.app.activity.AuthenticateLauncherActivity;
import com.calrilin.app.activity.MainActivity;
import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: logging out from the options menu. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
	@Test
	public void loggingOutRemovesTheDeviceTheAccountAndTheCachedRowsAndShowsTheSignInScreen() throws Exception {
		StubServers.start();
		MainActivity main = Phone.enter(true, Phone.unique("out") + "@example.com").get();
		AccountManager accounts = AccountManager.get(main);
		// The token is read before logging out, because logging out removes the account that holds
		// it.
		String token = Phone.token();
		String device = PushManager.shared().getPreferences().getPushId();
		Phone.waitFor(() -> Phone.call("GET", "api/v1/me/devices", token, null).contains(device));
		assertEquals(1, Phone.rows("User"));

		Menu menu = main.getOptionsMenu();
		// The menu title is set while the menu is prepared, so the menu is prepared before each
		// read of the title.
		main.onPrepareOptionsMenu(menu);
		assertEquals(main.getString(R.string.action_menu_logout), menu.findItem(R.id.action_login_logout).getTitle());
		menu.performIdentifierAction(R.id.action_login_logout, 0);
		// Idling after the menu action and again after the confirmation lets the dialog appear and
		// lets the logout steps posted to the main thread run.
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		Activity signIn = Phone.next(main);
		assertTrue(signIn instanceof AuthenticateLauncherActivity);
		assertTrue(Screens.visibleTexts(signIn).contains("Button: Sign in"));
		assertEquals(0, accounts.getAccountsByType(ToutAuthenticator.ACCOUNT_TYPE).length);
		assertEquals(0, Phone.rows("User"));
		main.onPrepareOptionsMenu(menu);
		assertEquals(main.getString(R.string.action_menu_login), menu.findItem(R.id.action_login_logout).getTitle());
		// The server drops the device some time after the screen changes, so the test waits for
		// this using the saved token.
		Phone.waitFor(() -> !Phone.call("GET", "api/v1/me/devices", token, null).contains(device));
	}
}
