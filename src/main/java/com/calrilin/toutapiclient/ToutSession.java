package com.calrilin.toutapiclient;

/**
 * Manages the current ToutAPI session for a user.
 *
 */
public class ToutSession {

	private static ToutSession mInstance = null;
	/**
	 * Held in a static field, so one token is shared process-wide; it stays null until init is
	 * called.
	 */
	private static String mAuthToken = null;
	
	/**
	 * Creates a new session manager.
	 */
	private ToutSession() {}
	
	/**
	 * Returns a singleton instance of this session manager.
	 */
	public static ToutSession getInstance() {
		if (mInstance == null) {
			mInstance = new ToutSession();
		}
		return mInstance;
	}
	
	/**
	 * Returns the user's authentication token.
	 */
	public String getAuthToken() {
		return mAuthToken;
	}
	
	/**
	 * Set the auth token information for the current Tout user.
	 * @param authToken the authentication token of the user.
	 */
	public void init(String authToken) {
		mAuthToken = authToken;
	}
}
