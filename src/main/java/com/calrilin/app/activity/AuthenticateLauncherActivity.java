/*
 * Hosts the sign-in screens as fragments in one container and runs the login sequence against the
 * API. A form fragment calls submit (email) or createAccount (social token). The login token
 * starts a session and opens AccountCreationActivity, whose return triggers a profile request; a
 * successful profile syncs the user, starts syncing and finishes, opening onboarding on an email's
 * first login. All three requests report back through onRequestSuccess and onRequestFailed, which
 * tell them apart by comparing the request object to the held fields.
 */
package com.calrilin.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calrilin.R;
import com.calrilin.ToutApplication;
import com.calrilin.app.dialog.ForgotPasswordDialog;
import com.calrilin.app.fragment.AuthenticateLauncherFragment;
import com.calrilin.app.fragment.AuthenticateRegisterFragment;
import com.calrilin.app.fragment.AuthenticateSigninFragment;
import com.calrilin.app.fragment.AuthenticateSocialSigninFragment;
import com.calrilin.app.fragment.IActivityCommunicator;
import com.calrilin.auth.SessionManager;
import com.calrilin.core.util.Logger;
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

/**
 * Entry point of Tout authentication. This activity only hosts the
 * authentication screens, which are implemented as fragments.
 */
public class AuthenticateLauncherActivity extends FragmentActivity implements IActivityCommunicator, IToutBaseRequestCallback, ForgotPasswordDialog.OnForgotPasswordDialogCompleted {

	private static final String TAG = AuthenticateLauncherActivity.class.getSimpleName();
	/**
	 * Request code for AccountCreationActivity; onActivityResult matches it to start the profile
	 * fetch.
	 */
	private static final int RESULT_ACCOUNT_CREATE = 0;
	/**
	 * Name of the preferences file that holds one first-login flag per email address, read and
	 * written in finishActivity.
	 */
	private static String SHARED_PREFERENCES = "com.calrilin.pref";
	/**
	 * While true, onBackPressed does nothing; a successful profile fetch and every failed request
	 * reset it to false.
	 */
	public static boolean userInitiatedLoginFlow = false;
	
	/**
	 * Pending email login request; while non-null, submit sends nothing, and it is cleared on
	 * success or failure so the form can try again.
	 */
	private ToutBaseRequest mUserRegistrationRequest = null;
	/**
	 * Pending profile request; while non-null, onActivityResult does not send another.
	 */
	private ToutBaseRequest mGetUserProfileInfo = null;
	/**
	 * Last password reset request, replaced on each resetPassword call and kept after it
	 * completes.
	 */
	private ToutBaseRequest mForgetPasswordRequest = null;
	private ActionBar mActionBar = null;
	private final String AUTO_CREATE_USER = "autocreate_user";
	/**
	 * Set by submit or createAccount before the request returns, so startSession can name the
	 * account and finishActivity can use it as the preferences key.
	 */
	private String mEmailAddress;
	private String mPassword;
	private String mPasswordResetEmailAddress = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_auth_launcher2);
		
		// Adds the launcher fragment only on a fresh start; when icicle is non-null the fragment
		// manager restores the fragments it already had.
		if(findViewById(R.id.fragment_container) != null && icicle == null) {
			AuthenticateLauncherFragment launcherFragment = AuthenticateLauncherFragment.newInstance();
			
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,launcherFragment).commit();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		showActionBar();
	}


	@Override
	public void submit(String emailAddress, String password, int typeOfLogin) {
		// Kept in fields because the reply arrives later in onRequestSuccess, which needs them to
		// create the account.
		mEmailAddress = emailAddress;
		mPassword = password;

		// A second submit while a login is in flight is dropped without any message.
		if (mUserRegistrationRequest == null) {
			// Create an email login request
			mUserRegistrationRequest = ToutBaseRequestFactory.getInstance().createEmailLoginRequest(this, emailAddress, password);
			// We need to make the decision to auto-create a user
			if(typeOfLogin == 111) {
				// Code 111 sends "true" and code 222 sends "false"; any other code sends no
				// auto-create parameter.
				mUserRegistrationRequest.addParam(AUTO_CREATE_USER, Boolean.toString(true));
			} else if(typeOfLogin == 222) {
				mUserRegistrationRequest.addParam(AUTO_CREATE_USER,Boolean.toString(false));
			}
			// Submit the request
			mUserRegistrationRequest.submit();
		}
	}


	@Override
	public void onRequestSuccess(ToutBaseRequest toutBaseRequest) {
		try {
			// Requests are matched by reference, so a reply whose field was already replaced or
			// cleared reaches no branch.
			if (toutBaseRequest == mUserRegistrationRequest) {
				LoginResponse response = new LoginResponse((JSONResponse) toutBaseRequest.getResult());

				String authToken = response.getAccessToken();

				// Cleared before startSession so a later submit can send a fresh login.
				mUserRegistrationRequest = null;

				// Start the session with the token we received
				startSession(authToken, false);
			} else if (toutBaseRequest == mGetUserProfileInfo) {
				MeResponse meResponse;
				meResponse = new MeResponse((JSONResponse) toutBaseRequest.getResult());

				User remoteMe = new User().inflateFromJson(meResponse.getUser());

				// The user id and cached row are written only when parsing yields a user; syncing
				// and finishing happen either way.
				if (remoteMe != null) {
					SessionManager.getInstance().setUserId(remoteMe.getUid());

					remoteMe.syncCache(getContentResolver());
				}

				// Now we have to trigger a full sync before leaving, and schedule the periodic one.
				ToutApplication.getSyncManager().syncAll();
				ToutApplication.getSyncManager().startPeriodicSync();

				mGetUserProfileInfo = null;
				
				userInitiatedLoginFlow  = false;
				finishActivity();

			} else if (toutBaseRequest == mForgetPasswordRequest) {
				// The text is the first string, a space, the reset address, a line break, then the
				// second string.
				showPasswordChangeSuccess(getString(R.string.auth_error_dialog_forgot_submitted_1) + " " + mPasswordResetEmailAddress + "\n" + getString(R.string.auth_error_dialog_forgot_submitted_2));
			}
		} catch (JSONException je) {
			// Parse failures are handled as a failed request. Crypto failures are only logged,
			// and the matched request field keeps its value.
			Log.e(TAG, "Error parsing JSON " + je.toString());
			je.printStackTrace();
			onRequestFailed(toutBaseRequest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Both login paths meet here. The token is given to the SDK session, then an account is stored
	 * (with the password only for email logins), then account creation starts for a result.
	 */
	private void startSession(String authToken, boolean isSocialSignin) {
		// Initialize for the first time on the SDK
		ToutSession.getInstance().init(authToken);

		try {
			SessionManager sessionManager = SessionManager.getInstance();
			if (isSocialSignin) {
				sessionManager.createSocialAccount(mEmailAddress, authToken);
			} else {
				sessionManager.createAccount(mEmailAddress, mPassword, authToken);
			}

			// Immediately launch account creation
			Intent intent = new Intent(this, AccountCreationActivity.class);
			intent.putExtra("username", mEmailAddress);
			intent.putExtra("authToken", authToken);
			// When it returns, onActivityResult sends the profile request that completes the
			// login.
			startActivityForResult(intent, RESULT_ACCOUNT_CREATE);
		} catch (NullPointerException e) {
			// A null pointer anywhere above shows this toast, and account creation is not started,
			// so the profile fetch never runs.
			Toast.makeText(this, getString(R.string.auth_unable_to_connect_to_tout), Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void resetPassword(String email) {
		// A null email sends nothing and leaves the previous request and address in place.
		if (email != null) {
			mForgetPasswordRequest = ToutBaseRequestFactory.getInstance().createForgotPasswordRequest(this, email);
			// Stored so the success dialog can quote the address.
			mPasswordResetEmailAddress = email;
			mForgetPasswordRequest.submit();
		}

	}


	@Override
	public void onRequestFailed(ToutBaseRequest toutBaseRequest) {
		// Runs for every failed request. A failed login or profile fetch shows why and frees the
		// form for another try; a failed password reset shows a toast.
		userInitiatedLoginFlow = false;
		// Stops the current form's spinner before any dialog or toast appears.
		clearActivityIndicatorIfShowing();
		
		// This part determines whether the sign in API request has failed
		if (mUserRegistrationRequest == toutBaseRequest || mGetUserProfileInfo == toutBaseRequest) {
			// Both fields are cleared whichever failed, so a new submit or account-creation return
			// can send fresh requests.
			mUserRegistrationRequest = null;
			mGetUserProfileInfo = null;

			// A server ErrorResponse shows its own message; any other failure shows the generic
			// text.
			if (toutBaseRequest.getResult() != null && toutBaseRequest.getResult() instanceof ErrorResponse) {
				ErrorResponse error = (ErrorResponse) toutBaseRequest.getResult();

				errorDialog(error.getErrorMessage());
			} else {
				errorDialog(getString(R.string.auth_error_dialog_request_failed));
			}
		} else if (toutBaseRequest == mForgetPasswordRequest) {
			Toast.makeText(this, getString(R.string.auth_error_dialog_forget_failed), Toast.LENGTH_SHORT).show();

		}

	}
	


	/**
	 * Reads the fragment at the index equal to the back-stack depth: after one switchFragment call
	 * the count is 1, so index 1 is read. Its tag is compared with the class names switchFragment
	 * uses as tags. The launcher added in onCreate has no tag, so the text becomes "null", no
	 * branch runs, and only the log happens.
	 */
	private void clearActivityIndicatorIfShowing() {
		FragmentManager fm = this.getSupportFragmentManager();
		int fragCount = fm.getBackStackEntryCount();
		String fragTag =  String.valueOf(fm.getFragments().get(fragCount).getTag());
		if(fragTag.equals(AuthenticateSigninFragment.class.getSimpleName())) {
			AuthenticateSigninFragment actFrag = (AuthenticateSigninFragment) (fm.getFragments().get(fm.getBackStackEntryCount()));
			actFrag.cancelSpinner();
		} else if(fragTag.equals(AuthenticateRegisterFragment.class.getSimpleName())) {
			AuthenticateRegisterFragment actFrag = (AuthenticateRegisterFragment) (fm.getFragments().get(fm.getBackStackEntryCount()));
			actFrag.cancelSpinner();
		} else if(fragTag.equals(AuthenticateSocialSigninFragment.class.getSimpleName())) {
			AuthenticateSocialSigninFragment actFrag = (AuthenticateSocialSigninFragment) (fm.getFragments().get(fm.getBackStackEntryCount()));
			actFrag.cancelSpinner();
		}
		Logger.v(TAG, fragTag);
		
	}
	private void errorDialog(String message) {

		// The OK button has no listener, so it only dismisses the dialog.
		AlertDialog.Builder build = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		build.setIcon(R.drawable.icon_launcher);
		build.setTitle(R.string.auth_error_dialog_title);
		build.setMessage(message);
		build.setNeutralButton(android.R.string.ok, null);

		AlertDialog alertEnter = build.create();
		alertEnter.show();
	}
	private void showPasswordChangeSuccess(String message) {
		AlertDialog.Builder build = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		build.setIcon(R.drawable.icon_launcher);
		build.setTitle(R.string.auth_password_change_successful);
		build.setMessage(message);
		build.setNeutralButton(android.R.string.ok, null);

		AlertDialog alertEnter = build.create();
		alertEnter.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked, so any return from account creation starts the profile
		// fetch, once per pending request.
		if (requestCode == RESULT_ACCOUNT_CREATE) {
			if (mGetUserProfileInfo == null) {
				// Get our profile info
				mGetUserProfileInfo = ToutBaseRequestFactory.getInstance().createGetMeRequest(this);

				mGetUserProfileInfo.submit();
			}
		} 

		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Social path: no password is kept, and startSession creates a social account.
	 */
	@Override
	public void createAccount(String authToken, String email) {
		mEmailAddress = email;
		startSession(authToken,true);
	}
	/**
	 * Each form replaces the container and is pushed on the back stack, tagged with its class's
	 * simple name. clearActivityIndicatorIfShowing relies on that tag. An unknown code commits an
	 * empty transaction.
	 */
	@Override
	public void switchFragment(int fragmentName) {
		FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_in_from_right, R.anim.slide_out_from_left, R.anim.slide_in_from_left, R.anim.slide_out_from_right);
		// 300: register, 200: sign in, 100: launcher, 400: social sign in
		if(fragmentName == 300) {
			transaction.replace(R.id.fragment_container,AuthenticateRegisterFragment.newInstance(),AuthenticateRegisterFragment.class.getSimpleName());
			transaction.addToBackStack(null);
		} else if (fragmentName == 200) {
			transaction.replace(R.id.fragment_container,AuthenticateSigninFragment.newInstance(),AuthenticateSigninFragment.class.getSimpleName());
			transaction.addToBackStack(null);
		} else if (fragmentName == 100) {
			transaction.replace(R.id.fragment_container, AuthenticateLauncherFragment.newInstance(),AuthenticateLauncherFragment.class.getSimpleName());
			transaction.addToBackStack(null);
		} else if (fragmentName == 400) {
			// Replaces the slide animations with a zoom pair that has no pop animations.
			transaction.setCustomAnimations(R.anim.zoom_in, R.anim.zoom_out);
			transaction.replace(R.id.fragment_container, AuthenticateSocialSigninFragment.newInstance(),AuthenticateSocialSigninFragment.class.getSimpleName());
			transaction.addToBackStack(null);
		}
		transaction.commit();
		
	}
	/**
	 * Does nothing while mActionBar is null. Otherwise it shows the home and custom views and
	 * hides the badge in the custom view.
	 */
	protected final void showActionBar() {
		if (mActionBar != null) {
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
			mActionBar.show();

			if (mActionBar.getCustomView() != null) {
				mActionBar.getCustomView().findViewById(R.id.iv_action_bar_badge).setVisibility(View.GONE);
			}
		}
	}
	@Override
	public void onBackPressed() {
		if(!userInitiatedLoginFlow) {
			super.onBackPressed();
		}
	}
	/**
	 * The flag defaults to true for an email never seen, so only the first login with each address
	 * opens onboarding. It is then stored as false, and later logins just finish with RESULT_OK.
	 */
	@Override
	public void finishActivity() {
		// finally finish this activity.
		// Show the onboarding flow if this is the user's first login.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES,
				Context.MODE_PRIVATE);
		boolean userFirstTimeLogin;
		userFirstTimeLogin = prefs.getBoolean(mEmailAddress, true);
		// Tags crash reports with the signed-in email.
		Crashlytics.setString("email", mEmailAddress);
		if (userFirstTimeLogin) {
			// first time user flow
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(mEmailAddress, false);
			editor.apply();
			Intent intent = new Intent(this, OnBoardingActivity.class);
			startActivity(intent);
			setResult(RESULT_OK);
			this.finish();
		} else {
			setResult(RESULT_OK);
			this.finish();
		}

		
	}

}
