/*
 * Drives sign-in with Facebook and Twitter under Robolectric, against stub servers, from the
 * launcher screen that the main activity opens, and checks the outcome by fetching the signed-in
 * user from the server. Setup leaves mMain stopped behind mLauncher with the provider buttons
 * showing. Each test taps a provider button and then calls landOnProfile, which hands results from
 * the sign-in screen to the launcher and from the launcher to main. It needs both fields to point
 * at the screens currently in play. The Twitter test reaches the grant through twitterWebStep,
 * which answers the web view's authorize page itself.
 */
package com.calrilin.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.calrilin.R;
import com.calrilin.Screens;
import com.calrilin.StubServers;
import com.calrilin.app.activity.AccountCreationActivity;
import com.calrilin.app.activity.AuthenticateLauncherActivity;
import com.calrilin.app.activity.MainActivity;
import com.calrilin.core.activity.TwitterWebViewActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: signing in with Facebook (the stand-in SDK) and with Twitter (twitter4j and its web step). */
@RunWith(RobolectricTestRunner.class)
public class SocialSigninTest {
	/**
	 * Kept as a controller, not an activity, so that landOnProfile can restart and resume main
	 * once the launcher has finished.
	 */
	private ActivityController<MainActivity> mMain;
	/**
	 * The launcher every helper acts on; the recreation test replaces it, so the helpers follow
	 * the recreated screen.
	 */
	private Activity mLauncher;

	@Before
	public void socialScreen() throws Exception {
		StubServers.start();
		mMain = Phone.launchApp();
		mLauncher = Phone.next(mMain.get());
		// Main is paused and stopped as it would be behind the launcher; landOnProfile relies on
		// this when it calls restart and resume.
		mMain.pause().stop();
		Phone.click(mLauncher, R.id.btn_launch_signin);
		Phone.click(mLauncher, R.id.btn_other);
	}

	@Test
	public void facebookSignsInThroughTheFacebookGrant() throws Exception {
		Phone.click(mLauncher, R.id.btn_signin_facebook);
		assertEquals("facebook_id", landOnProfile().getJSONObject("authorizations").names().get(0));
	}

	@Test
	public void facebookSignsInOnceOnTheScreenRecreatedWhileItsLoginWasAnswered() throws Exception {
		// A second launcher is built from the same intent because only a controller can recreate
		// it; the one in mLauncher came without one.
		ActivityController<AuthenticateLauncherActivity> launcher = Robolectric.buildActivity(
				AuthenticateLauncherActivity.class, mLauncher.getIntent()).setup();
		Phone.click(launcher.get(), R.id.btn_launch_signin);
		Phone.click(launcher.get(), R.id.btn_other);
		Phone.click(launcher.get(), R.id.btn_signin_facebook);
		// While the main looper is idle, nothing has been posted yet, so the loop ends once the
		// login answer is queued for the main thread; the recreation then happens with that answer
		// still pending.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			Thread.sleep(10); // until the answer waits for the main thread
		}
		mLauncher = launcher.recreate().get();
		Phone.click(mLauncher, R.id.btn_signin_facebook);
		assertEquals("facebook_id", landOnProfile().getJSONObject("authorizations").names().get(0));
		// Drains every start the recreated launcher recorded; none may be account creation, so the
		// answered login must not be taken for a new user.
		for (Intent started; (started = shadowOf(mLauncher).getNextStartedActivity()) != null;) {
			assertNotEquals(AccountCreationActivity.class.getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void twitterSignsInThroughItsWebStepAndTheTwitterGrantAlsoAfterAFailedAttempt() throws Exception {
		ConnectivityManager network = (ConnectivityManager) Phone.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connection can be put back after the failed attempt.
		NetworkInfo connected = network.getActiveNetworkInfo();
		twitterWebStep(Phone.unique("tw"));
		// The network is removed only after the web step has handed back its result, so the
		// failure falls on the grant that follows, and the test waits for the launcher's
		// connect-failure toast.
		shadowOf(network).setActiveNetworkInfo(null);
		String lost = mLauncher.getString(R.string.auth_unable_to_connect_to_tout);
		Phone.waitFor(() -> lost.equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(network).setActiveNetworkInfo(connected);

		// A fresh screen name makes the second attempt a user the server hasn't seen; the server
		// stores it lowercased, as the check below expects.
		String screenName = Phone.unique("tw");
		twitterWebStep(screenName);
		assertEquals(screenName.toLowerCase(), landOnProfile().getString("username"));
	}

	/** The Twitter button, then the authorize page in the web view as the user's browser answers it. */
	private void twitterWebStep(String screenName) throws Exception {
		Phone.click(mLauncher, R.id.btn_signin_twitter);
		Activity web = Phone.next(mLauncher);
		assertTrue(web instanceof TwitterWebViewActivity);
		WebView webView = (WebView) web.findViewById(R.id.webView);
		// The authorize page's URL is submitted with the screen name, and the helper returns the
		// callback URL the browser would be sent to.
		String callback = Phone.submitForm(shadowOf(webView).getLastLoadedUrl(), "screen_name", screenName);
		// Starting the callback page is what makes the web screen finish; the next line checks
		// that it did.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, callback, null);
		assertTrue(web.isFinishing());
		Phone.returnResult(mLauncher, web);
	}

	/** Follows the sign-in to the profile screen; returns the signed-in user as the server has it. */
	private JSONObject landOnProfile() throws Exception {
		// The screen the launcher opened after the grant returns its result to the launcher before
		// the launcher can finish.
		Phone.returnResult(mLauncher, Phone.next(mLauncher));
		Phone.waitFor(mLauncher::isFinishing);
		Phone.returnResult(mMain.get(), mLauncher);
		mMain.restart().resume();
		// The user comes from the server through the stored token, not from the screen, so the
		// check covers what the grant created.
		JSONObject me = new JSONObject(Phone.call("GET", "api/v1/me", Phone.token(), null)).getJSONObject("user");
		Phone.waitFor(() -> Screens.visibleTexts(mMain.get()).toString().contains(me.getString("username")));
		return me;
	}
}
