/*
 * Covers the launcher screen's email sign-in form and its password-reset dialog against the stub
 * servers. Each test makes its user on the server with Phone.serverUser, opens the form from a
 * fresh app start, and drives it with Phone's type and click helpers. When the app starts another
 * activity, the test starts it with Phone.next and hands its result back with Phone.returnResult.
 * Requests answer from worker threads, so outcomes are checked inside Phone.waitFor.
 */
package com.calrilin.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.calrilin.R;
import com.calrilin.Screens;
import com.calrilin.StubServers;
import com.calrilin.app.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 3: signing in with email, and asking for a password reset. */
@RunWith(RobolectricTestRunner.class)
public class EmailSigninTest {
	@Before
	public void servers() {
		StubServers.start();
	}

	@Test
	public void theRightPasswordLandsOnTheProfile() throws Exception {
		String name = Phone.unique("sig");
		Phone.serverUser(name + "@example.com", "secret1");
		ActivityController<MainActivity> main = Phone.enter(false, name + "@example.com");
		// After the full sign-in flow, the main screen must show the user's name, which is the
		// part of the email before the at sign.
		Phone.waitFor(() -> Screens.visibleTexts(main.get()).toString().contains(name));
	}

	@Test
	public void aProfileFetchLostToTheNetworkIsReportedAndSigningInAgainWorks() throws Exception {
		String email = Phone.unique("lost") + "@example.com";
		Phone.serverUser(email, "secret1");
		Activity launcher = Phone.signInScreen(R.id.btn_launch_signin);
		ConnectivityManager network = (ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored for the second attempt.
		NetworkInfo connected = network.getActiveNetworkInfo();
		Phone.type(launcher, R.id.editSigninEmail, email);
		Phone.type(launcher, R.id.editSigninPassword, "secret1");
		Phone.click(launcher, R.id.btn_signin);
		Activity creation = Phone.next(launcher);
		// The network goes away after the started activity is created but before its result
		// reaches the launcher, so the request that follows the result is the one that fails.
		shadowOf(network).setActiveNetworkInfo(null);
		Phone.returnResult(launcher, creation);
		Phone.waitFor(() -> Phone.dialogMessage().equals(launcher.getString(R.string.auth_error_dialog_request_failed)));
		// After the failure the launcher stays open, so the user can try again on the same screen.
		assertFalse(launcher.isFinishing());

		shadowOf(network).setActiveNetworkInfo(connected);
		Phone.click(launcher, R.id.btn_signin);
		// The second attempt again starts an activity and returns its result; with the network
		// back, the launcher finishes.
		Phone.returnResult(launcher, Phone.next(launcher));
		Phone.waitFor(launcher::isFinishing);
	}

	@Test
	public void aWrongPasswordShowsTheServersErrorAndAnEmptyFieldIsCheckedFirst() throws Exception {
		String email = Phone.unique("wrong") + "@example.com";
		Phone.serverUser(email, "secret1");
		Activity launcher = Phone.signInScreen(R.id.btn_launch_signin);
		Phone.type(launcher, R.id.editSigninEmail, email);
		Phone.click(launcher, R.id.btn_signin);
		// An empty password is refused with a toast before any request is sent.
		assertEquals(launcher.getString(R.string.auth_error_dialog_nouser_nopwd), ShadowToast.getTextOfLatestToast());

		Phone.type(launcher, R.id.editSigninPassword, "not-the-password");
		Phone.click(launcher, R.id.btn_signin);
		// The progress layout hides when the request ends, and the server's own message is then
		// shown unchanged.
		Phone.waitFor(() -> launcher.findViewById(R.id.signinProgressBarLayout).getVisibility() != View.VISIBLE);
		assertEquals("Invalid email or password.", Phone.dialogMessage());
	}

	@Test
	public void forgotPasswordConfirmsAKnownEmailAndReportsAnUnknownOne() throws Exception {
		String email = Phone.unique("forgot") + "@example.com";
		Phone.serverUser(email, "secret1");
		Activity launcher = Phone.signInScreen(R.id.btn_launch_signin);

		resetPassword(launcher, email);
		Phone.waitFor(() -> Phone.dialogMessage().contains(email));
		// The message is the first string, a space, the email, a newline, then the second string.
		assertEquals(launcher.getString(R.string.auth_error_dialog_forgot_submitted_1) + " " + email + "\n"
				+ launcher.getString(R.string.auth_error_dialog_forgot_submitted_2), Phone.dialogMessage());

		resetPassword(launcher, Phone.unique("nobody") + "@example.com");
		String failed = launcher.getString(R.string.auth_error_dialog_forget_failed);
		// An unknown email is reported through a toast, which arrives only after the request, so
		// the test waits for it.
		Phone.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void resetPassword(Activity launcher, String email) {
		Phone.click(launcher, R.id.forgot_password);
		// The reset dialog is found through the fragment manager by its tag, so this tag must
		// match the one the screen uses.
		DialogFragment fragment = (DialogFragment) ((FragmentActivity) launcher).getSupportFragmentManager()
				.findFragmentByTag("PasswordReset");
		Dialog dialog = fragment.getDialog();
		((EditText) dialog.findViewById(R.id.edt_forgot_password_email)).setText(email);
		dialog.findViewById(R.id.btn_forgot_password_submit).performClick();
		// Idling lets the dismiss posted by the submit run before the check; the dialog must close
		// at once, before the server answers.
		ShadowLooper.idleMainLooper();
		assertTrue(!dialog.isShowing());
	}
}
