package com.calrilin.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.calrilin.ToutApplication;

/**
 * Holds the registered user id in memory and announces each change as a local broadcast. The id
 * starts as "" rather than null.
 */
public class RegisteredUserManager {
	//--------------------------------------------------
	//	Local events
	//--------------------------------------------------
	private static final String LOCAL_EVENT_REGISTERED_USER_CHANGED = "tout_event_registered_user_changed";
	private static final String LOCAL_EXTRA_OLD_REGISTERED_USER_ID = "tout_extra_old_registered_user_id";
	private static final String LOCAL_EXTRA_NEW_REGISTERED_USER_ID = "tout_extra_new_registered_user_id";
	//--------------------------------------------------

	private String mUserId = "";

	protected static final RegisteredUserManager Instance = new RegisteredUserManager();

	private RegisteredUserManager() {
		//do nothing, i'm singleton
	}

//--------------------------------------------------
//	Local events
//--------------------------------------------------
	/**
	 * Set the current registered user id
	 *
	 * @param newUserId
	 */
	protected void setUserId(final String newUserId) {
		// TextUtils.equals treats two nulls as equal but null and "" as different, so moving from
		// "" to null still broadcasts. Repeating the same id broadcasts nothing.
		if(!TextUtils.equals(newUserId, mUserId)) {
			final Intent intent = new Intent(LOCAL_EVENT_REGISTERED_USER_CHANGED);
			// The intent is filled before mUserId is overwritten, so the old-id extra holds the
			// previous value.
			intent.putExtra(LOCAL_EXTRA_OLD_REGISTERED_USER_ID, mUserId);
			intent.putExtra(LOCAL_EXTRA_NEW_REGISTERED_USER_ID, newUserId);

			mUserId = newUserId;

			final Context c = ToutApplication.getContext();
			// LocalBroadcastManager delivers later on the main thread, so getUserId already
			// returns the new id when receivers run.
			LocalBroadcastManager.getInstance(c).sendBroadcast(intent);
		}
	}

	/**
	 * Get the current registered user id
	 */
	public String getUserId() {
		return mUserId;
	}

	/**
	 * This class is responsible for listening to persons registered changes
	 */
	public static abstract class Receiver {
		/**
		 * A non-null context doubles as the "started" flag that start and stop check.
		 */
		private Context mContext = null;
		private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String oldId = intent.getStringExtra(LOCAL_EXTRA_OLD_REGISTERED_USER_ID);
				final String newId = intent.getStringExtra(LOCAL_EXTRA_NEW_REGISTERED_USER_ID);
				// Either id may be null or "".
				Receiver.this.onRegisteredUserChanged(oldId, newId);
			}
		};

		/**
		 * Starting the listener
		 *
		 * @param context
		 *
		 * @throws java.lang.IllegalStateException  if you call start twice without calling stop first
		 * @throws java.lang.NullPointerException   if context is null
		 */
		public final void start(Context context) throws IllegalStateException, NullPointerException {
			if(mContext != null) {
				throw new IllegalStateException("You must stop before you start again!");
			}

			if(context == null) {
				throw new NullPointerException("'context' cannot be null!");
			}

			mContext = context;
			LocalBroadcastManager.getInstance(context).registerReceiver(mMessageReceiver,
					new IntentFilter(LOCAL_EVENT_REGISTERED_USER_CHANGED));
		}

		/**
		 * Stop listening
		 */
		public final void stop() {
			// Calling stop without a matching start does nothing.
			if(mContext != null) {
				LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver);
				mContext = null;
			}
		}

		/**
		 * Callback when the user registers or changes
		 *
		 * @param oldUserId Old registered user id
		 * @param newUserId New registered user id
		 */
		public abstract void onRegisteredUserChanged(String oldUserId, String newUserId);
	}
//--------------------------------------------------
}
