/*
 * Runs the screen where a user builds a video from segments. It puts two fragments, one for visual
 * segments and one for video, into containers and wires the gallery, camera, text-overlay and Next
 * controls. Clips come in four ways: the internal add action, a single shared video, a list of
 * shared videos, or the capture and trim callbacks. New clips go through addVideoClip, and trims
 * of existing segments go to VisualSegmentManager. The video fragment's total duration and
 * remaining time decide which controls are enabled. Launching a picker disables every control
 * until updateState runs again after a result, a failure or a duration change.
 */
package com.calrilin.composition.activity;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.calrilin.R;
import com.calrilin.app.activity.BaseSubmitActivity;
import com.calrilin.app.activity.DeclinedPermissionsActivity;
import com.calrilin.app.activity.ToutSubmitActivity;
import com.calrilin.app.dialog.ExitCompositionDialog;
import com.calrilin.app.permission.PermissionPolicy;
import com.calrilin.app.permission.PermissionUtil;
import com.calrilin.app.util.MediaResultDetector;
import com.calrilin.composition.fragment.VisualSegmentsFragment;
import com.calrilin.composition.fragment.VisualSegmentsVideoFragment;
import com.calrilin.core.activity.DetailViewBaseActivity;
import com.calrilin.core.util.Logger;
import com.calrilin.provider.VisualSegmentManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Implements the listener interfaces so MediaResultDetector, the video fragment and
 * ExitCompositionDialog can call back into this activity.
 */
public class CompositionActivity extends DetailViewBaseActivity
		implements
		View.OnClickListener,
		MediaResultDetector.Listener,
		VisualSegmentsVideoFragment.ListenerActivity,
		ExitCompositionDialog.ListenerActivity
{

	/**
	 * Key under which gotoTextoverlay passes the video fragment's total duration to
	 * TextOverlayActivity.
	 */
	public static final String EXTRA_TOTAL_DURATION = "total_duration";

	/**
	 * Marks an intent built by the six-argument startActivity, and onCreate reads the trim extras
	 * only when the action matches.
	 */
	private static final String ACTION_ADD_VIDEO = "add_trimmed_video";
	private static final String EXTRA_CONTENT_DURATION_MS = "content_duration_ms";
	private static final String EXTRA_TRIM_START = "trim_start";
	private static final String EXTRA_TRIM_DURATION = "trim_duration";
	private static final String EXTRA_ORIGINAL_VIDEO_PATH = "original_video_path";
	private static final String TAG = CompositionActivity.class.getSimpleName();
	/**
	 * updateState enables the gallery and camera controls only while strictly more than this many
	 * milliseconds of recording time remain.
	 */
	private static final long MIN_CAPTURE_TIME_MS = 1000;

	/**
	 * Taken from the menu's action view in onPrepareOptionsMenu, so it stays null until the menu
	 * is prepared; both updateState and disableAllButtons skip it while null.
	 */
	private View mNextActionView;
	private View mCaptureGallery;
	private View mCaptureCamera;
	private VisualSegmentsFragment visualSegmentsFragment = null;
	private VisualSegmentsVideoFragment mVideoFragment;
	private ImageButton mTextOverlayButton;
	/**
	 * Keeps the image-instead-of-video toast to one showing per activity instance, however many
	 * image URIs arrive.
	 */
	private boolean mHasShownImageError = false;



	/**
	 * Starts the screen with no action, so onCreate adds no clip.
	 */
	public static void startActivity(Activity activity) {
		Intent intent = new Intent(activity, CompositionActivity.class);
		activity.startActivity(intent);
	}

	/**
	 * Starts the screen with a trimmed clip; the URI rides as the intent data and the trim values
	 * as extras that onCreate reads back.
	 */
	public static void startActivity(Activity activity, Uri videoUri, long durationMs, long trimStart,
			long trimDuration, String originalVideoPath) {
		Intent intent = new Intent(activity, CompositionActivity.class);
		intent.putExtra(EXTRA_CONTENT_DURATION_MS, durationMs);
		intent.putExtra(EXTRA_TRIM_START, trimStart);
		intent.putExtra(EXTRA_TRIM_DURATION, trimDuration);
		intent.putExtra(EXTRA_ORIGINAL_VIDEO_PATH, originalVideoPath);
		intent.setAction(ACTION_ADD_VIDEO);
		intent.setData(videoUri);
		activity.startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.composition, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem nextMenuItem = menu.findItem(R.id.action_next);

		if (nextMenuItem != null) {
			// Caching the view here lets later calls to updateState and disableAllButtons reach
			// the Next control, and calling updateState right away gives it the current enabled
			// state.
			mNextActionView = nextMenuItem.getActionView();
			mNextActionView.setOnClickListener(this);
			updateState();
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without storage permission the activity finishes before setContentView, so no view or
		// fragment field is set; onResume's null check on mVideoFragment then skips its work.
		if (!PermissionPolicy.isStoragePermissionGranted()) {
			PermissionUtil
					.showTheIdiotNotGrantingCameraRelatedPermissionToAVideoProcessingAppThatWeNeedCameraPermissions(this);
			finish();
		}
		else {
			setActionBarTitleVisibility(false);
			setContextMenuVisibility(false);
			setContentView(R.layout.activity_composition);

			// Fragments are added only on first creation; on recreation the FragmentManager
			// restores them, and adding them again would duplicate them, so they are looked up.
			if (savedInstanceState != null) {
				visualSegmentsFragment = (VisualSegmentsFragment) getFragmentManager().findFragmentByTag(VisualSegmentsFragment.TAG);
				mVideoFragment = (VisualSegmentsVideoFragment) getFragmentManager().findFragmentByTag(VisualSegmentsVideoFragment.TAG);
			}
			else {
				@SuppressWarnings("deprecation")
				FragmentTransaction ft = getFragmentManager().beginTransaction();

				visualSegmentsFragment = VisualSegmentsFragment.newInstance();
				mVideoFragment = VisualSegmentsVideoFragment.newInstance();

				// Add it to the activity's view hierarchy
				ft.replace(R.id.segment_container, visualSegmentsFragment, VisualSegmentsFragment.TAG);
				// Add it to the activity's view hierarchy
				ft.replace(R.id.segment_video_container, mVideoFragment, VisualSegmentsVideoFragment.TAG);
				ft.commit();
			}

			mCaptureGallery = findViewById(R.id.btn_gallery);
			mCaptureCamera = findViewById(R.id.btn_camera);
			mTextOverlayButton = (ImageButton) findViewById(R.id.btn_text_overlay);
			
			mTextOverlayButton.setOnClickListener(this);
			mCaptureGallery.setOnClickListener(this);
			mCaptureCamera.setOnClickListener(this);

			// Get intent, action and MIME type
			Intent intent = getIntent();
			if (intent != null) {
				String intentAction = intent.getAction();
				String intentType = intent.getType();
				if (ACTION_ADD_VIDEO.equals(intentAction)) {
					Uri videoUri = intent.getData();
					// Missing trim extras default to -1 and are passed unchanged to addVideoClip.
					long trimStart = intent.getLongExtra(EXTRA_TRIM_START, -1);
					long trimDuration = intent.getLongExtra(EXTRA_TRIM_DURATION, -1);
					String originalVideoPath = intent.getStringExtra(EXTRA_ORIGINAL_VIDEO_PATH);
					addVideoClip(videoUri, trimStart, trimDuration, originalVideoPath);
					intent.getParcelableExtra(Intent.EXTRA_STREAM);
				}
				else if (intentType != null && intentType.startsWith("video/")) {
					if (Intent.ACTION_SEND.equals(intentAction)) {
						Uri inputSharedVideo = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
						if (inputSharedVideo != null && !TextUtils.isEmpty(inputSharedVideo.toString())) {
							// The shared video goes to the trimmer, limited by the remaining time,
							// and the controls are disabled only if the trimmer actually started.
							if (MediaResultDetector.startTrimmerForResult(this, inputSharedVideo,
									mVideoFragment.getRemainingTime())) {
								disableAllButtons();
							}
						}
					}
					else if (Intent.ACTION_SEND_MULTIPLE.equals(intentAction)) {
						handleMultipleSharedVideo(intent);
					}
				}
				// Clearing the action means that when the activity is recreated with this same
				// intent, the add branch does not add the clip a second time.
				getIntent().setAction("");
			}

			// Clears the submit preferences each time the screen is created, including after the
			// action is cleared.
			BaseSubmitActivity.removeAllFromPref();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mVideoFragment != null) {
			mVideoFragment.setThumbnail();
			// Reloads the text overlay from disk every time the screen comes back to the front,
			// after refreshing the thumbnail.
			VisualSegmentManager.loadTextOverlayFromDisk(getActivity().getContentResolver());
		}
	}

	private void addVideoClip(Uri videoUri, long trimStart, long trimDuration,
			String originalVideoPath) {
		Logger.i(TAG, "addVideoClip: " + videoUri);

		// The current segment count, or 0 when there is no segments fragment, goes to
		// addNewVideoSegment; for example, with two segments present it receives 2.
		int numVideos = 0;
		if (visualSegmentsFragment != null) {
			numVideos = visualSegmentsFragment.getNumberOfSegments();
		}

		VisualSegmentManager.addNewVideoSegment(getApplicationContext(), videoUri, numVideos, trimStart, trimDuration,
				originalVideoPath);
	}

	@Override
	public void onActivityRunning() {
	}

	@Override
	public void onActivityPausing() {
	}

	@Override
	protected boolean onUpNavigationClick() {
		// Returns true only when the confirm dialog was shown, which happens when some video
		// duration exists; otherwise it returns false.
		boolean shown = false;
		if (mVideoFragment != null && mVideoFragment.getTotalDuration() > 0) {
			ExitCompositionDialog.newInstance().show(getFragmentManager(),
					ExitCompositionDialog.TAG);
			shown = true;
		}
		return shown;
	}

	@Override
	public void onBackPressed() {

		// With content present, back shows the exit dialog instead of leaving; with a total
		// duration of 0 the normal back behaviour runs.
		if (mVideoFragment != null && mVideoFragment.getTotalDuration() > 0) {
			ExitCompositionDialog.newInstance().show(getFragmentManager(),
					ExitCompositionDialog.TAG);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		// A cancelled result only refreshes the button state here and then goes straight to super.
		if (resultCode == RESULT_CANCELED) {
			updateState();
		} else {
			if (data != null) {
				// A "PERM" extra equal to "permissions" closes the screen at once, skipping
				// MediaResultDetector and super.
				String result = data.getStringExtra("PERM");
				if (result != null) {
					if (result.equals("permissions")) {
						finish();
						return;
					}
				}
			}
			// MediaResultDetector gets the first chance at every non-cancelled result, and only
			// the codes it does not handle reach the switch.
			handled = MediaResultDetector.onActivityResult(this, requestCode, resultCode, data,
					mVideoFragment.getRemainingTime());
			if (!handled) {
				switch (requestCode) {
					// 101 is the request code used by gotoSubmitActivity. RESULT_OK closes this
					// screen, and any result for that code counts as handled so super does not see
					// it.
					case 101:
						if (resultCode == Activity.RESULT_OK) {
							finish();
						}
						handled = true;
						break;
					default:
						break;
				}
			}
		}

		if (!handled) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void handleMultipleSharedVideo(Intent intent) {
		// Any URIs are accepted here regardless of the variable name; they are copied into a
		// LinkedList so processNextReceivedVideo can pop from its head.
		ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if (imageUris != null) {
			LinkedList<Uri> importList = new LinkedList<Uri>();
			for (Uri imageUri : imageUris) {
				importList.add(imageUri);
			}

			processNextReceivedVideo(importList);
		}
	}

	/**
	 * Pops URIs from the head until one is an external-media video, which goes to the trimmer, and
	 * then stops. Any URI after it is not examined, so at most one video per share reaches the
	 * trimmer.
	 */
	private void processNextReceivedVideo(LinkedList<Uri> importList) {
		if (importList.size() > 0) {
			try {
				Uri receivedVideoUri = importList.pop();
				// A null or empty URI ends processing, because this branch does not recurse.
				if (receivedVideoUri != null && receivedVideoUri.toString().length() > 0) {
					if (receivedVideoUri.toString().startsWith("content://media/external/video")) {
						if (MediaResultDetector.startTrimmerForResult(this, receivedVideoUri,
								mVideoFragment.getRemainingTime())) {
							disableAllButtons();
						}
					}
					else if (receivedVideoUri.toString().startsWith("content://media/external/image")) {
						if (!mHasShownImageError) {
							Toast.makeText(this,
									"One or more of the provided media resources were an image not a video.",
									Toast.LENGTH_LONG).show();
							mHasShownImageError = true;
						}
						processNextReceivedVideo(importList);
					}
					else {
						processNextReceivedVideo(importList);
					}
				}
			}
			catch (Exception e) {
				processNextReceivedVideo(importList);
			}
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btn_gallery:
				// Without the matching permission, gallery and camera both open
				// DeclinedPermissionsActivity instead.
				if (PermissionPolicy.isStoragePermissionGranted()) {
					if (MediaResultDetector.startGalleryForResult(this)) {
						disableAllButtons();
					}
				}
				else {
					showPermissionsDeclined();
				}

				break;
			case R.id.btn_camera:
				if (PermissionPolicy.isCameraPermssionGranted()) {
					// The camera is told the remaining time so a capture cannot exceed what the
					// composition still allows.
					if (MediaResultDetector.startCameraForResult(this, mVideoFragment.getRemainingTime())) {
						disableAllButtons();
					}
				}
				else {
					showPermissionsDeclined();
				}
				break;
			case R.id.btn_text_overlay:
				gotoTextoverlay();
				break;
			case R.id.action_next:
				gotoSubmitActivity();
				break;
			default:
				break;
		}
	}

	private void showPermissionsDeclined() {
		Intent intent = new Intent(this, DeclinedPermissionsActivity.class);
		// The custom slide animation is used only above API 15; older versions start the activity
		// with no options bundle.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			Bundle bundle =
					ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_from_right, R.anim.slide_out_from_left)
							.toBundle();
			startActivity(intent, bundle);
		}
		else {
			startActivity(intent);
		}
	}
	
	private void gotoTextoverlay() {
		
		Intent textOverlayIntent = new Intent(this, TextOverlayActivity.class);
		textOverlayIntent.putExtra(EXTRA_TOTAL_DURATION, mVideoFragment.getTotalDuration());
		
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			Bundle bundle =
					ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_from_right, R.anim.slide_out_from_left)
							.toBundle();
			// The text-overlay result returns under 204, which neither MediaResultDetector's
			// result nor the switch in onActivityResult is shown handling, so it goes to super.
			startActivityForResult(textOverlayIntent, 204, bundle);
		}
		else {
			startActivityForResult(textOverlayIntent, 204);
		}
	}
	
	private void gotoSubmitActivity() {
		Intent intent = new Intent(this, ToutSubmitActivity.class);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			Bundle bundle =
					ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_from_right, R.anim.slide_out_from_left)
							.toBundle();
			startActivityForResult(intent, 101, bundle);
		}
		else {
			startActivityForResult(intent, 101);
		}
	}

	/**
	 * Lets the fragment and dialog interfaces reach this activity as a plain Activity.
	 */
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void onCaptureSuccess(Uri videoUri, long durationMs, long trimStart, long trimDuration,
			String originalVideoPath) {
		Logger.i(TAG, "onCaptureSuccess, addVideoClip: " + videoUri);

		// Adds the captured clip and then refreshes the controls that the capture launch disabled.
		addVideoClip(videoUri, trimStart, trimDuration, originalVideoPath);
		updateState();
	}

	@Override
	public void onTrimSuccess(Uri videoUri, int videoId, long trimStart, long trimDuration) {
		// Re-trims the segment identified by videoId, using the new start and duration.
		VisualSegmentManager.trimExistingVideoSegment(this, videoUri, videoId, trimStart,
				trimDuration);
	}

	@Override
	public void onCaptureFailure() {
		// On failure the controls are re-enabled through updateState, so the user can try again.
		Toast.makeText(this, R.string.capture_video_failure, Toast.LENGTH_SHORT).show();
		updateState();
	}

	@Override
	public void onVideoDurationChanged(long totalDuration) {
		Logger.i(TAG,
				String.format(Locale.US, "onVideoDurationChanged: %d", totalDuration));
		// Every change in total duration re-evaluates the Next and capture controls.
		updateState();
	}

	@Override
	public void onDialogPositiveClick(ExitCompositionDialog dialog) {
		// Delete temporary segments, close this activity
		VisualSegmentManager.deleteVisualSegmentsWithToutIdAsync(
				getContentResolver(), "unknown");
		// After the "unknown" segments are deleted asynchronously, the stored submit preferences
		// are cleared and the screen closes.
		BaseSubmitActivity.removeAllFromPref();
		finish();
	}

	@Override
	public void onDialogNegativeClick(ExitCompositionDialog dialog) {
	}

	private void disableAllButtons() {
		// The capture controls and the overlay button are all set together in onCreate, so a null
		// check on the camera view covers all three.
		if (mCaptureCamera != null) {
			mCaptureCamera.setEnabled(false);
			mCaptureGallery.setEnabled(false);
			mTextOverlayButton.setEnabled(false);
		}
		if (mNextActionView != null) {
			mNextActionView.setEnabled(false);
		}
	}


	private void updateState() {
		if (mNextActionView != null) {
			// Next and text overlay need some content, so a total duration of 0 disables both; the
			// overlay button is only updated once the Next view exists.
			boolean enabled = mVideoFragment != null && mVideoFragment.getTotalDuration() > 0;
			mNextActionView.setEnabled(enabled);
			mTextOverlayButton.setEnabled(enabled);
		}
		if (mCaptureCamera != null) {
			// For example, 1000 ms remaining disables gallery and camera, while 1001 ms enables
			// them.
			boolean enabled = mVideoFragment != null
					&& mVideoFragment.getRemainingTime() > MIN_CAPTURE_TIME_MS;
			mCaptureCamera.setEnabled(enabled);
			mCaptureGallery.setEnabled(enabled);
		}
	}

	/**
	 * Opens the trimmer for an existing segment, passing the remaining time as the trimming limit.
	 */
	public void startTrimmerFromComposition(String videoPath, long duration, int videoId,
			long trimStart, long trimEnd) {
		MediaResultDetector.startTrimmerFromComposition(this, videoPath, duration, videoId,
				trimStart, trimEnd, mVideoFragment.getRemainingTime());
	}
}
