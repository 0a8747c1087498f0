/*
 * Hosts ToutAuthenticator for the Android account framework, creating it in onCreate and returning
 * its binder on every bind.
 */
package com.calrilin.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ToutAuthenticatorService extends Service {
	private ToutAuthenticator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new ToutAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
