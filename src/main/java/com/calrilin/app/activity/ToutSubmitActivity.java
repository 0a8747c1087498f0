/*
 * Composes a new tout from the recorded video and submits it to the upload queue. onCreate first
 * checks storage permission and finishes at once if it is missing. It then attaches the video
 * fragment and restores a draft (caption, privacy, categories, chosen thumbnail) from preferences.
 * Picking a thumbnail goes through SelectThumbnailActivity. Submitting builds a QueueItem from the
 * current values, hands it to QueueManager, clears the draft and finishes. Leaving by back or up
 * saves the draft through saveToPref.
 */
package com.calrilin.app.activity;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.calrilin.R;
import com.calrilin.app.permission.PermissionPolicy;
import com.calrilin.app.permission.PermissionUtil;
import com.calrilin.app.util.ToutUtil;
import com.calrilin.composition.fragment.VisualSegmentsVideoFragment;
import com.calrilin.core.util.Logger;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.queue.QueueManager;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class ToutSubmitActivity extends BaseSubmitActivity
    implements View.OnClickListener, VisualSegmentsVideoFragment.ListenerActivity {

  private static final int SUBMIT_ACTIVITY_RESULT_THUMBNAIL_SELECTOR = 111;
  private static final String TRUE = "true";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    checkPermissions();

    // The fragment is created and attached only on a fresh start. After recreation, the fragment
    // manager has already restored it, so it is found again by tag.
    if(savedInstanceState == null) {
      mVideoFragment = VisualSegmentsVideoFragment.newInstance();
      mVideoFragment.setHideBottomBar(true);
      getFragmentManager().beginTransaction()
              .replace(R.id.segment_video_container, mVideoFragment, VisualSegmentsVideoFragment.TAG).commit();
    }else if(mVideoFragment == null){
      mVideoFragment = (VisualSegmentsVideoFragment)getFragmentManager().findFragmentByTag(VisualSegmentsVideoFragment.TAG);
    }

    mDescription = ToutUtil.readStringFromPreferences("tout_caption");

    isThumbnailChanged = TRUE.equals(ToutUtil.readStringFromPreferences("tout_thumbnail_changed"));
    isPrivate = TRUE.equals(ToutUtil.readStringFromPreferences("tout_is_private"));
    mCategories = ToutUtil.readStringFromPreferences("tout_selected_categories");
    // The stored thumbnail path and frame position are read only when the draft marks the
    // thumbnail as changed; otherwise the fragment's own frame is shown later by
    // onVideoDurationChanged.
    if(isThumbnailChanged) {
      mChangedThumbnailUrl = ToutUtil.readStringFromPreferences("tout_thumbnail_path");
      if(mChangedThumbnailUrl != null) {
        mThumbnailImage.fetch(mChangedThumbnailUrl);
      }
      customThumbnailPosition = ToutUtil.readIntFromPreferences("tout_thumbnail_position");
    }

    populateViews();
  }

  //check permissions and if not granted handle that case
  private void checkPermissions(){
    if(!PermissionPolicy.isStoragePermissionGranted()){
      handlePermissions();
    }
  }

  /**
   * Finishes with RESULT_OK and the extra PERM set to "permissions". onActivityResult treats that
   * same marker from a child activity as a reason to finish this one too, so the marker passes up
   * each screen in turn.
   */
  private void handlePermissions(){
    PermissionUtil.showTheIdiotNotGrantingCameraRelatedPermissionToAVideoProcessingAppThatWeNeedCameraPermissions(this);

    //This means the permission was not granted.
    Intent intent = new Intent();
    intent.putExtra("PERM", "permissions");
    setResult(RESULT_OK, intent);

    finish();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The permission marker is checked before the request code, so any non-cancelled result
    // carrying it closes this screen whatever request produced it.
    if(resultCode != RESULT_CANCELED && data != null){
      String permissions = data.getStringExtra("PERM");
      if(permissions != null && data.getStringExtra("PERM").equals("permissions")){
        handlePermissions();
        return;
      }
    }
    if(requestCode == SUBMIT_ACTIVITY_RESULT_THUMBNAIL_SELECTOR){
      if(resultCode == RESULT_OK && data != null){
        String url = data.getStringExtra(BaseThumbnailActivity.URL);
        // Defaults to -1 when the picker returns no frame position.
        customThumbnailPosition = data.getIntExtra("tout_thumbnail_position", -1);
        mThumbnailImage.fetch(url);
        isThumbnailChanged = true;
        mChangedThumbnailUrl = url;
      }
    }else{
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected boolean onUpNavigationClick() {
    onBackPressed();
    saveToPref();
    return true;
  }

  @Override
  public void onClick(View v){
    super.onClick(v);
    if(v.getId() == R.id.action_submit){
      submitTout();
    }else if(v.getId() == R.id.thumbnail_layout){
      Intent intent = new Intent(this, SelectThumbnailActivity.class);
      intent.putExtra("custom_image", isThumbnailChanged);
      // The chosen thumbnail path is passed as both poster and thumbnail, along with the chosen
      // frame position.
      intent.putExtra("poster", mChangedThumbnailUrl);
      intent.putExtra("thumbnail", mChangedThumbnailUrl);
      intent.putExtra("tout_thumbnail_position", customThumbnailPosition);
      if (Build.VERSION.SDK_INT > 15) {
        Bundle bundle = ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_from_right, R.anim.slide_out_from_left).toBundle();
        startActivityForResult(intent, SUBMIT_ACTIVITY_RESULT_THUMBNAIL_SELECTOR, bundle);
      } else {
        startActivityForResult(intent, SUBMIT_ACTIVITY_RESULT_THUMBNAIL_SELECTOR);
      }
    }
  }

  /**
   * Order: the item is queued before the draft preferences are cleared, then its content values
   * are logged key by key and the activity finishes.
   */
  private void submitTout(){
    Logger.i("UploadAndProcess", "submitTout()");
    final QueueItem item = buildQueueItem();
    addItemToQueue(item);

    cleanUpToutSubmittedToQueue();
    Logger.i("UploadAndProcess", "Item added to Queue:");
    for(String key : item.getContentValues().keySet()){
      Logger.i("UploadAndProcess", "-> " + key + " = " + item.getContentValues().get(key));
    }
    finishTheActivity(true);
  }

  private QueueItem buildQueueItem() {
    QueueItem item = null;
    try {
      item = new QueueItem();
      // Without the video fragment, duration and fragment thumbnail are left unset on the item.
      if(mVideoFragment != null) {
        item.setVideoDuration(mVideoFragment.getTotalDuration());
        item.setThumbnailFilename(mVideoFragment.getVideoThumbnailPath());
      }
      item.setProgressStatus(QueueItem.ItemStatus.PENDING);
      item.setVideoProcessingComplete(false);
      item.setReadyToUpload(false);
      item.setReadyToSubmit(false);
      item.setProcessingStrategy(0);
      item.setSelectedCategories(getSelectedCategories());

      String toutDescription = getToutDescription();
      // An empty or null description is not set on the item.
      if (!TextUtils.isEmpty(toutDescription)) {
        item.setToutDescription(toutDescription);
      }

      // A user-chosen thumbnail replaces the fragment's thumbnail filename and is marked for
      // upload with setShouldUploadToS3(1).
      if(isThumbnailChanged) {
        item.setShouldUploadToS3(1);
        item.setThumbnailFilename(mChangedThumbnailUrl);
      }

      item.setPrivateFlag(isToutPrivate());
    } catch (UnsupportedEncodingException e) {
      Crashlytics.log(Log.ERROR, TAG, "UnsupportedEncodingException");
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      Crashlytics.log(Log.ERROR, TAG, "NoSuchAlgorithmException");
      e.printStackTrace();
    }
    return item;
  }

  private void addItemToQueue(final QueueItem item) {
    final QueueManager queueManager = QueueManager.getInstance();
    queueManager.addItemToQueue(item.getContentValues(), item.getUid());
  }

  private void cleanUpToutSubmittedToQueue() {
    removeAllFromPref();
  }

  /**
   * Shows the fragment's current video frame as the preview, unless the user has already chosen a
   * thumbnail, which takes priority.
   */
  @Override
  public void onVideoDurationChanged(long totalDuration) {
    if(mVideoFragment != null) {
      final String uri = mVideoFragment.getVideoThumbnailPath();
      if(uri != null && !isThumbnailChanged) {
        mThumbnailImage.fetch(uri);
      }
    }
  }

  @Override
  public void onBackPressed() {
    saveToPref();
    super.onBackPressed();
  }
}
