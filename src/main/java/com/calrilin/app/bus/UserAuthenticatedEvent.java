package com.calrilin.app.bus;

/**
 * Posted on the Otto bus when the user's authentication is confirmed or lost.
 */
public class UserAuthenticatedEvent {

	private final boolean mAuthValid;

	public UserAuthenticatedEvent(boolean authValid) {
		mAuthValid = authValid;
	}

	public boolean isAuthValid() {
		return mAuthValid;
	}
}
