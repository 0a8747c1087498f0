/*
 * Persists the token, secret and screen name of a twitter4j AccessToken in one private preferences
 * file and rebuilds a token from the first two; the getters return null until storeAccessToken has
 * run for that file.
 */
package com.calrilin.auth;

import android.content.Context;
import android.content.SharedPreferences;

import twitter4j.auth.AccessToken;

/**
 * The Twitter access token and screen name of the last Twitter sign-in, kept in private
 * preferences.
 */
public class TwitterSession {

	private static final String PREF_NAME = "twitter_session";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_TOKEN_SECRET = "access_token_secret";
	private static final String KEY_SCREEN_NAME = "screen_name";

	private final SharedPreferences mPreferences;

	public TwitterSession(Context context) {
		mPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public void storeAccessToken(AccessToken accessToken) {
		// commit writes to disk before it returns, and all three keys change in one edit.
		mPreferences.edit()
				.putString(KEY_TOKEN, accessToken.getToken())
				.putString(KEY_TOKEN_SECRET, accessToken.getTokenSecret())
				.putString(KEY_SCREEN_NAME, accessToken.getScreenName())
				.commit();
	}

	/** Null when no token has been stored. */
	public AccessToken getAccessToken() {
		final String token = mPreferences.getString(KEY_TOKEN, null);
		final String secret = mPreferences.getString(KEY_TOKEN_SECRET, null);
		// The screen name is not passed into the rebuilt token; getUsername reads it separately.
		return token != null && secret != null ? new AccessToken(token, secret) : null;
	}

	public String getUsername() {
		return mPreferences.getString(KEY_SCREEN_NAME, null);
	}
}
