/*
 * Shared base for the app's screens, which sets up the action bar, swaps fragments in one
 * container, builds the options menu and keeps the signed-in state in step with the session
 * manager. On resume it registers a bus handler, re-checks the sync account and may send the user
 * to the login screen, then calls the subclass's running hook; on pause the pausing hook runs
 * before the handler is unregistered. The capture menu item goes through a camera-or-gallery
 * choice, a runtime permission request and then the media launch, whose result comes back through
 * onActivityResult. Subclasses supply the running, pausing and up-navigation hooks.
 */
package com.calrilin.core.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NavUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.squareup.otto.Subscribe;
import com.calrilin.R;
import com.calrilin.ToutApplication;
import com.calrilin.app.activity.AuthenticateLauncherActivity;
import com.calrilin.app.activity.SettingsActivity;
import com.calrilin.app.bus.CameraAvailabilityEvent;
import com.calrilin.app.bus.UserAuthenticatedEvent;
import com.calrilin.app.dialog.LogoutConfirmation;
import com.calrilin.app.permission.PermissionUtil;
import com.calrilin.app.util.IActivityResultDetector;
import com.calrilin.app.util.MediaResultDetector;
import com.calrilin.app.util.ToutUtil;
import com.calrilin.app.widget.CaptureSelectHelper;
import com.calrilin.auth.SessionManager;
import com.calrilin.composition.activity.CompositionActivity;
import com.calrilin.core.bus.BusProvider;
import com.calrilin.core.bus.EventBus;
import com.calrilin.core.util.Logger;
import com.calrilin.queue.QueueManager;
import com.calrilin.queue.uploadqueue.UploadQueueManager;

import java.text.DecimalFormat;
import java.util.ArrayList;

public abstract class BaseActivity extends Activity implements MediaResultDetector.Listener, IActivityResultDetector,
		LogoutConfirmation.ListenerActivity, ActivityCompat.OnRequestPermissionsResultCallback {
	private static final String TAG = BaseActivity.class.getSimpleName();
	private static final boolean AUTH_ALWAYS_REQUIRED = true;
	private SessionManager mSessionManager = null;
	private ActionBar mActionBar = null;
	private FragmentManager mFragmentManager = null;
	/**
	 * Set by onNewIntent and cleared by the next onResume, which then also re-runs the current
	 * fragment's onResume.
	 */
	private boolean mResumeNeedsToDispatch = false;
	/**
	 * When true, a missing login only updates the menu instead of logging out and opening the
	 * login screen; it is set through skipForcedAuth and never reset in this class.
	 */
	private boolean mSkipForcedAuth = false;
	private Menu mOptionsMenu = null;
	/**
	 * Drives the login/logout menu title, whether the logout dialog is shown, and whether logout
	 * calls the session manager.
	 */
	private boolean mLoggedIn = false;
	/**
	 * Read only in onCreateOptionsMenu; setContextMenuVisibility does not invalidate the menu, so
	 * a change shows at the next menu rebuild.
	 */
	private boolean mHideAllMenuItems = false;
	private boolean mMenuSettingsAvailable = true;
	private boolean mMenuCameraAvailable = true;
	private static final String EMAIL_ADDRESS = "help@app.example";
	private static final String PREMIUM_EMAIL_ADDRESS = "premium_help@app.example";
	private static final String EMAIL_SUBJECT = "ANDROID-APP-PROBLEM-REPORT";
	private static final String ORG_NAME = "orgName";
	private static final String DEFAULT_TEXT = "Please describe the issue you're experiencing:\n\n• What steps did you take leading up to the problem?\n\n• What did you expect to see?\n\n• What did you actually see?\n\n\n---------------------\n";
	/**
	 * The camera path needs camera, audio and both storage permissions, while the gallery path
	 * below needs only storage.
	 */
	private static final String[] CAMERA_PERMISSION_STRING = { android.Manifest.permission.CAMERA,
			android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.RECORD_AUDIO,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private static final String[] GALLERY_PERMISSION_STRING = { android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			android.Manifest.permission.READ_EXTERNAL_STORAGE };
	/**
	 * These codes tag the permission request and are matched again in invokeMediaRoutines to pick
	 * camera or gallery.
	 */
	private static final int CAMERA_PERMISSION_RESULT_CODE = 1;
	private static final int GALLERY_PERMISSION_RESULT_CODE = 2;

	public abstract void onActivityRunning();
	public abstract void onActivityPausing();
	protected abstract boolean onUpNavigationClick();

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The feature request comes before anything else touches the window; the bar starts hidden
    	// and onResume shows it.
    	getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    	mActionBar = getActionBar();
    	hideActionBar();
    	super.onCreate(savedInstanceState);
    	// Later methods use the session and fragment managers without null checks, so they assume
    	// onCreate has run.
    	mSessionManager = getToutApplication().getSessionManager();
    	mFragmentManager = getFragmentManager();
    }

	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	protected void onNewIntent(Intent newIntent){
		super.onNewIntent(newIntent);
		mResumeNeedsToDispatch = true;
	}

    @Override
    public void onResume(){
        super.onResume();
        // Registered here and unregistered in onPause, so the handler gets events only while this
        // screen is in the foreground.
        getEventBus().register(mEventHandler);
		// May log out and start the login screen when no sync account is set and forced auth was
		// not skipped.
		setAndVerifyUserState(mSessionManager.isSyncAccountSet());
        onActivityRunning();
		showActionBar();
        if(mResumeNeedsToDispatch){
        	mResumeNeedsToDispatch = false;
			Fragment currentFragment = getCurrentFragment();
        	if(currentFragment != null){
				currentFragment.onResume();
			}
        }
    }

    public void onPause() {
    	onActivityPausing();
    	getEventBus().unregister(mEventHandler);
        super.onPause();
    }

    public Activity getActivity() {
        return this;
    }

	/**
	 * Default capture handling opens the composition screen with the clip and its trim range;
	 * subclasses may override.
	 */
	public void onCaptureSuccess(Uri videoUri, long durationMs, long trimStart, long trimDuration, String originalVideoPath) {
		CompositionActivity.startActivity(this, videoUri, durationMs, trimStart, trimDuration, originalVideoPath);
	}

	public void onTrimSuccess(Uri videoUri, int videoId, long trimStart, long trimDuration) {
		// Nothing to do by default.
	}

	public void onCaptureFailure() {
		Toast.makeText(this, R.string.capture_video_failure, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A separate object holds the subscriber methods so it can be registered and unregistered with
	 * the bus as one unit.
	 */
	private Object mEventHandler = new Object(){
		@Subscribe
		public void setUserAuthenticated(UserAuthenticatedEvent event){
			// A null event is ignored, leaving the login state as it was.
			if(event != null){
				setAndVerifyUserState(event.isAuthValid());
			}
		}
		@Subscribe
		public void setCameraAvailable(CameraAvailabilityEvent event){
			mMenuCameraAvailable = event.isAvailable();
			// Rebuilds the menu so the capture item is added or dropped.
			invalidateOptionsMenu();
		}
	};

	protected final void showActionBar(){
		if(mActionBar != null){
			// The badge inside the custom view is hidden every time the bar is shown.
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
			mActionBar.show();
			if(mActionBar.getCustomView() != null){
				View iv = mActionBar.getCustomView().findViewById(R.id.iv_action_bar_badge);
				iv.setVisibility(View.GONE);
			}
		}
	}

	protected final void hideActionBar(){
		if(mActionBar != null) {
			mActionBar.hide();
		}
	}

	protected final void skipForcedAuth(){
		mSkipForcedAuth = true;
	}

	protected final void switchFragment(Fragment fragment){
		switchFragment(fragment, false, false, false);
	}

	protected final void switchFragment(Fragment fragment, boolean allowSameFragment){
		switchFragment(fragment, allowSameFragment, false, false);
	}

	protected final void switchFragment(Fragment fragment, boolean allowSameFragment, boolean force){
		switchFragment(fragment, allowSameFragment, force, false);
	}

	/**
	 * Fragments are compared by class name, so a new instance of the fragment class already shown
	 * is ignored unless allowSameFragment is true; force runs the commit at once so the fragment
	 * is attached when this returns.
	 */
	protected final void switchFragment(Fragment fragment, boolean allowSameFragment, boolean force, boolean addToBackStack){
		Fragment currentFragment = getCurrentFragment();
		if(allowSameFragment || currentFragment == null || !currentFragment.getClass().getName().equals(fragment.getClass().getName())){
			FragmentTransaction transaction = mFragmentManager.beginTransaction();
			transaction.replace(R.id.grp_activity_container, fragment);
			if( addToBackStack && transaction.isAddToBackStackAllowed() ){
				// The back-stack entry is named after the fragment's class.
				transaction.addToBackStack(fragment.getClass().getName());
			}
			transaction.commit();
			if(force){
				mFragmentManager.executePendingTransactions();
			}
		}
	}

	protected final Fragment getCurrentFragment(){
		return mFragmentManager != null ? mFragmentManager.findFragmentById(R.id.grp_activity_container) : null;
	}

	protected final int getBackStackEntryCount(){
		return mFragmentManager.getBackStackEntryCount();
	}

	protected final void popBackStack(){
		mFragmentManager.popBackStack();
	}

	protected final boolean popBackStackImmediate(){
		return mFragmentManager.popBackStackImmediate();
	}

	/**
	 * The count is taken once; each queued pop removes one entry when the pending transactions
	 * run.
	 */
	protected final void clearBackStack() {
		int cnt = getBackStackEntryCount();
		for (int i = 0; i < cnt; i++) {
			try {
				popBackStack();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With two entries, one is popped at once; with one or none, the activity finishes.
	 */
	public void onBackPressed() {
		if( mFragmentManager.getBackStackEntryCount() > 1 ){ //Leave the activity rather than pop the last
															//remaining entry.
			popBackStackImmediate();
		}
		else {
			finish();
		}
	}

	protected final EventBus getEventBus(){
        return BusProvider.getInstance();
    }

	protected final void setActionBarTitleVisibility(boolean visible) {
        ActionBar actionbar = this.getActionBar();
        if (actionbar != null) {
            final View logo = this.findViewById(R.id.iv_action_bar_logo);
            final View badge = this.findViewById(R.id.iv_action_bar_badge);

            // INVISIBLE keeps the views' space in the layout, so the bar does not shift.
            if (logo != null)
                logo.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

            if (badge != null)
                badge.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        }
    }

	protected final void setContextMenuVisibility(boolean visible) {
		mHideAllMenuItems = !visible;
	}

	protected final void setShowSettingsActionInMenu(boolean show){
		mMenuSettingsAvailable = show;
		// Forces onCreateOptionsMenu to run again with the new flag.
		invalidateOptionsMenu();
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    MenuItem loginLogoutMenuItem = menu.findItem(R.id.action_login_logout);
	    if (loginLogoutMenuItem != null) {
	        // Only the title changes; the item is created by the menu inflation below.
	        loginLogoutMenuItem.setTitle(mLoggedIn ? R.string.action_menu_logout : R.string.action_menu_login);
	    }

	    return super.onPrepareOptionsMenu(menu);
	}

	public Menu getOptionsMenu() {
		return mOptionsMenu;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so onKeyUp can find the search item later.
		mOptionsMenu = menu;
		MenuInflater inflater = getMenuInflater();
		// Menus are inflated in a fixed order: main, then settings, then capture.
		if (!mHideAllMenuItems) {
			inflater.inflate(R.menu.main, menu);
			if (mMenuSettingsAvailable) {
				inflater.inflate(R.menu.settings, menu);
			}
			if (mMenuCameraAvailable) {
				inflater.inflate(R.menu.capture, menu);
				initCameraSelection(menu);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	private void initCameraSelection(Menu menu) {
		// The icon shows the last capture choice made.
		MenuItem menuItem = menu.findItem(R.id.action_capture);
		if (menuItem != null) {
			int captureSelection = CaptureSelectHelper.getInstance().getCaptureSelection();
			// 3 is the gallery selection
			if (captureSelection == 3) {
				menuItem.setIcon(R.drawable.ic_action_gallery);
			} else {
				menuItem.setIcon(R.drawable.ic_action_camera);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// A subclass returns true when it handled up itself; otherwise NavUtils goes to
				// the parent activity.
				if(!onUpNavigationClick()) {
					NavUtils.navigateUpFromSameTask(this);
				}
				return true;

			case R.id.action_capture:
				launchRecordingCamera();
				return true;

			case R.id.action_settings:
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				return true;

			case R.id.action_login_logout:
				if (mLoggedIn) {
					confirmLogout();
				} else {
					startLoginActivity();
				}
				return true;

			case R.id.action_report_problem:
				// Opens the mail chooser and logs an analytics event tagged with the user id.
				startEmailApp();
				Answers.getInstance().logCustom(new CustomEvent("report_problem")
						.putCustomAttribute("username", SessionManager.getInstance().getUserId()));
				return true;

		}
		return super.onOptionsItemSelected(item);
	}

	private void startEmailApp() {
		String logtext = gatherData();
		// start email intent
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("text/plain");

		// The recipient depends on whether an organization name is stored in preferences.
		if (TextUtils.isEmpty(ToutUtil.readStringFromPreferences(ORG_NAME))) {
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { EMAIL_ADDRESS });
		} else {
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { PREMIUM_EMAIL_ADDRESS });
		}
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, EMAIL_SUBJECT);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, logtext);
		startActivity(Intent.createChooser(emailIntent, "SendEmail"));
	}

	/**
	 * Builds the report body from the template plus device, network, user, queue, disk and memory
	 * data. Any exception stops the appending, and the text gathered so far is still returned; for
	 * example a failure in the telephony lookup leaves the text ending after the hardware line.
	 */
	private String gatherData() {
		StringBuilder builder = new StringBuilder();
	    try {
	        builder.append(DEFAULT_TEXT);
			builder.append("Troubleshooting Information:\n");
			PackageInfo pInfo = null;
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			builder.append("App version : " + pInfo.versionName + " (" + pInfo.versionCode + ")\n");
			builder.append("Android Version : " + Build.VERSION.RELEASE + "\n");
			builder.append("Device : " + Build.BRAND + " " + Build.MODEL + "\n");
			builder.append("Hardware : " + Build.HARDWARE + "\n");
			TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			builder.append("Carrier : " + manager.getNetworkOperatorName() + "\n");

			// Check Network type
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// Indices 0 and 1 are the mobile and wifi network types; mobile is checked first, so
			// it wins when both are up, and no line is written when neither is connected or
			// connecting.
			NetworkInfo.State mobile = conMan.getNetworkInfo(0) != null ? conMan.getNetworkInfo(0).getState() : null;
			NetworkInfo.State wifi = conMan.getNetworkInfo(1) != null ? conMan.getNetworkInfo(1).getState() : null;
			if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
				builder.append("Network type : " + "Mobile network" + "\n");
			} else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
				builder.append("Network type : " + "wifi" + "\n");
			}
			builder.append("---------------------\n");
			if (mSessionManager != null) {
				builder.append("User : " + mSessionManager.getUserId() + "\n");
			}

			boolean queueState = QueueManager.getInstance().isQueueEnabled();
			builder.append("Queue state : " + (queueState ? "ON" : "OFF") + "\n");
			int itemsInQueue = UploadQueueManager.getInstance().getCount();
			builder.append("Number of Touts in Queue " + itemsInQueue + "\n");


			builder.append("---------------------\n");
			builder.append("Available disk space: " + getAvailableDiskSpace() + "\n");
			// Used heap is total minus free; the next value is only the free part of the heap
			// already allocated.
			long appMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
			builder.append("App memory used : " + bytesToHuman(appMemory) + "\n");
			long MemAvailable = (Runtime.getRuntime().freeMemory());
			builder.append("Memory available : " + bytesToHuman(MemAvailable) + "\n");
			// Milliseconds since boot, excluding deep sleep, turned into whole minutes: 7,260,000
			// ms gives 121 Min.
			long uptime = SystemClock.uptimeMillis()/1000/60;
			builder.append("Device uptime : " + uptime + " " + "Min");
	    } catch (PackageManager.NameNotFoundException e1) {
	        e1.printStackTrace();
	    } catch (Exception e) {
	        Crashlytics.log(Log.VERBOSE, TAG, "Exception while reporting a bug ");
	    }
		return builder.toString();
	}

	private void confirmLogout() {
		if (mLoggedIn) {
			LogoutConfirmation logoutConfirmation = LogoutConfirmation.newInstance();
			// A positive click on this dialog reaches onDialogPositiveClick and then logout.
			logoutConfirmation.show(getFragmentManager(), LogoutConfirmation.TAG);
		}
	}

	protected void logout() {
        if (mLoggedIn) {
            // The flag clears only when the session manager reports success; the login screen
            // opens in both cases.
            mLoggedIn = !mSessionManager.logout();
        }

        startLoginActivity();
    }


	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The search key expands the search item when it is visible, and is consumed even when
		// there is no menu or item.
		if(keyCode == KeyEvent.KEYCODE_SEARCH) {
			if (mOptionsMenu != null) {
				MenuItem searchMenuItem = mOptionsMenu.findItem(R.id.action_search);
				if(searchMenuItem != null && searchMenuItem.isVisible()){
					searchMenuItem.expandActionView();
				}
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private void launchRecordingCamera(){
		// The listener gets 2 for camera and 3 for gallery; any other value is only logged.
		CaptureSelectHelper.getInstance().selectCapture(this, new CaptureSelectHelper.Listener() {
			@Override
			public void onCaptureSelected(int selection) {
				// 2 is the camera selection, 3 the gallery selection
				if(selection == 2) {
					checkPermissionsAndLaunchMediaCapture(CAMERA_PERMISSION_STRING, CAMERA_PERMISSION_RESULT_CODE);
				} else if (selection == 3) {
					checkPermissionsAndLaunchMediaCapture(GALLERY_PERMISSION_STRING, GALLERY_PERMISSION_RESULT_CODE);
				} else {
					Logger.e(TAG, "Unknown selection");
				}
			}
		});
	}

	private void checkPermissionsAndLaunchMediaCapture(String[] permissionString, int resultCode) {
		boolean seeIfPermissionsAlreadyGranted = PermissionUtil.checkIfPermissionsAlreadyGranted(this, permissionString);
		if (!seeIfPermissionsAlreadyGranted) {
			// Only the permissions not yet granted are requested; the answer arrives in
			// onRequestPermissionsResult with the same code.
			ArrayList<String> listOfPermissionsToRequest = PermissionUtil.listOfPermissionsToRequest(this, permissionString);
			String[] permsArray = new  String[listOfPermissionsToRequest.size()];
			listOfPermissionsToRequest.toArray(permsArray);
			for (String perm: permsArray) {
				boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
			}
			ActivityCompat.requestPermissions(this, permsArray, resultCode);
		} else {
			invokeMediaRoutines(resultCode);
		}
	}

	public final ToutApplication getToutApplication() {
		return (ToutApplication) super.getApplication();
	}

	/**
	 * Example: valid false and forced auth not skipped gives logout plus the login screen; with
	 * skipForcedAuth called, only the menu is refreshed.
	 */
	private void setAndVerifyUserState(boolean valid){
		mLoggedIn = valid;
		invalidateOptionsMenu();
		boolean authenticationRequired = !mSkipForcedAuth && !mLoggedIn;
		
		if( authenticationRequired ) {
			mSessionManager.logout();
			startLoginActivity();
		}
    }

	private void startLoginActivity() {
		final Intent loginIntent = new Intent(this, AuthenticateLauncherActivity.class);
		// Request code 100 is matched in onActivityResult; passing 0 to overridePendingTransition
		// turns off the switch animation.
		startActivityForResult(loginIntent, 100);
		overridePendingTransition(0, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Maximum clip length in milliseconds, e.g. a 60-second limit gives 60000.
		long maxMillisecond = SessionManager.getInstance().getUserToutMaxDurationSecs() * 1000L;
		boolean wasReturnFromCaptureActivity = MediaResultDetector.onActivityResult(this, requestCode, resultCode, data, maxMillisecond);

		// The flag now means "handled": the media detector gets the first chance, then the login
		// result.
		if(!wasReturnFromCaptureActivity){
			switch(requestCode){
				case 100: // login activity
					if( resultCode == Activity.RESULT_OK ) {
						wasReturnFromCaptureActivity = true;
					} else if( resultCode == Activity.RESULT_CANCELED ) {
						wasReturnFromCaptureActivity = true;
						// Cancelling login finishes this screen, so the user cannot stay on it
						// signed out.
						finish();
					}
					break;
				default:
					break;
			}
		}
		if(!wasReturnFromCaptureActivity) {
			// Only results nobody handled reach the superclass.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDialogPositiveClick(LogoutConfirmation dialog) {
		this.logout();
	}

	@Override
	public void onDialogNegativeClick(LogoutConfirmation dialog) {
		// do nothing;
		return;
	}
	public static String getAvailableDiskSpace() {
		      StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		        // Both factors are cast to long before multiplying: 1,000,000 blocks of 4096 bytes
		        // is 4,096,000,000, past the int range, and prints as 3.81 Gb.
		        long bytesAvailable = (long)stat.getAvailableBlocks() * (long)stat.getBlockSize();
		        return bytesToHuman(bytesAvailable);
		    }

	/**
	 * Uses binary steps of 1024 and the largest unit not above the size, e.g. 1536 gives "1.5 Kb";
	 * negative sizes fall into the byte branch.
	 */
	public static String bytesToHuman (long size)
	{
		long Kb = 1  * 1024;
		long Mb = Kb * 1024;
		long Gb = Mb * 1024;
		long Tb = Gb * 1024;
		long Pb = Tb * 1024;
		long Eb = Pb * 1024;

		if (size <  Kb)                 return floatForm(        size     ) + " byte";
		if (size >= Kb && size < Mb)    return floatForm((double)size / Kb) + " Kb";
		if (size >= Mb && size < Gb)    return floatForm((double)size / Mb) + " Mb";
		if (size >= Gb && size < Tb)    return floatForm((double)size / Gb) + " Gb";
		if (size >= Tb && size < Pb)    return floatForm((double)size / Tb) + " Tb";
		if (size >= Pb && size < Eb)    return floatForm((double)size / Pb) + " Pb";
		if (size >= Eb)                 return floatForm((double)size / Eb) + " Eb";
		return "???";
	}

	public static String floatForm (double d)
	{
		// At most two decimals with trailing zeros dropped, so 2.0 prints as "2" and 3.8147 as
		// "3.81".
		return new DecimalFormat("#.##").format(d);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is reused to pick the routine; if any permission is denied,
		// PermissionUtil shows a notice instead.
		boolean allPermissionsGranted = PermissionUtil.verifyPermissions(grantResults);
		if(allPermissionsGranted){
			invokeMediaRoutines(requestCode);
		} else {
			PermissionUtil.showTheIdiotNotGrantingCameraRelatedPermissionToAVideoProcessingAppThatWeNeedCameraPermissions(this);
		}
	}

	private void invokeMediaRoutines(int requestCode) {
		// Codes other than the two permission codes do nothing.
		if(requestCode == CAMERA_PERMISSION_RESULT_CODE) {
			long maxMillisecond = SessionManager.getInstance().getUserToutMaxDurationSecs() * 1000L;
			MediaResultDetector.startCameraForResult(this, maxMillisecond);
		} else if(requestCode == GALLERY_PERMISSION_RESULT_CODE) {
			MediaResultDetector.startGalleryForResult(this);
		}
	}
}
