/*
 * Keeps the app's signed-in session as a single process-wide object. It binds to the account of
 * ACCOUNT_TYPE in the Android AccountManager, reads that account's cached auth token, passes it to
 * ToutSession and reports the outcome as a UserAuthenticatedEvent on the event bus. Per-user
 * values (user id, push id, maximum video duration and S3 upload credentials) are cached in fields
 * and written to the account's user data, so getters can reload them after a restart.
 * createInstance must run before getInstance. logout undoes all of this: it unregisters the push
 * device, removes the account, resets the fields and deletes local data.
 */
package com.calrilin.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.login.LoginManager;
import com.calrilin.ToutApplication;
import com.calrilin.app.analytics.CrashLogsManager;
import com.calrilin.app.bus.UserAuthenticatedEvent;
import com.calrilin.core.bus.BusProvider;
import com.calrilin.core.bus.EventBus;
import com.calrilin.core.storage.StorageUtils;
import com.calrilin.core.util.Logger;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.toutapiclient.ToutSession;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;
import com.urbanairship.push.PushManager;

import java.io.IOException;
import java.util.Locale;

public class SessionManager {
	public static final String TAG = SessionManager.class.getSimpleName();

	/**
	 * Set by createInstance and cleared by destroy, so getInstance throws after destroy until
	 * createInstance runs again.
	 */
	private static SessionManager mInstance = null;
	private ToutApplication mToutApp = null;
	/**
	 * The instance registers itself on this bus in the constructor and unregisters in destroy.
	 */
	private EventBus mEventBus = BusProvider.getInstance();

	private AccountManager mAccountManager = null;
	private Account mUserAccount = null;
	private com.facebook.login.LoginManager fbLoginManager = null;

	/**
	 * Token of type AUTH_TOKEN_TYPE for mUserAccount; null or empty means not authenticated, and
	 * isSyncAccountSet then reports false.
	 */
	private String mAuthToken;

	/**
	 * Default of 15 seconds, restored on logout and substituted whenever the value is not
	 * positive.
	 */
	private int mUserToutMaxVideoDurationSecs = 15;

	private String mAwsAccessKeyId = null;
	private String mAwsSecretAccessKey = null;
	private String mAwsSessionId = null;
	/**
	 * Epoch seconds, going by the check in areAwsCredentialsValid; -1 means not loaded, so
	 * getAwsCredentialsExpirationDate then reads the stored value.
	 */
	private long mExpirationDate = -1;

	private static final String KEY_TOUT_USER_ID = "tout_user_id";
	private static final String KEY_UA_PUSH_ID = "urban_airship_push_id";
	private static final String KEY_TOUT_MAX_VIDEO_DURATION_SECS = "tout_max_video_duration_secs";

	private static final String KEY_AWS_S3_UPLOAD_ACCESS_KEY_ID = "aws_s3_upload_access_key_id";
	private static final String KEY_AWS_S3_UPLOAD_SECRET_ACCESS_KEY = "aws_s3_upload_secret_access_key";
	private static final String KEY_AWS_S3_UPLOAD_SESSION_ID = "aws_s3_upload_session_id";
	private static final String KEY_AWS_S3_UPLOAD_EXPIRATION_DATE = "aws_s3_upload_expiration_date";

	/**
	 * If the application or its context is null, mAccountManager stays null and every getter and
	 * setter backed by account data does nothing. Otherwise the first account of ACCOUNT_TYPE, if
	 * there is one, becomes the sync account, which also starts token verification.
	 */
	private SessionManager(ToutApplication application) {
		mEventBus.register(this);
		if (application != null) {
			mToutApp = application;
			Context context = mToutApp.getApplicationContext();
			if (context != null) {
				mAccountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
				setSyncAccount(ToutAuthenticator.getToutAccount(context));
			}
		}
	}

	/**
	 * If an instance already exists it is returned and the given application is ignored.
	 */
	public static SessionManager createInstance(ToutApplication application) {
		if (mInstance == null)
			mInstance = new SessionManager(application);

		return mInstance;
	}

	public static SessionManager getInstance() {
		if (mInstance == null)
			throw new IllegalStateException("A SessionManager instance must be created first.");

		return mInstance;
	}

	/**
	 * Leaves the account and stored data untouched; it only detaches from the bus and drops the
	 * singleton.
	 */
	public void destroy() {
		mEventBus.unregister(this);

		mInstance = null;
	}

	/**
	 * The token is set after addAccountExplicitly so that it belongs to the new account, and
	 * before setSyncAccount so that verifyAccountToken finds it through peekAuthToken and posts
	 * UserAuthenticatedEvent(true) when it is non-empty. Requires mAccountManager to be set.
	 */
	public Account createAccount(String username, String password, String authToken) {
		Account toutAccount = new Account(username, ToutAuthenticator.ACCOUNT_TYPE);

		mAccountManager.addAccountExplicitly(toutAccount, password, null);

		mAccountManager.invalidateAuthToken(ToutAuthenticator.ACCOUNT_TYPE, null);
		mAccountManager.setAuthToken(toutAccount, ToutAuthenticator.AUTH_TOKEN_TYPE, authToken);

		mAuthToken = authToken;

		setSyncAccount(toutAccount);

		return toutAccount;
	}

	/**
	 * Same steps as createAccount, except that no password is stored with the account.
	 */
	public Account createSocialAccount(String username, String authToken) {
		Account toutAccount = new Account(username, ToutAuthenticator.ACCOUNT_TYPE);
		mAccountManager.addAccountExplicitly(toutAccount, null, null);
		mAccountManager.invalidateAuthToken(ToutAuthenticator.ACCOUNT_TYPE, null);
		mAccountManager.setAuthToken(toutAccount, ToutAuthenticator.AUTH_TOKEN_TYPE, authToken);

		mAuthToken = authToken;

		setSyncAccount(toutAccount);

		return toutAccount;
	}

	/**
	 * Returns true only if an account of ACCOUNT_TYPE was found and AccountManager was available
	 * to remove it. The push device is unregistered first because getStoredUAPushID reads it from
	 * the account's user data. The fields are reset before setUserId(null), so that call writes
	 * nothing to account data and only passes null on to the app, the crash logs and
	 * RegisteredUserManager.
	 */
	public boolean logout() {
		logoutFacebook();

		// 1. Get stored UA push ID
		String pushID = this.getStoredUAPushID();
		if (pushID != null) {
			// 2. Attempt to delete it from server
			Logger.d("URBAN_AIRSHIP", "Attempt to unregister this push ID: " + pushID);
			ToutBaseRequest meRemoveDeviceRequest = ToutBaseRequestFactory.getInstance().createMeRemoveDeviceRequest(null, pushID);
			meRemoveDeviceRequest.submit();
		}

		boolean ret = false;
		// True once the account's removal has been requested.
		Account accountToRemove = ToutAuthenticator.getToutAccount(mToutApp);
		if (accountToRemove != null)
			ret = ToutAuthenticator.removeAccount(mToutApp, accountToRemove);

		clearCacheSessionData();

		deleteUserData();

		setUserId(null);

		return ret;
	}

	/**
	 * Resets in-memory state only; removeAccount and deleteUserData deal with the account and
	 * stored data.
	 */
	private void clearCacheSessionData() {
		logoutFacebook();

		mUserAccount = null;
		mAwsAccessKeyId = null;
		mAwsSecretAccessKey = null;
		mAwsSessionId = null;
		mExpirationDate = -1;
		mAuthToken = null;
		mUserToutMaxVideoDurationSecs = 15;
	}

	/**
	 * LoginManager is fetched on first use and then kept.
	 */
	private void logoutFacebook() {
		if (fbLoginManager == null)
			fbLoginManager = LoginManager.getInstance();
		fbLoginManager.logOut();
	}

	/**
	 * Wipes the internal cache and shared preferences, deletes every row of the User, Tout and
	 * UserNotification tables, and re-initializes ToutSession with a null token.
	 */
	private void deleteUserData() {
		// Delete cache and shared prefs
		StorageUtils.clearInternalCache(mToutApp);
		StorageUtils.clearSharedPreferences(mToutApp);

		// User data cleanup
		ContentResolver cr = mToutApp.getContentResolver();
		cr.delete(ToutContentProvider.getTableUri("User"), null, null);
		cr.delete(ToutContentProvider.getTableUri("Tout"), null, null);
		cr.delete(ToutContentProvider.getTableUri("UserNotification"), null, null);

		ToutSession.getInstance().init(null);
	}

	/**
	 * Passing null only forgets the account and posts no event; a non-null account starts
	 * verifyAccountToken.
	 */
	public void setSyncAccount(Account syncAccount) {
		mUserAccount = syncAccount;
		if (mUserAccount != null)
			verifyAccountToken();
	}

	/**
	 * Re-checks the token on every call, so it can post a UserAuthenticatedEvent or start an
	 * asynchronous token request. It returns true when a non-empty token is held once that check
	 * is done.
	 */
	public boolean isSyncAccountSet() {
		boolean ret = false;

		if (mUserAccount != null) {
			// If valid account then CHECK the token
			verifyAccountToken();

			if (mAuthToken != null && mAuthToken.length() > 0)
				ret = true;
		}

		return ret;
	}

	/**
	 * Reads the cached token without prompting the user. If a token is found, ToutSession is
	 * initialized and UserAuthenticatedEvent(true) is posted at once. Otherwise getAuthToken is
	 * started and its result arrives later in OnTokenAcquired. If AccountManager throws
	 * IllegalArgumentException, the account is dropped and false is reported.
	 */
	private void verifyAccountToken() {
		final AccountManager am = AccountManager.get(mToutApp);
		if (am != null) {
			try {

				mAuthToken = am.peekAuthToken(mUserAccount, ToutAuthenticator.AUTH_TOKEN_TYPE);
				boolean authinticated = false;
				if (!TextUtils.isEmpty(mAuthToken)) {
					authinticated = true;
					ToutSession.getInstance().init(mAuthToken);
				}
				if (authinticated) {
					mEventBus.post(new UserAuthenticatedEvent(true));
				} else {
					// With notifyAuthFailure set to true, the framework may show the user a
					// notification when the authenticator needs a login. The null handler makes
					// the callback run on the main thread.
					am.getAuthToken(mUserAccount, ToutAuthenticator.AUTH_TOKEN_TYPE, null, true,
							new OnTokenAcquired(), null);
				}
			} catch (IllegalArgumentException e) {
				mUserAccount = null;
				mEventBus.post(new UserAuthenticatedEvent(false));
			}
		}
	}

	public Account getUserAccount() {
		return mUserAccount;
	}

	/**
	 * Passes the id to the application, the crash logs and RegisteredUserManager;
	 * RegisteredUserManager broadcasts a local event only when the value changes. When both the id
	 * and a current push id are present, a stored push id that differs is removed on the server,
	 * then storeUAPushId registers and saves the current one. Example: stored A, current B gives
	 * remove A, add B, store B. Stored B, current B gives no removal, but an add request for B is
	 * still submitted.
	 */
	public void setUserId(String userId) {
		mToutApp.setUserId(userId);
		CrashLogsManager.Instance.setUserId(userId);
		Logger.i(TAG, String.format(Locale.US, "setUserId: %s", userId));

		String tempUAPushID = PushManager.shared().getPreferences().getPushId();
		String storedUAPushID = this.getStoredUAPushID();

		Logger.d("URBAN_AIRSHIP", "PushManager.shared().getPreferences().getPushId(): " + tempUAPushID);
		Logger.d("URBAN_AIRSHIP", "storedPushID: " + storedUAPushID);
		// 1. Check if there is a UA push ID registered
		if (userId != null && tempUAPushID != null) {
			if (!tempUAPushID.equals(storedUAPushID)) {
				// 2. Compare it with the most recent
				if (storedUAPushID != null) {
					// 3. If they differ then delete previous device from server
					Logger.d("URBAN_AIRSHIP", "Updating... Attempt to unregister this push ID: " + storedUAPushID);
					ToutBaseRequest meRemoveDeviceRequest = ToutBaseRequestFactory.getInstance().createMeRemoveDeviceRequest(null, storedUAPushID);
					meRemoveDeviceRequest.submit();
				}
			}

	        // 4. Save the most recent
			storeUAPushId(tempUAPushID);
		}

		// A null id never overwrites the id stored in the account.
		if (mAccountManager != null && mUserAccount != null && userId != null) {
			mAccountManager.setUserData(mUserAccount, KEY_TOUT_USER_ID, userId);
		}

		RegisteredUserManager.Instance.setUserId(userId);
	}

	/**
	 * The in-memory id wins. If it is empty, the id saved in the account data is loaded and handed
	 * to RegisteredUserManager, which broadcasts the change. The result, even null, is also set on
	 * the application.
	 */
	public String getUserId() {
		String userId = RegisteredUserManager.Instance.getUserId();
		if (TextUtils.isEmpty(userId) && mAccountManager != null && mUserAccount != null) {
			userId = mAccountManager.getUserData(mUserAccount, KEY_TOUT_USER_ID);
			RegisteredUserManager.Instance.setUserId(userId);
		}

		mToutApp.setUserId(userId);
		return userId;
	}

	/**
	 * A non-null id is sent to the server as an add-device request and, when an account exists,
	 * saved under KEY_UA_PUSH_ID; null does nothing.
	 */
	public void storeUAPushId(String pushId) {
		if (pushId != null) {
			Logger.d("URBAN_AIRSHIP", "Attempt to register this push ID: " + pushId);
			ToutBaseRequest meAddDeviceRequest = ToutBaseRequestFactory.getInstance().createMeAddDeviceRequest(null, pushId);
			meAddDeviceRequest.submit();
		}
		
		if (mAccountManager != null && mUserAccount != null && pushId != null) {
			mAccountManager.setUserData(mUserAccount, KEY_UA_PUSH_ID, pushId);
		}
	}

	/**
	 * Null when there is no account manager or account, or when nothing has been stored.
	 */
	public String getStoredUAPushID() {
		String ret = null;
		if (mAccountManager != null && mUserAccount != null) {
			ret = mAccountManager.getUserData(mUserAccount, KEY_UA_PUSH_ID);
		}
		return ret;
	}

	/**
	 * A duration that is not positive is rejected and the current value is kept. A positive one
	 * updates the field even without an account, but is saved only when an account exists.
	 */
	public void setUserToutMaxDurationSecs(int duration) {
		Logger.i("SessionManager", "setUserToutMaxDurationSecs(" + duration + ")");
		if (duration > 0) {
			mUserToutMaxVideoDurationSecs = duration;
			if (mAccountManager != null && mUserAccount != null) {
				String maxDuration = Integer.toString(mUserToutMaxVideoDurationSecs);
				if (!TextUtils.isEmpty(maxDuration)) {
					mAccountManager.setUserData(mUserAccount, KEY_TOUT_MAX_VIDEO_DURATION_SECS, maxDuration);
					Logger.i("SessionManager", "Set user data SUCCESS.");
				} else {
					Logger.i("SessionManager", "Set user data FAILED.");
				}
			} else {
				Logger.i("SessionManager", "Set user data FAILED.");
			}
		} else {
			Logger.i("SessionManager", "Set user data FAILED.");
		}
	}

	/**
	 * Starts from the field, with a non-positive value replaced by 15. When an account exists, the
	 * stored value overrides it on each call. Example: field 15 and stored "30" returns 30 and
	 * caches it. Stored "abc" fails to parse, so 15 is returned and the stack trace is printed.
	 */
	public int getUserToutMaxDurationSecs() {
		Logger.i("SessionManager", "mUserToutMaxVideoDurationSecs = " + mUserToutMaxVideoDurationSecs);
		Logger.i("SessionManager", "mAccountManager = " + mAccountManager);
		Logger.i("SessionManager", "mUserAccount = " + mUserAccount);
		mUserToutMaxVideoDurationSecs = mUserToutMaxVideoDurationSecs <= 0 ? 15 : mUserToutMaxVideoDurationSecs;
		if (mAccountManager != null && mUserAccount != null) {
			String maxDuration = mAccountManager.getUserData(mUserAccount, KEY_TOUT_MAX_VIDEO_DURATION_SECS);
			Logger.i("SessionManager", "maxDuration = " + maxDuration);
			try {
				if (!TextUtils.isEmpty(maxDuration)) {
					mUserToutMaxVideoDurationSecs = Integer.parseInt(maxDuration);
					Logger.i("SessionManager", "mUserToutMaxVideoDurationSecs = " + mUserToutMaxVideoDurationSecs);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Logger.i("SessionManager", "getUserToutMaxDurationSecs() = " + mUserToutMaxVideoDurationSecs);
		return mUserToutMaxVideoDurationSecs;
	}

	/**
	 * All the AWS setters work the same way: the field always takes the new value, but account
	 * data is written only for a non-empty string (or a positive expiration). Passing null or ""
	 * therefore clears the cache but keeps the stored copy, which the matching getter reloads.
	 */
	public void setAwsAccessKeyId(String accessKeyId) {
		mAwsAccessKeyId = accessKeyId;

		if (mAccountManager != null && mUserAccount != null) {
			if (!TextUtils.isEmpty(mAwsAccessKeyId))
				mAccountManager.setUserData(mUserAccount, KEY_AWS_S3_UPLOAD_ACCESS_KEY_ID, mAwsAccessKeyId);
		}
	}

	/**
	 * Reads account data only while the field is empty, so a value already in memory is returned
	 * as is; the other AWS getters follow the same rule.
	 */
	public String getAwsAccessKeyId() {
		if (mAccountManager != null && mUserAccount != null) {
			if (TextUtils.isEmpty(mAwsAccessKeyId))
				mAwsAccessKeyId = mAccountManager.getUserData(mUserAccount, KEY_AWS_S3_UPLOAD_ACCESS_KEY_ID);
		}

		return mAwsAccessKeyId;
	}

	public void setAwsSecretAccessKey(String secretAccessKey) {
		mAwsSecretAccessKey = secretAccessKey;

		if (mAccountManager != null && mUserAccount != null) {
			if (!TextUtils.isEmpty(mAwsSecretAccessKey))
				mAccountManager.setUserData(mUserAccount, KEY_AWS_S3_UPLOAD_SECRET_ACCESS_KEY, mAwsSecretAccessKey);
		}
	}

	public String getAwsSecretAccessKey() {
		if (mAccountManager != null && mUserAccount != null) {
			if (TextUtils.isEmpty(mAwsSecretAccessKey))
				mAwsSecretAccessKey = mAccountManager.getUserData(mUserAccount, KEY_AWS_S3_UPLOAD_SECRET_ACCESS_KEY);
		}

		return mAwsSecretAccessKey;
	}

	public void setAwsSessionId(String sessionId) {
		mAwsSessionId = sessionId;

		if (mAccountManager != null && mUserAccount != null) {
			if (!TextUtils.isEmpty(mAwsSessionId))
				mAccountManager.setUserData(mUserAccount, KEY_AWS_S3_UPLOAD_SESSION_ID, mAwsSessionId);
		}
	}

	public String getAwsSessionId() {
		if (mAccountManager != null && mUserAccount != null) {
			if (TextUtils.isEmpty(mAwsSessionId))
				mAwsSessionId = mAccountManager.getUserData(mUserAccount, KEY_AWS_S3_UPLOAD_SESSION_ID);
		}

		return mAwsSessionId;
	}

	public void setAwsCredentialsExpirationDate(long expirationDate) {
		mExpirationDate = expirationDate;

		if (mAccountManager != null && mUserAccount != null) {
			if (mExpirationDate > 0)
				mAccountManager.setUserData(mUserAccount, KEY_AWS_S3_UPLOAD_EXPIRATION_DATE, Long.toString(mExpirationDate));
		}
	}

	/**
	 * Loads the stored value only while the field is negative, as at start or after logout. A
	 * stored value that is not a number makes Long.parseLong throw NumberFormatException to the
	 * caller.
	 */
	public long getAwsCredentialsExpirationDate() {
		if (mExpirationDate < 0 && mAccountManager != null && mUserAccount != null) {
			String expirationDate = mAccountManager.getUserData(mUserAccount, KEY_AWS_S3_UPLOAD_EXPIRATION_DATE);
			if (!TextUtils.isEmpty(expirationDate))
				mExpirationDate = Long.parseLong(expirationDate);
		}

		return mExpirationDate;
	}

	/**
	 * All four checks run, so each missing part is logged rather than only the first. Only null
	 * counts as missing. With no expiration stored, the getter returns -1, which any current time
	 * exceeds, so the credentials are reported invalid.
	 */
	public boolean areAwsCredentialsValid() {
		boolean ret = true;

		if (getAwsAccessKeyId() == null) {
			ret = false;
			Logger.e(getClass().getSimpleName(), "No AWS access ID");
		}

		if (getAwsSecretAccessKey() == null) {
			ret = false;
			Logger.e(getClass().getSimpleName(), "No AWS access key");
		}

		if (getAwsSessionId() == null) {
			ret = false;
			Logger.e(getClass().getSimpleName(), "No AWS session ID");
		}

		// The expiration is in epoch seconds and is read through the getter, which reloads the
		// stored value after a restart. Example: now 1700000000123 ms gives 1700000000 s, which
		// does not exceed an expiration of 1700000000, so the credentials are valid.
		long currentDate = System.currentTimeMillis();
		if ((currentDate / 1000) > getAwsCredentialsExpirationDate()) {
			ret = false;
			Logger.e(getClass().getSimpleName(), "Expired credentials");
			Logger.e(getClass().getSimpleName(), "\tExpiration timestamp: " + mExpirationDate);
			Logger.e(getClass().getSimpleName(), "\tCurrent timestamp: " + System.currentTimeMillis() / 1000);
		}

		return ret;
	}

	//--------------------------------------------------
	// OnTokenAcquired callback class
	//--------------------------------------------------
	private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
		/**
		 * Completes the request started in verifyAccountToken. A non-empty token initializes
		 * ToutSession. Each path, including cancellation, I/O and authenticator errors, posts one
		 * UserAuthenticatedEvent, which is true only for a non-empty token. A result bundle
		 * without KEY_AUTHTOKEN counts as false.
		 */
		@Override
		public void run(AccountManagerFuture<Bundle> result) {
			try {
				Bundle resultBundle = result.getResult();
				mAuthToken = resultBundle.getString(AccountManager.KEY_AUTHTOKEN);

				boolean authinticated = false;
				if (!TextUtils.isEmpty(mAuthToken)) {
					authinticated = true;
					ToutSession.getInstance().init(mAuthToken);
				}

				mEventBus.post(new UserAuthenticatedEvent(authinticated));
			} catch (OperationCanceledException e) {
				e.printStackTrace();
				mEventBus.post(new UserAuthenticatedEvent(false));
			} catch (IOException e) {
				e.printStackTrace();
				mEventBus.post(new UserAuthenticatedEvent(false));
			} catch (AuthenticatorException e) {
				e.printStackTrace();
				mEventBus.post(new UserAuthenticatedEvent(false));
			}
		}
	}
	//--------------------------------------------------
}
