/*
 * Stand-in for the Facebook login SDK's LoginManager. Facebook's sign-in service is not rebuilt:
 * a login completes at once, with no network, through the registered callback with an access token
 * for the person signing in on this device (the same person until logOut).
 */
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

public class LoginManager {
	private static final LoginManager INSTANCE = new LoginManager();
	private FacebookCallback<LoginResult> mCallback;
	private AccessToken mCurrentToken;

	public static LoginManager getInstance() {
		return INSTANCE;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		mCallback = callback;
	}

	public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
		if (mCurrentToken == null) {
			String userId = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits()) % 1000000000000L);
			mCurrentToken = new AccessToken("fb-" + userId, userId);
		}
		final FacebookCallback<LoginResult> callback = mCallback;
		final LoginResult result = new LoginResult(mCurrentToken);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess(result);
			}
		});
	}

	public void logOut() {
		mCurrentToken = null;
	}
}
