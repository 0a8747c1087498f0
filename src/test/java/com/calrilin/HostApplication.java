package com.calrilin;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.calrilin.auth.SessionManager;
import com.calrilin.queue.processqueue.ProcessQueueService;
import com.calrilin.queue.uploadqueue.UploadQueueService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * The app under Robolectric's host (robolectric.properties names it): ToutApplication itself, with
 * what Android's host does for it and Robolectric does not — creating the app's bound services, so
 * that bindService hands back their binders — and starting each run in a fresh process, without
 * the session that the last test's run left in SessionManager's static instance.
 */
public class HostApplication extends ToutApplication {
	private static boolean sRunBefore = false;

	@Override
	public void onCreate() {
		if (sRunBefore) {
			SessionManager.getInstance().destroy();
		}
		sRunBefore = true;
		bindable(ProcessQueueService.class);
		bindable(UploadQueueService.class);
		super.onCreate();
	}

	private void bindable(Class<? extends Service> serviceClass) {
		Intent intent = new Intent(this, serviceClass);
		Service service = Robolectric.buildService(serviceClass, intent).create().get();
		Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(this, serviceClass), service.onBind(intent));
	}
}
