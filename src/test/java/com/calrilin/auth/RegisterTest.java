/*
 * Drives registration from a fresh app start. MainActivity sends a new user to the launcher, where
 * the register form is filled and submitted, and the Phone helpers start and answer each activity
 * the app starts. A successful registration leads to the onboarding screen, stores the account and
 * one User row, and requests a sync. A taken or malformed email leaves no account.
 */
package com.calrilin.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.calrilin.R;
import com.calrilin.Screens;
import com.calrilin.StubServers;
import com.calrilin.app.activity.MainActivity;
import com.calrilin.app.activity.OnBoardingActivity;
import com.calrilin.provider.ToutContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 1: registering with email and password from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	@Before
	public void servers() {
		StubServers.start();
	}

	@Test
	public void registerStoresTheAccountShowsOnboardingAndLandsOnTheProfile() throws Exception {
		ActivityController<MainActivity> main = Phone.launchApp();
		Activity launcher = Phone.next(main.get());
		// The main screen is paused and stopped while the launcher is in front, and is restarted
		// only after it receives the launcher's result.
		main.pause().stop();
		Phone.click(launcher, R.id.btn_launch_register);
		String name = Phone.unique("reg");
		Phone.type(launcher, R.id.editRegisterEmail, name + "@example.com");
		Phone.type(launcher, R.id.editRegisterPassword, "secret1");
		Phone.click(launcher, R.id.btn_register);

		// The first activity started after submitting has its result handed back, and the launcher
		// then starts onboarding.
		Phone.returnResult(launcher, Phone.next(launcher));
		Activity onboarding = Phone.next(launcher);
		assertTrue(onboarding instanceof OnBoardingActivity);
		assertEquals(3, ((ViewPager) onboarding.findViewById(R.id.viewPager)).getAdapter().getCount());
		assertTrue(Screens.visibleTexts(onboarding).contains("TextView: " + onboarding.getString(R.string.onboarding_page_1)));
		// By the time onboarding shows, the launcher has already finished itself.
		assertTrue(launcher.isFinishing());

		Account account = AccountManager.get(launcher).getAccountsByType(ToutAuthenticator.ACCOUNT_TYPE)[0];
		assertEquals(name + "@example.com", account.name);
		assertEquals(1, Phone.rows("User"));
		// Registering requests at least one sync for the account on the provider's authority.
		assertTrue(ShadowContentResolver.getStatus(account, ToutContentProvider.AUTHORITY).syncRequests > 0);

		Phone.returnResult(main.get(), launcher);
		main.restart().resume();
		// The profile loads from a worker, so the test waits for the name to appear.
		Phone.waitFor(() -> Screens.visibleTexts(main.get()).toString().contains(name));
	}

	@Test
	public void aTakenOrMalformedEmailIsRefusedWithItsMessage() throws Exception {
		String email = Phone.unique("taken") + "@example.com";
		Phone.serverUser(email, "secret1");
		Activity launcher = Phone.signInScreen(R.id.btn_launch_register);
		Phone.type(launcher, R.id.editRegisterPassword, "secret1");

		Phone.type(launcher, R.id.editRegisterEmail, "not-an-email");
		Phone.click(launcher, R.id.btn_register);
		// A malformed email is refused with a toast before any request is made.
		assertEquals(launcher.getString(R.string.malformed_email), ShadowToast.getTextOfLatestToast());

		Phone.type(launcher, R.id.editRegisterEmail, email);
		Phone.click(launcher, R.id.btn_register);
		// The progress layout hides once the server answers; the message for the taken email then
		// comes from the server.
		Phone.waitFor(() -> launcher.findViewById(R.id.registerProgressbarLayout).getVisibility() != android.view.View.VISIBLE);
		assertEquals("Email has already been taken.", Phone.dialogMessage());
		// A refused registration must not store any account.
		assertFalse(AccountManager.get(launcher).getAccountsByType(ToutAuthenticator.ACCOUNT_TYPE).length > 0);
	}
}
