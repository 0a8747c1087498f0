package com.calrilin.app.permission;

import android.Manifest;

import com.calrilin.ToutApplication;

/**
 * The app's permission sets, checked through PermissionUtil against the application context.
 */
public class PermissionPolicy {

	private static final String[] STORAGE_PERMISSIONS = { Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_EXTERNAL_STORAGE };
	private static final String[] CAMERA_PERMISSIONS = { Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO };

	/**
	 * Every permission the app asks for: camera, microphone and storage.
	 */
	public static boolean isPermissionsGranted() {
		return isCameraPermssionGranted() && isStoragePermissionGranted();
	}

	public static boolean isStoragePermissionGranted() {
		return PermissionUtil.checkIfPermissionsAlreadyGranted(ToutApplication.getContext(), STORAGE_PERMISSIONS);
	}

	/**
	 * Recording a clip needs the camera and the microphone.
	 */
	public static boolean isCameraPermssionGranted() {
		return PermissionUtil.checkIfPermissionsAlreadyGranted(ToutApplication.getContext(), CAMERA_PERMISSIONS);
	}
}
