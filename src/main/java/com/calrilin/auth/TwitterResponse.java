/*
 * Holds the outcome of one TwitterManager call: the success flag, an error message on failure, and
 * either the login page URL from showLoginPage or the access token from doOauth; unset fields stay
 * false or null.
 */
package com.calrilin.auth;

import twitter4j.auth.AccessToken;

public class TwitterResponse {

	private boolean isSuccessful;
	private String mErrorMsg;
	private String mUrl;
	private AccessToken mAccessToken;
	
	public boolean isSuccessful() {
		return isSuccessful;
	}
	public void setSuccessful(boolean isSuccessful) {
		this.isSuccessful = isSuccessful;
	}
	public String getmErrorMsg() {
		return mErrorMsg;
	}
	public void setmErrorMsg(String mErrorMsg) {
		this.mErrorMsg = mErrorMsg;
	}
	public String getmUrl() {
		return mUrl;
	}
	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}
	public AccessToken getmAccessToken() {
		return mAccessToken;
	}
	public void setmAccessToken(AccessToken mAccessToken) {
		this.mAccessToken = mAccessToken;
	}
}
