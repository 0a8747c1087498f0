/*
 * Stand-in for the Facebook login SDK's callback manager. The stand-in LoginManager answers its
 * callback itself, so no activity result is ever Facebook's.
 */
package com.facebook;

import android.content.Intent;

public class CallbackManager {
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
