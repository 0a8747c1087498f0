package com.calrilin.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.calrilin.R;
import com.calrilin.StubServers;
import com.calrilin.app.activity.AuthenticateLauncherActivity;
import com.calrilin.app.activity.MainActivity;
import com.calrilin.auth.Phone;
import com.calrilin.auth.SessionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Starts the app and registers a new user through its own screens, as a person would: launcher,
 * Register, email and password, then back on the main screen. Also plays the phone's parts the
 * tests need: waiting while the app's requests answer, and running the syncs the app requests.
 */
final class SignIn {
	private SignIn() {
	}

	/** A new user with a unique email ending in the given domain, signed in; MainActivity resumed. */
	static ActivityController<MainActivity> newUser(String name, String domain) throws Exception {
		StubServers.start();
		final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		final Intent login = Shadows.shadowOf(main.get()).getNextStartedActivityForResult().intent;
		main.pause().stop();
		final AuthenticateLauncherActivity auth = Robolectric.buildActivity(AuthenticateLauncherActivity.class,
				login).setup().get();
		auth.findViewById(R.id.btn_launch_register).performClick();
		ShadowLooper.idleMainLooper();
		((EditText) auth.findViewById(R.id.editRegisterEmail)).setText(name + System.nanoTime() + domain);
		((EditText) auth.findViewById(R.id.editRegisterPassword)).setText("secret");
		auth.findViewById(R.id.btn_register).performClick();
		final ShadowActivity shadowAuth = Shadows.shadowOf(auth);
		await("account creation", () -> shadowAuth.peekNextStartedActivityForResult() != null);
		final Intent create = shadowAuth.getNextStartedActivityForResult().intent;
		final Activity creation = Robolectric.buildActivity(activityClass(create), create).setup().get();
		final ShadowActivity shadowCreation = Shadows.shadowOf(creation);
		shadowAuth.receiveResult(create, shadowCreation.getResultCode(), shadowCreation.getResultIntent());
		await("sign-in", auth::isFinishing);
		Shadows.shadowOf(main.get()).receiveResult(login, shadowAuth.getResultCode(), shadowAuth.getResultIntent());
		main.restart().resume().visible();
		ShadowLooper.idleMainLooper();
		return main;
	}

	/** Android's sync manager for a sync the app requested for the signed-in account. */
	static boolean runRequestedSync() throws Exception {
		return Phone.runRequestedSync(SessionManager.getInstance().getUserAccount());
	}

	/**
	 * Runs the main looper, its clock moving on, until done holds, while the app's worker threads
	 * run; fails after 10 s.
	 */
	static void await(String what, Condition done) throws Exception {
		final long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (done.holds()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
