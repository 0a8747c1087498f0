/*
 * Creates one ToutSyncAdapter when the service starts and answers every bind with that adapter's
 * binder.
 */
package com.calrilin.provider.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the sync framework to reach ToutSyncAdapter.
 */
public class ToutSyncService extends Service {
	private ToutSyncAdapter mSyncAdapter;

	@Override
	public void onCreate() {
		// onCreate runs before any onBind, so onBind always finds the adapter set.
		mSyncAdapter = new ToutSyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mSyncAdapter.getSyncAdapterBinder();
	}
}
