/*
 * Stand-in for the Facebook login SDK's access token: the token string and the id of the person it
 * was issued to.
 */
package com.facebook;

public class AccessToken {
	private final String mToken;
	private final String mUserId;

	public AccessToken(String token, String userId) {
		mToken = token;
		mUserId = userId;
	}

	public String getToken() {
		return mToken;
	}

	public String getUserId() {
		return mUserId;
	}
}
