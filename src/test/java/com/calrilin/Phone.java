package com.calrilin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import phone.CameraActivity;
import phone.GalleryActivity;
import phone.MediaStoreProvider;

/**
 * The phone around the app, as Android's host gives it and Robolectric does not: the camera and
 * gallery apps and the MediaStore (the stand-ins in stubs/java/phone) registered for the intents and
 * the authority they answer, the mounted external storage and its free space, the user's answer to a
 * permission prompt, and the hand-back of a result from a screen opened for one.
 */
public final class Phone {
	private static final Map<Activity, Integer> REQUEST_CODES = new WeakHashMap<Activity, Integer>();

	private Phone() {
	}

	public static void install() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		register(app, CameraActivity.class, null, MediaStore.ACTION_VIDEO_CAPTURE);
		register(app, GalleryActivity.class, "video/*", Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		int blocks = (int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(storage, blocks, blocks, blocks);
	}

	private static void register(Application app, Class<? extends Activity> activity, String type, String... actions) {
		ComponentName component = new ComponentName(app, activity);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		for (String action : actions) {
			IntentFilter filter = type == null ? new IntentFilter(action) : IntentFilter.create(action, type);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
		}
	}

	/** The user allows what the activity last asked for at the permission prompt. */
	public static void grantPermissions(Activity activity) {
		shadowOf(activity).getNextStartedActivityForResult(); // the prompt
		shadowOf(activity).getNextStartedActivity();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
	}

	/** Opens the screen the caller last started for a result: another app's or one of the app's. */
	public static Activity open(Activity caller) {
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).getNextStartedActivity(); // the same start
		Intent intent = request.intent;
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = caller.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		try {
			Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
			Activity opened = Robolectric.buildActivity(type, intent).setup().get();
			REQUEST_CODES.put(opened, request.requestCode);
			ShadowLooper.idleMainLooper();
			return opened;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hands the result of a finished screen back to the one that opened it. */
	public static void returnResult(Activity caller, Activity opened) {
		shadowOf(caller).callOnActivityResult(REQUEST_CODES.remove(opened), shadowOf(opened).getResultCode(),
				shadowOf(opened).getResultIntent());
		ShadowLooper.idleMainLooper();
	}
}
