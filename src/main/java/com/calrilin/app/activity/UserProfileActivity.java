/*
 * Shows a user's profile in a UserProfileFragment, with the user id taken from saved state, a
 * "profile/<id>" path in the intent data URI, or the user_id intent extra. The id is passed to the
 * fragment as its user_id argument. The fragment is attached in onStart, and only on a fresh
 * start, while the session's sync account is set and no fragment is present yet.
 */
package com.calrilin.app.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.calrilin.app.fragment.UserProfileFragment;
import com.calrilin.core.activity.DetailViewBaseActivity;

import java.util.List;

public class UserProfileActivity extends DetailViewBaseActivity {

  public static final String INTENT_KEY_USER_ID = "user_id";
  /**
   * Created together with the activity; it only gets arguments when onCreate finds a user id.
   */
  private UserProfileFragment mUserProfileFragment = new UserProfileFragment();
  private Bundle mSavedInstanceState = null;
  private String mUserId = null;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mSavedInstanceState = savedInstanceState;
    if(mSavedInstanceState != null){
      mUserId = mSavedInstanceState.getString(INTENT_KEY_USER_ID, null);
    }else{
      handleIntent(getIntent());
    }
    // With no id found, the fragment is still attached in onStart but with no arguments.
    if(mUserId != null) {
      Bundle bundle = new Bundle();
      bundle.putString(INTENT_KEY_USER_ID, mUserId);
      mUserProfileFragment.setArguments(bundle);
    }
  }

  @Override
  public void onStart(){
    super.onStart();
    if(getToutApplication().getSessionManager().isSyncAccountSet()) {
      // After recreation the fragment manager restores the fragment. The current-fragment check
      // keeps later onStart calls, such as returning from the background, from adding it again.
      if (mSavedInstanceState == null) {
        if(getCurrentFragment() == null){
          switchFragment(mUserProfileFragment, false, true);
        }
      }
    }
  }

  @Override
  public void onActivityRunning() {

  }

  @Override
  public void onActivityPausing() {
  }

  @Override
  protected boolean onUpNavigationClick() {
    return false;
  }

  /**
   * Scans the URI path segments for "profile" and takes the next non-empty segment as the user id.
   * For example, segments ["u", "profile", "42"] give "42". When a data URI is present, the
   * user_id extra is never read, even if no id is found in the path.
   */
  private void handleIntent(final Intent intent) {
    if(intent != null) {
      final Uri uri = intent.getData();
      if(uri != null){
        final List<String> uriSegments = uri.getPathSegments();
        if(uriSegments != null) {
          for (int i = 0; i < uriSegments.size(); i++) {
            final String currentSegment = uriSegments.get(i);
            if ("profile".equals(currentSegment)) {
              int nextSegment = i + 1;
              if (nextSegment < uriSegments.size()) {
                final String toutId = uriSegments.get(nextSegment);
                if (!TextUtils.isEmpty(toutId)) {
                  mUserId = toutId;
                  return;
                }
              }
            }
          }
        }
      }else if(intent.hasExtra(INTENT_KEY_USER_ID)){
        mUserId = intent.getStringExtra(INTENT_KEY_USER_ID);
      }
    }
  }
}
