package com.calrilin.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.EditText;

import com.calrilin.R;
import com.calrilin.app.activity.MainActivity;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.sync.ToutSyncService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part in the sign-in tests: starts the activities the app starts and hands
 * their results back, waits for the app's requests, and does what Android's sync manager does for
 * a requested sync.
 */
public final class Phone {
	static final String API = "http://127.0.0.1:18080/";

	private Phone() {
	}

	/** Idles the main looper until the condition holds; the app's requests answer from workers. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		final long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting");
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** Launches the app from its launcher activity, which sends a new user to sign in. */
	static ActivityController<MainActivity> launchApp() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Starts the activity that the caller started last (waiting for it) and returns it. */
	static Activity next(final Activity caller) throws Exception {
		waitFor(() -> shadowOf(caller).peekNextStartedActivity() != null);
		return start(shadowOf(caller).getNextStartedActivity());
	}

	static Activity start(Intent intent) throws Exception {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			ShadowLooper.idleMainLooper();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hands the finished callee's result to its caller, as Android does. */
	static void returnResult(Activity caller, Activity callee) {
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
				shadowOf(callee).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Registers (or signs in) through the app's own screens from its start, with password
	 * "secret1"; returns the main screen resumed after it.
	 */
	static ActivityController<MainActivity> enter(boolean register, String email) throws Exception {
		ActivityController<MainActivity> main = launchApp();
		Activity launcher = next(main.get());
		main.pause().stop();
		click(launcher, register ? R.id.btn_launch_register : R.id.btn_launch_signin);
		type(launcher, register ? R.id.editRegisterEmail : R.id.editSigninEmail, email);
		type(launcher, register ? R.id.editRegisterPassword : R.id.editSigninPassword, "secret1");
		click(launcher, register ? R.id.btn_register : R.id.btn_signin);
		returnResult(launcher, next(launcher));
		waitFor(launcher::isFinishing);
		returnResult(main.get(), launcher);
		return main.restart().resume();
	}

	/** The signed-in account's token, as AccountManager keeps it. */
	static String token() {
		AccountManager accounts = AccountManager.get(app());
		return accounts.peekAuthToken(accounts.getAccountsByType(ToutAuthenticator.ACCOUNT_TYPE)[0],
				ToutAuthenticator.AUTH_TOKEN_TYPE);
	}

	static int rows(String table) {
		try (Cursor cursor = app().getContentResolver().query(ToutContentProvider.getTableUri(table), null, null, null, null)) {
			return cursor.getCount();
		}
	}

	/** The sign-in screen a new user meets when launching the app, with the given form opened. */
	static Activity signInScreen(int launchButton) throws Exception {
		Activity launcher = next(launchApp().get());
		click(launcher, launchButton);
		return launcher;
	}

	/** Message of the latest alert dialog, "" before any. */
	static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** A user made on the server as another client would; returns the access token. */
	static String serverUser(String email, String password) throws Exception {
		String body = call("POST", "oauth/token", null, "grant_type=password&autocreate_user=true&email=" + email
				+ "&password=" + password);
		return new JSONObject(body).getString("access_token");
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Android's sync manager (the system) for the syncs the app requested: binds the sync service
	 * of the provider's authority and starts a sync with the request's extras.
	 */
	public static boolean runRequestedSync(Account account) throws Exception {
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, ToutContentProvider.AUTHORITY, true);
		if (status.syncRequests == 0) {
			return false;
		}
		status.syncRequests = 0;
		Intent bind = new Intent("android.content.SyncAdapter");
		ToutSyncService service = Robolectric.buildService(ToutSyncService.class, bind).create().get();
		int caller = Binder.getCallingUid();
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		try {
			ISyncAdapter.Stub.asInterface(service.onBind(bind)).startSync(null, ToutContentProvider.AUTHORITY, account,
					new Bundle(status.syncExtras));
		} finally {
			ShadowBinder.setCallingUid(caller);
		}
		return true;
	}

	/** A call to the API stand-in as another client (another user's phone); returns the body. */
	static String call(String method, String path, String token, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(API + path).openConnection();
		connection.setRequestMethod(method);
		if (token != null) {
			connection.setRequestProperty("Authorization", "Bearer " + token);
		}
		if (form != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString("UTF-8");
	}

	/**
	 * The user's browser on a page with one form: loads the page, fills the field and submits the
	 * form with its hidden fields; returns where the answer redirects to.
	 */
	static String submitForm(String page, String field, String value) throws Exception {
		String html = new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(html);
		assertTrue(html, action.find());
		StringBuilder form = new StringBuilder(field + "=" + URLEncoder.encode(value, "UTF-8"));
		Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(html);
		while (hidden.find()) {
			form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(page), action.group(1)).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		assertEquals(302, connection.getResponseCode());
		return connection.getHeaderField("Location");
	}

	static String unique(String prefix) {
		return prefix + (System.nanoTime() % 1000000000L);
	}

	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
