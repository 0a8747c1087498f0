/*
 * Runs the sign-up and sign-in screen that returns an account to the platform's account manager,
 * allowing only one account on the device. mModeLogin switches the form between creating an
 * account and logging into one, and mIsSubmittingForm swaps the form for a progress bar. A submit
 * sends an email login request, and its success stores the token and account. A get-me request
 * then loads the user, caches it, starts syncing and closes the screen with RESULT_OK. Each stored
 * request field is compared by identity in the callbacks to tell which request finished, and is
 * cleared so another can start.
 */
package com.calrilin.app.activity;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calrilin.R;
import com.calrilin.ToutApplication;
import com.calrilin.app.util.ToutUtil;
import com.calrilin.auth.SessionManager;
import com.calrilin.auth.ToutAuthenticator;
import com.calrilin.core.dialog.WebViewDialog;
import com.calrilin.provider.model.User;
import com.calrilin.toutapiclient.ToutSession;
import com.calrilin.toutapiclient.client.response.ErrorResponse;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.client.response.LoginResponse;
import com.calrilin.toutapiclient.client.response.MeResponse;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class LoginActivity extends AccountAuthenticatorActivity implements IToutBaseRequestCallback {

	/**
	 * mModeLogin false means sign-up, where the login request auto-creates the user, and true
	 * means sign-in. mIsSubmittingForm hides the form and blocks back while a login is in flight.
	 */
	private boolean mModeLogin = false, mIsSubmittingForm = false;

	private InputMethodManager mInputMethodManager = null;
	/**
	 * Non-null while a login is in flight; submitForm starts no second login until it is cleared.
	 */
	private ToutBaseRequest mLoginRequest = null;

	private ToutBaseRequest mMeRequest = null;
	private ToutBaseRequest mForgetPasswordRequest = null;
	/**
	 * Kept so the success message names the address the reset went to.
	 */
	private String mPasswordResetEmailAddress = null;
	/**
	 * At most one terms or privacy dialog is open at a time; null means none is showing.
	 */
	private WebViewDialog mWebViewDialog = null;
	private ProgressBar mProgressBar = null;
	private EditText mFieldEmail = null;
	private EditText mFieldPassword = null;
	private Button mButtonSubmit = null;
	private TextView mTextViewAction = null;
	private LinearLayout mLayoutAuthForm = null;
	private LinearLayout mLayoutLegalWrapped = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An existing account ends the screen at once. finish() does not return, so the layout
		// below is still set up.
		if(ToutAuthenticator.accountExists(this)){
			Toast.makeText(this, getString(R.string.auth_error_only_one_account), Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
		}
		setContentView(R.layout.authentication_main_activity_screen);
		mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		ActionBar actionBar = getActionBar();
		if(actionBar != null){
			actionBar.hide();
		}
		initViews();
	}

	private void initViews(){
		mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
		mFieldEmail = (EditText) findViewById(R.id.authentication_email);
		// Focus and keyboard go to the email field as soon as the screen opens.
		mFieldEmail.requestFocus();
		showKeyboard();
		mFieldPassword = (EditText) findViewById(R.id.authentication_password);
		mFieldPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's done action on the password field submits the form like the
				// button does.
				if(actionId == EditorInfo.IME_ACTION_DONE){
					submitForm();
					return true;
				}
				return false;
			}
		});
		mLayoutAuthForm = (LinearLayout) findViewById(R.id.auth_form);

		mLayoutLegalWrapped = (LinearLayout) findViewById(R.id.grp_legal_wrapper);

		mButtonSubmit = (Button) findViewById(R.id.authentication_submit);
		mButtonSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				submitForm();
			}
		});
		mTextViewAction = (TextView) findViewById(R.id.tv_clickable_auth_form_action);
		mTextViewAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In sign-in mode the action link requests a password reset; in sign-up mode it
				// switches to sign-in.
				if (mModeLogin) {
					forgetPassword();
				} else {
					mModeLogin = true;
					updateUI();
				}
			}
		});
		TextView tvTOS = (TextView) findViewById(R.id.tv_tos);
		tvTOS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog opens only when none is showing.
				if (LoginActivity.this.mWebViewDialog == null) {
					mWebViewDialog = new WebViewDialog(LoginActivity.this, "http://www.videoapp.example/terms");
					mWebViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(final DialogInterface dialog) {
							// Clears the field only if it still refers to this dialog, so
							// dismissing an older dialog cannot drop a newer one.
							if (mWebViewDialog == dialog) {
								mWebViewDialog = null;
							}
						}
					});
					mWebViewDialog.displayUrl();
					mWebViewDialog.show();
				}
			}
		});

		TextView tvPrivacyPolicy = (TextView) findViewById(R.id.tv_privacyppolicy);
		tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (LoginActivity.this.mWebViewDialog == null) {
					mWebViewDialog = new WebViewDialog(LoginActivity.this, "http://www.videoapp.example/privacy");
					mWebViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(final DialogInterface dialog) {
							// Same identity check as the terms dialog, so only the dialog still
							// held is forgotten.
							if (mWebViewDialog == dialog) {
								mWebViewDialog = null;
							}
						}
					});
					mWebViewDialog.displayUrl();
					mWebViewDialog.show();
				}
			}
		});

	}

	@Override
	protected void onPause() {
		// Dismissed on pause, so a resumed screen shows no dialog and either link can open a new
		// one.
		if (mWebViewDialog != null) {
			mWebViewDialog.dismiss();
			mWebViewDialog = null;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reapplies both flags to the views each time the screen comes back.
		updateUI();
	}

	private void updateUI() {

		// While submitting, only the progress bar shows; otherwise the form, legal links and
		// action link return.
		if (mIsSubmittingForm) {
			mProgressBar.setVisibility(View.VISIBLE);
			mLayoutAuthForm.setVisibility(View.GONE);
			mLayoutLegalWrapped.setVisibility(View.GONE);
			mTextViewAction.setVisibility(View.GONE);
		}
		else {
			mProgressBar.setVisibility(View.GONE);
			mLayoutAuthForm.setVisibility(View.VISIBLE);
			mLayoutLegalWrapped.setVisibility(View.VISIBLE);
			mTextViewAction.setVisibility(View.VISIBLE);
		}

		// Only the password hint, button label and action text differ between modes; the email
		// hint is the same in both.
		if (mModeLogin) {
			mFieldEmail.setHint(R.string.authentication_email);
			mFieldPassword.setHint(R.string.authentication_password);
			mButtonSubmit.setText(R.string.log_in);
			mTextViewAction.setText(R.string.authentication_forgot_password);
		}
		else {
			mFieldEmail.setHint(R.string.authentication_email);
			mFieldPassword.setHint(R.string.authentication_create_password);
			mButtonSubmit.setText(R.string.sign_up);
			mTextViewAction.setText(R.string.authentication_existing_account);
		}
	}

	private void showKeyboard() {
		if (mInputMethodManager != null && mFieldEmail != null) {
			mInputMethodManager.showSoftInput(mFieldEmail, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	private void hideKeyboard() {
		if (mInputMethodManager != null && mFieldEmail != null) {
			mInputMethodManager.hideSoftInputFromWindow(mFieldEmail.getWindowToken(), 0);
		}
	}

	/**
	 * Shows a themed alert whose single OK button just dismisses it.
	 */
	private void errorDialog(final String message) {
		AlertDialog.Builder build = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		build.setIcon(R.drawable.icon_launcher);
		build.setTitle(R.string.auth_error_dialog_title);
		build.setMessage(message);
		build.setNeutralButton(android.R.string.ok, null);
		final AlertDialog alertEnter = build.create();
		alertEnter.show();
	}

	private void forgetPassword() {
		// The address typed in the email field gets the reset, as on the main sign-in screen.
		final String email = mFieldEmail.getText().toString();
		// Only an address passing ToutUtil.emailSanityCheck is sent; otherwise an error dialog
		// asks for a valid one.
		if (ToutUtil.emailSanityCheck(email)) {
			mPasswordResetEmailAddress = email;
			mForgetPasswordRequest = ToutBaseRequestFactory.getInstance().createForgotPasswordRequest(this, email);
			mForgetPasswordRequest.submit();
		} else {
			errorDialog(getString(R.string.auth_valid_email));
		}
	}


	private void submitForm() {
		hideKeyboard();
		// A pending login request makes repeated taps or done actions do nothing.
		if (mLoginRequest == null) {
			if (mFieldEmail != null && mFieldPassword != null) {
				final Editable editableEmail = mFieldEmail.getText();
				final Editable editablePassword = mFieldPassword.getText();
				if (editableEmail != null && editablePassword != null) {
					// Either field being empty shows an error and keeps the form visible.
					if (TextUtils.isEmpty(editableEmail.toString()) || TextUtils.isEmpty(editablePassword.toString())) {
						mIsSubmittingForm = false;
						updateUI();
						errorDialog(getString(R.string.auth_error_dialog_nouser_nopwd));
					} else {
						mIsSubmittingForm = true;
						updateUI();

						mLoginRequest = ToutBaseRequestFactory.getInstance().createEmailLoginRequest(this, editableEmail.toString(),
								editablePassword.toString());
						// Sends "true" in sign-up mode and "false" in sign-in mode, so the server
						// is asked to create the user only when signing up.
						mLoginRequest.addParam("autocreate_user", Boolean.toString(mModeLogin ? false : true));
						mLoginRequest.submit();
					}

				}

			}

		}
	}

	public void onBackPressed() {
		// Back is ignored while submitting. In sign-in mode it first returns to sign-up before it
		// can leave the screen.
		if (!mIsSubmittingForm) {
			if (mModeLogin) {
				mModeLogin = false;
				updateUI();
			}
			else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onRequestSuccess(final ToutBaseRequest toutBaseRequest) {
		// On login success the fields are read again, and the account is created only when both
		// are still non-empty.
		if (mLoginRequest == toutBaseRequest) {
			if (mFieldEmail != null && mFieldPassword != null) {
				final Editable editableEmail = mFieldEmail.getText();
				final Editable editablePassword = mFieldPassword.getText();
				if (editableEmail != null && editablePassword != null) {
					if (!TextUtils.isEmpty(editableEmail.toString()) && !TextUtils.isEmpty(editablePassword.toString())) {
						LoginResponse response = new LoginResponse((JSONResponse) toutBaseRequest.getResult());
						String authToken = response.getAccessToken();
						// The access token from the response initialises the session and is stored
						// with the account.
						ToutSession.getInstance().init(authToken);
						createAccount(editableEmail.toString(), editablePassword.toString(), authToken);
					}
				}
			}
			// Cleared whether or not the account was created; the get-me request starts only if
			// none is pending.
			mLoginRequest = null;
			if(mMeRequest == null){
				mMeRequest = ToutBaseRequestFactory.getInstance().createGetMeRequest(this);
				mMeRequest.submit();
			}
		}
		else if(mMeRequest == toutBaseRequest){
			User remoteMe = null;
			// Any of the three exceptions is printed and leaves remoteMe null. That skips the user
			// id and cache update, but the screen still syncs and finishes.
			try {
				MeResponse response = new MeResponse((JSONResponse) toutBaseRequest.getResult());
				remoteMe = (new User()).inflateFromJson(response.getUser());
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (remoteMe != null) {
				SessionManager.getInstance().setUserId(remoteMe.getUid());
				remoteMe.syncCache(getContentResolver());
			}
			ToutApplication.getSyncManager().syncAll();
			ToutApplication.getSyncManager().startPeriodicSync();
			// mIsSubmittingForm stays true, so the form stays hidden until the screen closes.
			setResult(RESULT_OK);
			finish();
			mMeRequest = null;
		}
		else if (mForgetPasswordRequest == toutBaseRequest) {
			// A successful reset names the stored address between the two message parts.
			errorDialog(getString(R.string.auth_error_dialog_forgot_submitted_1) + " " + mPasswordResetEmailAddress + "\n" + getString(R.string.auth_error_dialog_forgot_submitted_2));
		}
	}

	@Override
	public void onRequestFailed(ToutBaseRequest toutBaseRequest) {
		// A failed login or profile fetch brings the form back. The server's own message is shown
		// when the result is an ErrorResponse; otherwise a generic message is shown.
		if (mLoginRequest == toutBaseRequest || mMeRequest == toutBaseRequest) {
			// Both request fields are cleared, so the next submit starts again from the login
			// request.
			mIsSubmittingForm = false;
			mLoginRequest = null;
			mMeRequest = null;
			updateUI();
			if(toutBaseRequest.getResult() != null && toutBaseRequest.getResult() instanceof ErrorResponse){
				ErrorResponse response= (ErrorResponse)toutBaseRequest.getResult();
				errorDialog(response.getErrorMessage());
			} else {
				errorDialog(getString(R.string.auth_error_dialog_request_failed));
			}
		}
		else if (mForgetPasswordRequest == toutBaseRequest) {
			// A failed reset only shows a message and leaves the form state as it is.
			errorDialog(getString(R.string.auth_error_dialog_forget_failed));
		}
	}

	/**
	 * Stores the account through SessionManager and hands the name, type and token to
	 * AccountAuthenticatorActivity. That class returns this bundle to the account manager caller
	 * when the activity finishes.
	 */
	public void createAccount(final String username, final String password, String authToken ) {
		final SessionManager sessionManager = SessionManager.getInstance();
		sessionManager.createAccount(username, password, authToken);
		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "calrilin.com");
		intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
		setAccountAuthenticatorResult(intent.getExtras());
	}


}
