/*
 * Connects the app to the Android account framework for ACCOUNT_TYPE, with the single token type
 * AUTH_TOKEN_TYPE. Only one account is allowed: adding another is refused while the existing
 * account has a cached token, and otherwise the framework is given an intent for LoginActivity.
 * Token requests are answered from the AccountManager cache and fall back to that same login
 * intent. The static helpers, used by SessionManager, find the account, check for a cached token
 * and request removal.
 */
package com.calrilin.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.calrilin.R;
import com.calrilin.app.activity.LoginActivity;

public class ToutAuthenticator extends AbstractAccountAuthenticator {
	public static final String ACCOUNT_TYPE = "calrilin.com";
	public static final String AUTH_TOKEN_TYPE = "com.calrilin";

	/**
	 * Bound to the main looper so the Toast in addAccount is shown on the main thread, because the
	 * framework calls authenticator methods on binder threads.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper());
	private Context mContext = null;

	public ToutAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * The refusal applies only when the first account of the type also holds a cached token; an
	 * existing account without a token still gets the login intent. Returning KEY_INTENT lets the
	 * framework start LoginActivity, which receives the response as an extra.
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] features, Bundle options) throws NetworkErrorException {
		// Don't allow to add more accounts. Just use one.
		Bundle result = new Bundle();

		if (isAccessTokenCached(mContext, getToutAccount(mContext))) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, mContext.getString(R.string.auth_error_only_one_account), Toast.LENGTH_SHORT).show();
				}
			});

			result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, mContext.getString(R.string.auth_error_only_one_account));
		} else {
			Intent i = new Intent(mContext, LoginActivity.class);
			i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			result.putParcelable(AccountManager.KEY_INTENT, i);
		}

		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
		return null;
	}

	/**
	 * Example: for an account with a cached token, the name, type and token come back at once. Any
	 * other token type returns ERROR_CODE_BAD_ARGUMENTS. With no cached token, the bundle holds
	 * the LoginActivity intent and no token.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
		Bundle result;

		// Check that we expect the requested auth token type.
		if (!authTokenType.equals(AUTH_TOKEN_TYPE)) {
			result = new Bundle();
			result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_BAD_ARGUMENTS);
			result.putString(AccountManager.KEY_ERROR_MESSAGE, mContext.getString(R.string.auth_invalid_token_type));
		} else {
			result = new Bundle();
			AccountManager am = AccountManager.get(mContext);
			if (am != null) {
				String authToken = am.peekAuthToken(account, authTokenType);
				if (!TextUtils.isEmpty(authToken)) {
					result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
					result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
					result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
					return result;
				}
			}
			// No cached token: ask the user to log in
			Intent i = new Intent(mContext, LoginActivity.class);
			i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			result.putParcelable(AccountManager.KEY_INTENT, i);
		}

		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
		return null;
	}

	/**
	 * The app name is the label for AUTH_TOKEN_TYPE; any other type has no label.
	 */
	@Override
	public String getAuthTokenLabel(String authTokenType) {
		if (authTokenType.equals(AUTH_TOKEN_TYPE))
			return mContext.getString(R.string.app_name);
		else
			return null;
	}

	/**
	 * Reports that no feature is supported, whatever features are asked for.
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
		final Bundle result = new Bundle();

		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);

		return result;
	}

	//--------------------------------------------------
	// Public Helpers
	//--------------------------------------------------
	public static Account getToutAccount(Context context) {
		// Returns the first account of ACCOUNT_TYPE, with a second, case-insensitive check on its
		// type. Returns null when there is none or AccountManager is unavailable.
		AccountManager accountManager = AccountManager.get(context);
		if(accountManager != null) {
			Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
			for(Account account : accounts) {
				if(ACCOUNT_TYPE.equalsIgnoreCase(account.type)) {
					return account;
				}
			}
		}
		return null;
	}

	public static boolean accountExists(Context context) {
		Account account = getToutAccount(context);
		return (account != null);
	}

	/**
	 * A token counts as cached when peekAuthToken returns anything but null; a null account gives
	 * false.
	 */
	public static boolean isAccessTokenCached(Context context, Account account) {
		AccountManager manager = AccountManager.get(context);
		return (manager != null && account != null && manager.peekAuthToken(account, AUTH_TOKEN_TYPE) != null);
	}

	public static boolean removeAccount(Context a_context, Account a_account) {
		final AccountManager accountManager = AccountManager.get(a_context);

		if (accountManager != null) {
			// Removal is asynchronous; true reports that it was requested.
			accountManager.removeAccount(a_account, null, null);
			return true;
		}

		return false;
	}
	//--------------------------------------------------
}
