/*
 * Stands in for the system account manager. Before each test it binds ToutAuthenticatorService
 * through the authenticator intent and keeps the binder interface. The tests then call addAccount
 * or getAuthToken with a response stub that stores whatever the authenticator answers. addAccount
 * answers with an intent, which openLoginScreen starts as a real activity; the tests fill its form
 * and wait for it to finish, and by then the answer bundle holds the new account or an error.
 * Every answer overwrites the shared mAnswer field, so each assertion reads only the latest one.
 */
package com.calrilin.auth;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calrilin.R;
import com.calrilin.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: an account added from the system's settings (AccountManager.addAccount for calrilin.com),
 * with the test in the account manager's place: it binds the authenticator service, opens the
 * screen it answers with, and passes on the screen's result.
 */
@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {
	/**
	 * Binder interface of the authenticator, rebuilt for every test by bindAuthenticator.
	 */
	private IAccountAuthenticator mAuthenticator;
	/**
	 * Last bundle handed back through any response stub; an error is stored as a bundle holding
	 * only KEY_ERROR_MESSAGE.
	 */
	private Bundle mAnswer;

	@Before
	public void bindAuthenticator() {
		// The stub servers are started before any test step, because the tests create users and
		// sign in against them.
		StubServers.start();
		// The caller is the system's account manager, which holds this permission.
		shadowOf(Phone.app()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		// This is the action used to bind an account authenticator, and the same intent is passed
		// on to onBind.
		Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
		mAuthenticator = IAccountAuthenticator.Stub.asInterface(
				Robolectric.buildService(ToutAuthenticatorService.class, bind).create().get().onBind(bind));
	}

	@Test
	public void signingUpThereAddsTheAccountWhoseTokenIsThenHandedOut() throws Exception {
		String email = Phone.unique("add") + "@example.com";
		Activity login = openLoginScreen();
		Phone.type(login, R.id.authentication_email, email);
		Phone.type(login, R.id.authentication_password, "secret1");
		Phone.click(login, R.id.authentication_submit);
		Phone.waitFor(login::isFinishing);
		assertEquals(email, mAnswer.getString(AccountManager.KEY_ACCOUNT_NAME));
		String token = mAnswer.getString(AccountManager.KEY_AUTHTOKEN);

		// Asking for the token of the account just added must hand back the same token that the
		// sign-up returned.
		mAuthenticator.getAuthToken(response(), new Account(email, ToutAuthenticator.ACCOUNT_TYPE),
				ToutAuthenticator.AUTH_TOKEN_TYPE, new Bundle());
		assertEquals(token, mAnswer.getString(AccountManager.KEY_AUTHTOKEN));
	}

	@Test
	public void loggingInThereAddsTheAccountAndASecondOneIsRefused() throws Exception {
		String email = Phone.unique("addlogin") + "@example.com";
		Phone.serverUser(email, "secret1");
		Activity login = openLoginScreen();
		// The form-action link is clicked once before the fields are filled, which moves the
		// screen off its first form.
		Phone.click(login, R.id.tv_clickable_auth_form_action);
		Phone.type(login, R.id.authentication_email, email);
		Phone.type(login, R.id.authentication_password, "secret1");
		Phone.click(login, R.id.authentication_submit);
		Phone.waitFor(login::isFinishing);
		assertEquals(email, mAnswer.getString(AccountManager.KEY_ACCOUNT_NAME));

		// With one account now stored, a second addAccount must answer with the only-one-account
		// error instead of an intent.
		mAuthenticator.addAccount(response(), ToutAuthenticator.ACCOUNT_TYPE, null, null, new Bundle());
		assertEquals(login.getString(R.string.auth_error_only_one_account), mAnswer.getString(AccountManager.KEY_ERROR_MESSAGE));
	}

	@Test
	public void forgotPasswordThereAsksAResetForTheTypedEmail() throws Exception {
		String email = Phone.unique("addforgot") + "@example.com";
		Phone.serverUser(email, "secret1");
		Activity login = openLoginScreen();
		Phone.click(login, R.id.tv_clickable_auth_form_action);
		// A second click on the same link asks for a reset; because the email field is still
		// empty, it shows the valid-email prompt instead.
		Phone.click(login, R.id.tv_clickable_auth_form_action);
		assertEquals(login.getString(R.string.auth_valid_email), Phone.dialogMessage());

		Phone.type(login, R.id.authentication_email, email);
		Phone.click(login, R.id.tv_clickable_auth_form_action);
		// The reset request answers from a worker, so the test waits until the dialog names the
		// typed email.
		Phone.waitFor(() -> Phone.dialogMessage().contains(email));
		assertEquals(login.getString(R.string.auth_error_dialog_forgot_submitted_1) + " " + email + "\n"
				+ login.getString(R.string.auth_error_dialog_forgot_submitted_2), Phone.dialogMessage());
	}

	/**
	 * Precondition: addAccount must answer with a KEY_INTENT bundle; if it answers with an error,
	 * the intent is null and starting it fails.
	 */
	private Activity openLoginScreen() throws Exception {
		mAuthenticator.addAccount(response(), ToutAuthenticator.ACCOUNT_TYPE, null, null, new Bundle());
		return Phone.start((Intent) mAnswer.getParcelable(AccountManager.KEY_INTENT));
	}

	/** The account manager's side: keeps the last answer. */
	private IAccountAuthenticatorResponse response() {
		// Each call returns a new stub, but all of them write the same mAnswer field;
		// onRequestContinued records nothing.
		return new IAccountAuthenticatorResponse.Stub() {
			@Override
			public void onResult(Bundle result) {
				mAnswer = result;
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int code, String message) {
				mAnswer = new Bundle();
				mAnswer.putString(AccountManager.KEY_ERROR_MESSAGE, message);
			}
		};
	}
}
