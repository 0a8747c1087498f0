/*
 * Edits a tout that already exists, starting from the values its caller passes in the launch
 * intent extras. onCreate fills the inherited BaseSubmitActivity fields from those extras and
 * keeps a copy of the starting caption, categories, privacy and thumbnail URL. The thumbnail row
 * opens EditThumbnailActivity, and its result updates the custom thumbnail URL or frame position.
 * On submit, checkIfUpdateRequired compares the current values with the copies. A PUT edit request
 * is sent only when something differs; otherwise the screen just closes. On success the returned
 * values are written to the local Tout table on a background task, the row is optionally flagged
 * dirty, and the activity finishes.
 */
package com.calrilin.app.activity;

import android.app.ActivityOptions;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.calrilin.R;
import com.calrilin.auth.SessionManager;
import com.calrilin.core.util.Logger;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.model.Tout;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.client.response.ToutResponse;
import com.calrilin.toutapiclient.client.response.model.JSONTout;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class ToutEditActivity extends BaseSubmitActivity
    implements IToutBaseRequestCallback {

  private static final String TAG = ToutEditActivity.class.getSimpleName();

  /**
   * Request code that lets onActivityResult tell the thumbnail picker's result apart from results
   * the base class handles.
   */
  private static final int ACTIVITY_EDIT_RESULT_THUMBNAIL_SELECTOR = 222;
  private static final String TOUT_SELECTION = "uid = ?";
  private String initialCategories;
  private String initialDesc;
  private String initialPosterUrl;
  private String initialThumbnailUrl;

  private boolean initialPrivacy;
  private static final String TOUT_UPDATED = "Tout has been updated";
  public static final String TOUT_THUMBNAIL_POSITION = "tout_thumbnail_position";

  /**
   * Set when the edit changes the thumbnail, either to a frame position or to a different URL, so
   * that after success the local row also gets is_dirty set to 1.
   */
  private boolean markToutDirty = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();

    // getExtras() is dereferenced with no null check, so this screen must be started with at least
    // these extras present.
    mToutId = extras.getString("tout_id");
    mDescription = extras.getString("description");

    customImageProvided = extras.getBoolean("custom_image", false);
    // Only one URL pair is filled from the extras, custom or initial. The other thumbnail URL is
    // set to the same value, so the null-aware compare() sees no difference until the user picks one.
    if(customImageProvided){
      customThumbnailUrl = extras.getString("thumbnail");
      customPosterUrl = extras.getString("poster");
      initialThumbnailUrl = customThumbnailUrl;
      mThumbnailImage.fetch(customThumbnailUrl);
    }else{
      initialThumbnailUrl = extras.getString("thumbnail");
      initialPosterUrl = extras.getString("poster");
      customThumbnailUrl = initialThumbnailUrl;
      mThumbnailImage.fetch(initialThumbnailUrl);
    }
    // Privacy arrives as a string, and only the exact value "private" counts as private; null or
    // any other value means public.
    isPrivate = "private".equals(extras.getString("private"));
    mCategories = extras.getString("iab_categories");

    populateViews();

    // A public tout gets its privacy row greyed out and disabled.
    if(!isPrivate){
      disablePrivacy();
    }

    // Starting values are copied after populateViews; checkIfUpdateRequired compares the live
    // values against these copies.
    initialCategories = mCategories;
    initialDesc = mDescription;
    initialPrivacy = isPrivate;

    Answers.getInstance().logCustom(
        new CustomEvent("edit_tout").putCustomAttribute("username", SessionManager.getInstance().getUserId()));
  }

  @Override
  protected boolean onUpNavigationClick() {
    onBackPressed();
    return true;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Applied after super so the closing uses the slide-left pair, reversing the slide-right pair
    // used to open the thumbnail screen.
    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
  }

  /**
   * An edit keeps no draft: the preferences hold the new tout's draft under the same keys, so they
   * are neither written nor cleared here.
   */
  @Override
  protected void saveToPref() {
  }

  @Override
  protected void finishTheActivity() {
    finish();
    overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if(requestCode == ACTIVITY_EDIT_RESULT_THUMBNAIL_SELECTOR){
      if(resultCode == RESULT_OK && data != null){
        customThumbnailUrl = data.getStringExtra(BaseThumbnailActivity.URL);
        mThumbnailImage.fetch(customThumbnailUrl);

        // Defaults to -1 when the picker returns no position, which is how a manually chosen image
        // is told apart from a video frame index.
        customThumbnailPosition = data.getIntExtra(TOUT_THUMBNAIL_POSITION, -1);
        isThumbnailChanged = true;

        //Thumbnail selected Manually.
        if(customThumbnailPosition == -1 && customThumbnailUrl != null){
          customImageProvided = true;
        }
      }
    }else{
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onClick(View v){
    super.onClick(v);
    if(v.getId() == R.id.action_submit){
      // Skips the request while isLoading is set, so a tap during an in-flight edit does not start
      // a second one.
      if(!isLoading) {
        updateTout();
      }
    }else if(v.getId() == R.id.thumbnail_layout){
      Intent intent = new Intent(this, EditThumbnailActivity.class);
      intent.putExtra("tout_id", mToutId);
      intent.putExtra("custom_image",customImageProvided);

      // A custom image sends the custom pair only. Otherwise the original pair plus any chosen
      // frame position is sent, so the picker can show the current selection.
      if(customImageProvided) {
        intent.putExtra("poster", customPosterUrl);
        intent.putExtra("thumbnail", customThumbnailUrl);
      }else{
        intent.putExtra("poster", initialPosterUrl);
        intent.putExtra("thumbnail", initialThumbnailUrl);
        intent.putExtra(TOUT_THUMBNAIL_POSITION, customThumbnailPosition);
      }

      // ActivityOptions.makeCustomAnimation exists only from API 16, so older devices start the
      // picker without the animation bundle.
      if (Build.VERSION.SDK_INT > 15) {
        Bundle bundle = ActivityOptions.makeCustomAnimation(this, R.anim.slide_in_from_right, R.anim.slide_out_from_left).toBundle();
        startActivityForResult(intent, ACTIVITY_EDIT_RESULT_THUMBNAIL_SELECTOR, bundle);
      } else {
        startActivityForResult(intent, ACTIVITY_EDIT_RESULT_THUMBNAIL_SELECTOR);
      }
    }
  }

  private void updateTout(){
    if(checkIfUpdateRequired()) {
      // A chosen frame position is sent instead of a URL, and the URL argument is null. With no
      // position (-1), the URL goes only if it differs from the starting one; for example, an
      // unchanged URL sends null, and the server thumbnail is left alone.
      if (customThumbnailPosition != -1) {
        putCustomImageUrlRequest = ToutBaseRequestFactory.getInstance().createPutEditToutRequest(this, mToutId,
            getToutDescription(), null, customThumbnailPosition, null, isToutPrivate(), getSelectedCategories());
        markToutDirty = true;
      } else {
        putCustomImageUrlRequest = ToutBaseRequestFactory.getInstance().createPutEditToutRequest(this, mToutId,
            getToutDescription(), null, -1, compare(customThumbnailUrl, initialThumbnailUrl) ? null : customThumbnailUrl, isToutPrivate(), getSelectedCategories());
        if (!compare(customThumbnailUrl, initialThumbnailUrl)) {
          markToutDirty = true;
        }
      }
      hideKeyboard();
      showLoadingLayout(true);
      putCustomImageUrlRequest.submit();
    }else{
      finishTheActivity();
    }
  }

  /**
   * Returns true if any one of thumbnail URL, categories, caption text or privacy differs from its
   * starting copy, or if a frame position (0 or more) was picked. For example, changing only the
   * caption from "hi" to "hi!" makes one compare false, so the negated conjunction becomes true.
   */
  private boolean checkIfUpdateRequired() {
    return !(compare(initialThumbnailUrl, customThumbnailUrl) &&
        compare(initialCategories, getSelectedCategories()) &&
        compare(initialDesc, mEtCaption.getText().toString()) &&
        !(initialPrivacy != isPrivate)) || customThumbnailPosition > -1 ;
  }

  @Override
  public void onRequestSuccess(ToutBaseRequest request) {
    // Only the edit request sent by updateTout is handled; a response for any other request is
    // ignored.
    if(request == putCustomImageUrlRequest){
        request.getResult();

      final ContentValues contentValues = new ContentValues();

        JSONResponse result = (JSONResponse) request.getResult();
        try {
          ToutResponse toutResponse = new ToutResponse(result);
          JSONTout jsonTout = toutResponse.getTout();
          // The tout is rebuilt from the server response, so the local row stores what the server
          // accepted rather than what was typed. If parsing throws, the exception is printed, no
          // toast is shown, and UpdateDB still runs with whatever values were put before the
          // throw.
          Tout tout = new Tout().inflateFromJson(jsonTout);

          contentValues.put("TOUT_text", tout.getTOUTText());
          contentValues.put("iab_categories", tout.getCategories());
          contentValues.put("tout_privacy", tout.getPrivacy());

          Toast.makeText(this, TOUT_UPDATED, Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
          e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
          e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }

        new UpdateDB(contentValues).execute();

        if(markToutDirty) {
          new MarkToutDirtyTask().execute();
        }

        finishTheActivity();
    }
  }

  @Override
  public void onRequestFailed(ToutBaseRequest request) {
    // Hides the loading layout so the user can retry; the entered values stay on screen.
    showLoadingLayout(false);
    Toast.makeText(this, getString(R.string.submit_failed), Toast.LENGTH_SHORT).show();
    Logger.v(TAG, "Request failed " + request.getStatusCode());
  }

  /**
   * Writes the given column values to the local Tout row whose uid equals mToutId, off the main
   * thread. It then notifies observers of the table URI so any list showing the row reloads.
   */
  private class UpdateDB extends AsyncTask<Void, Void, Void> {
    final ContentValues values;

    public UpdateDB(ContentValues contentValues) {
      values = contentValues;
    }

    @Override
    protected Void doInBackground(Void... params) {
      int count = getContentResolver().update(ToutContentProvider.getTableUri("Tout"), values,
          TOUT_SELECTION, new String[]{mToutId});

      Logger.v(TAG, "The number of touts marked dirty " + count);
      getContentResolver().notifyChange(ToutContentProvider.getTableUri("Tout"), null);
      return null;
    }
  }

  /**
   * Sets is_dirty to 1 on the edited tout's local row, then notifies observers of the Tout table
   * URI.
   */
  private class MarkToutDirtyTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
      final ContentValues values = new ContentValues();
      values.put("is_dirty", 1);
      int count = getContentResolver().update(ToutContentProvider.getTableUri("Tout"), values,
          TOUT_SELECTION, new String[]{mToutId});

      Logger.v(TAG, "The number of touts marked dirty " + count);
      getContentResolver().notifyChange(ToutContentProvider.getTableUri("Tout"), null);
      return null;
    }
  }

  /**
   * Null-aware string equality: two nulls match, a null and a non-null never match, and otherwise
   * equals() decides. For example, compare(null, "a") is false and compare(null, null) is true.
   */
  private boolean compare(String oldStr, String newStr) {
    return (oldStr != null && newStr != null) ? oldStr.equals(newStr) : (oldStr == null && newStr == null);
  }

  /**
   * Greys out the privacy row, makes it neither enabled nor clickable, and fades its icon and
   * label to 25% opacity.
   */
  private void disablePrivacy(){
    mPrivacyLayout.setBackgroundColor(Color.parseColor("#E0E0E0"));
    mPrivacyLayout.setEnabled(false);
    mPrivacyLayout.setClickable(false);
    mPrivacyIcon.setAlpha(0.25f);
    mPrivateText.setAlpha(0.25f);
  }
}
