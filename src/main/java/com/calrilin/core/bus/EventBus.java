package com.calrilin.core.bus;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's Otto bus. postToMain hands an event to the main thread before posting it, so
 * subscribers that touch views may be reached from any thread.
 */
public class EventBus extends Bus {

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public EventBus(ThreadEnforcer enforcer) {
		super(enforcer);
	}

	public void postToMain(final Object event) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				post(event);
			}
		});
	}
}
