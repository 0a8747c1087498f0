/*
 * Shows a full-screen overlay over a camera app while the phone is held in one orientation, and
 * stops itself when the phone is turned the other way. The caller starts it with the camera
 * package name as an extra. onStartCommand then enables an orientation listener, and each of its
 * readings goes through checkOrientation, which calls either showNotice or stopSelf. showNotice
 * hides the overlay if another app is on top; otherwise it attaches the overlay once and schedules
 * a stop after five seconds. Stopping leads to onDestroy, which disables the listener and removes
 * the overlay.
 */
package com.calrilin.composition;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.calrilin.R;
import com.calrilin.core.util.Logger;

import java.util.List;

public class AntiVVSCameraOverlayService extends Service {

	private static final String LOG_TAG = "AntiVVSCameraOverlayService";
	public static final String EXTRA_CAMERA_PACKAGE_NAME = "_extra_package_name";
	/**
	 * Delay after attaching the overlay before the service stops itself, if the overlay is still
	 * shown.
	 */
	private static final int SHOW_FOR_MS = 5000;

	private SensorManager   mSensorManager = null;
	private SensorEventListener mFusionSensorEventListener = null;
	private OrientationEventListener mOrientationEventListener = null;
	private View            mImageView;
	private View 			mOverlayView;
	private ActivityManager mActivityManager = null;
	private WindowManager   mWindowManager = null;
	private WindowManager.LayoutParams mLayoutParams;
	private boolean         mIsViewAttached;
	/**
	 * Natural orientation of the screen, set once in onCreate; it picks which angle ranges in
	 * checkOrientation show the notice.
	 */
	private int             mDefaultOrientation       = Configuration.ORIENTATION_PORTRAIT;
	private String          mPackageToOverlay         = null;
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.e(LOG_TAG, "onCreate()");

		mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mOverlayView = inflater.inflate(R.layout.service_anti_vvs_overlay, null);
		if (mOverlayView != null){
			mImageView = mOverlayView.findViewById(R.id.iv_rotate);
		}
		
		mIsViewAttached = false;
		// TYPE_PHONE places the view above other apps, and FLAG_NOT_FOCUSABLE leaves key input
		// with the app underneath.
		mLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
	    mLayoutParams.gravity = Gravity.CENTER;

		// Must run after mWindowManager is set, since it reads the display rotation through it.
		setDeviceDefaultOrientation();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		Bundle extras = intent.getExtras();
		if (extras != null) {
			mPackageToOverlay = extras.getString(EXTRA_CAMERA_PACKAGE_NAME);
			Logger.e(LOG_TAG, "Package name of activity to overlay: "
					+ mPackageToOverlay);
		}

		// A repeated start replaces the previous listener, so only one listener feeds
		// checkOrientation at a time.
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
		}

		mOrientationEventListener = new OrientationEventListener(this,
				SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				checkOrientation(orientation);
			}
		};

		mOrientationEventListener.enable();

		// If the system kills the service, it is not recreated until it is started again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Runs before mWindowManager is cleared, because hideNotice needs it to remove the
		// overlay.
		destroyService();
		mActivityManager = null;
		mWindowManager = null;
		Logger.e(LOG_TAG, "onDestroy()");
		super.onDestroy();
	}

	private void destroyService() {

		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
			mOrientationEventListener = null;
		}

		if (mFusionSensorEventListener != null) {
			mSensorManager.unregisterListener(mFusionSensorEventListener);
			mFusionSensorEventListener = null;
		}

		hideNotice();
	}

	private void showNotice() {
		// Remove the overlay if the camera app was closed or minimised
		if (mPackageToOverlay != null && mActivityManager != null) {
			List<RunningTaskInfo> taskInfo = mActivityManager.getRunningTasks(1);
			if (taskInfo != null) {
				RunningTaskInfo runningTaskInfo = taskInfo.get(0);
				if (runningTaskInfo != null) {
					ComponentName componentInfo = runningTaskInfo.topActivity;
					if (componentInfo != null) {
						final String topPackageName = componentInfo.getPackageName();
						// If the user minimised their camera app this overlay
						// needs to hide itself
						if (!mPackageToOverlay.equalsIgnoreCase(topPackageName)) {
							Logger.i(LOG_TAG,
									"the camera was closed, hideNotice: "
											+ mPackageToOverlay + " "
											+ topPackageName);
							hideNotice();
							return;
						}
					}
				}
			}
		}

		// Attaching happens only once per shown period, and each attach posts its own timer.
		if (mIsViewAttached == false) {
			if (mWindowManager != null) {
				Logger.i(LOG_TAG, "addView");
				mWindowManager.addView(mOverlayView, mLayoutParams);
				mIsViewAttached = true;
				Handler show_ui_on_timer = new Handler();
				show_ui_on_timer.postDelayed(new Runnable() {
					@Override
					public void run() {
						// If the overlay was already hidden, the timer does nothing and the
						// service keeps running.
						if (mIsViewAttached == true) {
							Logger.i(LOG_TAG, "time is up, stopSelf");
							AntiVVSCameraOverlayService.this.stopSelf();
						}
					}
				}, SHOW_FOR_MS);
			}
		}
	}

	private void hideNotice() {
		if (mWindowManager != null && mIsViewAttached) {
			try {
				Logger.e(LOG_TAG, " -------- Hide the notice!!!!!");
				mWindowManager.removeView(mOverlayView);
				mIsViewAttached = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void setDeviceDefaultOrientation() {

		Configuration config = getResources().getConfiguration();

		int rotation = mWindowManager.getDefaultDisplay().getRotation();

		// The natural orientation is landscape when an unrotated screen (0 or 180) reports
		// landscape, or a quarter-turned one (90 or 270) reports portrait; for example, rotation
		// 90 with a portrait configuration means a landscape-natural device.
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
				&& config.orientation == Configuration.ORIENTATION_LANDSCAPE)
				|| ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
						&& config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
			Logger.d(LOG_TAG, "Default natural orientation of this device is Landscape");
			mDefaultOrientation = Configuration.ORIENTATION_LANDSCAPE;
		} else {
			Logger.d(LOG_TAG, "Default natural orientation of this device is Portrait");
			mDefaultOrientation = Configuration.ORIENTATION_PORTRAIT;
		}
	}

	/**
	 * Starts at 0, the value of ORIENTATION_UNDEFINED, so the first landscape or portrait reading
	 * sets the image rotation.
	 */
	int mLastOrientation = 0;
	private void checkOrientation(int orientation) {

		Logger.e(LOG_TAG, "Accelerometer orientation: " + orientation);
		
		int currentOrientation = getResources().getConfiguration().orientation;
		// The image is turned only when the configuration orientation changes: 0 degrees in
		// landscape, 90 in portrait.
		if(currentOrientation != mLastOrientation){
			if(currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
				Logger.i(LOG_TAG, "Orientation changed: Configuration.ORIENTATION_LANDSCAPE");
				if (mImageView != null) {
					mImageView.setRotation(0);
				}
			}
			else if(currentOrientation == Configuration.ORIENTATION_PORTRAIT){
				Logger.i(LOG_TAG, "Orientation changed: Configuration.ORIENTATION_PORTRAIT");
				if (mImageView != null) {
					mImageView.setRotation(90);
				}
			}
			else if(currentOrientation == Configuration.ORIENTATION_UNDEFINED){
				Logger.i(LOG_TAG, "Orientation changed: Configuration.ORIENTATION_UNDEFINED");
			}
			mLastOrientation = currentOrientation;
		}

		// On a portrait-natural device, readings strictly between 55 and 120 or between 240 and
		// 305 stop the service, and anything else shows the notice; for example, 90 stops, while 0
		// or exactly 120 shows.
		if (mDefaultOrientation == Configuration.ORIENTATION_PORTRAIT
				|| mDefaultOrientation == Configuration.ORIENTATION_UNDEFINED) {
			if (orientation > 240 && orientation < 305
					|| orientation > 55 && orientation < 120) {
				Logger.i(LOG_TAG, "orientation: " + orientation + " stopSelf");
				stopSelf();
			} else {
				showNotice();
			}
		} else {
			// On a landscape-natural device, the inclusive ranges 45 to 135 and 225 to 315 show
			// the notice, and all other readings stop the service; for example, 270 shows and 0
			// stops.
			if ((orientation <= 315 && orientation >= 225)
					|| (orientation >= 45 && orientation <= 135)) {
				showNotice();
			} else {
				Logger.i(LOG_TAG, "orientation: " + orientation + " stopSelf");
				stopSelf();
			}
		}
	}
}
