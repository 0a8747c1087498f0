package com.calrilin.app.activity;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calrilin.auth.ToutAuthenticator;

/**
 * Started right after the account has been stored. It shows nothing: it hands the new account's
 * name and token back with RESULT_OK, which lets the caller go on with the sign-in flow.
 */
public class AccountCreationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent result = new Intent();
		result.putExtra(AccountManager.KEY_ACCOUNT_NAME, getIntent().getStringExtra("username"));
		result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, ToutAuthenticator.ACCOUNT_TYPE);
		result.putExtra(AccountManager.KEY_AUTHTOKEN, getIntent().getStringExtra("authToken"));
		setResult(RESULT_OK, result);
		finish();
	}
}
