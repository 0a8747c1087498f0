/*
 * Starts the app's singletons in onCreate: one fixed pool of four threads is shared by the request
 * factory and the task factory, and the queue managers are created after both. The application
 * context is kept in a static, so code without a Context reaches it through getContext, which
 * gives null until onCreate has run. As the API client's IClientBridge it supplies the platform
 * name and version, the app version, network state, a way to post work to the main thread, logging
 * and the locale.
 */
package com.calrilin;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calrilin.app.upgrade_3_11_4.UpgradeTout;
import com.calrilin.auth.SessionManager;
import com.calrilin.provider.sync.SyncManager;
import com.calrilin.queue.QueueManager;
import com.calrilin.queue.processqueue.ProcessQueueManager;
import com.calrilin.queue.uploadqueue.UploadQueueManager;
import com.calrilin.task.SimpleTaskFactory;
import com.calrilin.toutapiclient.IClientBridge;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: sets up the session, the API client, the task factory and the queues, and is
 * the platform bridge the API client runs on.
 */
public class ToutApplication extends Application implements IClientBridge {

	/** Threads of the shared pool; watcher runnables block theirs while they wait. */
	private static final int THREAD_POOL_SIZE = 4;

	/**
	 * Set once in onCreate; null before then.
	 */
	private static Context sContext = null;

	/**
	 * Bound to the main looper, so runnables posted through runOnUiThread run on the UI thread
	 * whichever thread posts them.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private SessionManager mSessionManager = null;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = getApplicationContext();

		// The same pool goes to both factories below, so their jobs compete for these four
		// threads.
		final ExecutorService executorService = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

		mSessionManager = SessionManager.createInstance(this);
		// Host, port, SSL flag, client id, secret and scope all come from app resources, so they
		// can change without touching this code.
		ToutBaseRequestFactory.createInstance(this, executorService).init(
				getString(R.string.api_host),
				getResources().getInteger(R.integer.api_port),
				getResources().getBoolean(R.bool.api_ssl),
				getString(R.string.api_client_id),
				getString(R.string.api_client_secret),
				getString(R.string.api_scope));
		SimpleTaskFactory.createInstance(this, executorService);

		// QueueManager's constructor reaches both of these.
		ProcessQueueManager.createInstance(this);
		UploadQueueManager.createInstance(this);
		QueueManager.createInstance(this);

		// Runs after every manager above has been created.
		UpgradeTout.checkForUpdate(this);
	}

	public static Context getContext() {
		return sContext;
	}

	public static SyncManager getSyncManager() {
		// Returns whatever SyncManager.createInstance gives on each call; no reference is kept
		// here.
		return SyncManager.createInstance();
	}

	public SessionManager getSessionManager() {
		return mSessionManager;
	}

	public void setUserId(String userId) {
		// Reaches the factory created in onCreate, so it must not be called before onCreate has
		// run.
		ToutBaseRequestFactory.getInstance().setUserUid(userId);
	}

	@Override
	public String getPlatformName() {
		return "AndroidOS";
	}

	@Override
	public String getPlatformVersion() {
		return Build.VERSION.RELEASE;
	}

	@Override
	public String getAppVersion() {
		try {
			// The versionName declared for this package; null if the package lookup fails.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@Override
	public boolean isNetworkActive() {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// False both when there is no active network and when one exists but is not connected.
		return networkInfo != null && networkInfo.isConnected();
	}

	@Override
	public void runOnUiThread(Runnable run) {
		// post only queues the runnable, so it never runs inline, even when the caller is already
		// on the main thread.
		mMainHandler.post(run);
	}

	/** The API client's log output. */
	@Override
	public void showMessage(String title, String msg, Throwable t) {
		// The title is used as the log tag.
		Log.i(title, msg, t);
	}

	@Override
	public Locale getLocale() {
		// The primary locale of the current resource configuration.
		return getResources().getConfiguration().locale;
	}
}
