/*
 * Provides the shared screen for choosing a video thumbnail: a row of eight image views sized from
 * the screen width, a draggable slider over them, and a gallery picker that decodes, downsamples
 * and previews a chosen image. Subclasses call initThumbNails to build the row, implement
 * setSelectedStateForPosition to react when the slider settles on a slot, and run
 * SaveImageToDiskAndUploadToS3 to write the previewed bitmap to a file and submit it for upload.
 * The slot maths in onTouch, calculateCurrentPosition and setSliderToRequiredPosition all divide
 * by a slot width taken from screenWidth, which initThumbNails sets, so it must run before the
 * slider is touched. A successful upload ends in returnOrSubmitToTout, which hands the uploaded
 * URL back to the caller and finishes.
 */
package com.calrilin.app.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calrilin.R;
import com.calrilin.app.permission.PermissionPolicy;
import com.calrilin.app.permission.PermissionUtil;
import com.calrilin.app.util.MediaUtil;
import com.calrilin.app.util.ToutUtil;
import com.calrilin.auth.SessionManager;
import com.calrilin.core.util.Logger;
import com.calrilin.core.widget.AsyncImageView;
import com.calrilin.core.widget.CompositionImageSlider;
import com.calrilin.queue.uploadqueue.UploadCredentialManager;
import com.calrilin.task.SimpleTask;
import com.calrilin.task.SimpleTaskFactory;
import com.calrilin.task.UploadThumbnailTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Shared behaviour for the thumbnail selection activities: the thumbnail strip with its slider,
 * picking an image from the gallery and uploading the chosen thumbnail.
 */
@SuppressWarnings("deprecation")
public abstract class BaseThumbnailActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Extra key under which the uploaded thumbnail URL is returned; its value is the class's
     * simple name, the same string as TAG.
     */
    public static final String URL = BaseThumbnailActivity.class.getSimpleName();
    private static final int ACTIVITY_SELECT_IMAGE_FROM_GALLERY = 1;
    /**
     * Number of image views built in initThumbNails; every slot width in this class is screenWidth
     * / 8, which matches this count.
     */
    protected static final int MAX_NUMBER_THUMBNAILS = 8;
    /**
     * Substring looked for in the decoded MIME type before a gallery file is accepted as an image.
     */
    private static final String IMAGE = "image";
    /**
     * Used both as the result extra key in returnOrSubmitToTout and as the preference key cleared
     * when a gallery image replaces a strip choice.
     */
    protected static final String TOUT_THUMBNAIL_POSITION = "tout_thumbnail_position";
    protected static final int FIRST_ITEM = 0;
    /**
     * A gallery image smaller than 640x480 is rejected with a warning; these values also drive the
     * sample-size search and the width resize scales to.
     */
    private static final int EXPECTED_THUMBNAIL_WIDTH = 640;
    private static final int EXPECTED_THUMBNAIL_HEIGHT = 480;
    protected static final String TAG = BaseThumbnailActivity.class.getSimpleName();
    protected String customThumbnailUrl;
    protected String customPosterUrl;

    protected TextView mDisplayText = null;
    protected LinearLayout mSubmitScreen = null;
    private LinearLayout mLinearLayout = null;
    protected FrameLayout mSliderLayout = null;
    protected boolean mLoading = false;

    protected ArrayList<AsyncImageView> imageViewList;
    protected AsyncImageView mThumbnail;
    protected CompositionImageSlider slider;

    protected boolean isUploadRequired = false;
    protected boolean customImageProvided = false;
    /**
     * Holds -1 when no strip slot is selected, as after a gallery image is picked;
     * calculateCurrentPosition compares against it so the subclass hook fires only when the slot
     * changes.
     */
    protected int currentlySelectedThumbnailPosition = -1;
    /**
     * Screen width in pixels, set by initThumbNails; it stays 0 until then.
     */
    private int screenWidth = 0;
    /**
     * Most recent tap-to-jump animation, kept so that a drag can cancel it.
     */
    private ObjectAnimator anim = null;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Requesting views */
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.thumbnail_selection_activity);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Upload credentials are refreshed here, before any upload can start, whenever the session
        // reports them invalid.
        if (!SessionManager.getInstance().areAwsCredentialsValid()) {
            UploadCredentialManager.Instance.refreshCredentials();
        }
        mLinearLayout = (LinearLayout) findViewById(R.id.thumbnail_selection__layout);

        mSubmitScreen = (LinearLayout) findViewById(R.id.save_thumbnail_layout);
        mThumbnail = (AsyncImageView) findViewById(R.id.selected_thumbnail);
        slider = (CompositionImageSlider) findViewById(R.id.slider);
        mSliderLayout = (FrameLayout) findViewById(R.id.slider_layout);
        // Both the slider and the layout around it send touches to onTouch, which accepts either
        // id.
        mSliderLayout.setOnTouchListener(this);
        final Button mChooseFromGallery = (Button) findViewById(R.id.btnChooseFromGallery);
        mChooseFromGallery.setOnClickListener(this);
        /* These are the text that are displayed when thumbnails are not loading */
        mDisplayText = (TextView) findViewById(R.id.thumbnail_display_text);
        mDisplayText.setVisibility(View.VISIBLE);
        slider.setOnTouchListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_thumbnail_selector, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem nextMenuItem = menu.findItem(R.id.thumbnail_save);
        if (nextMenuItem != null) {
            // The save item uses a custom action view, so its clicks reach onClick, not
            // onOptionsItemSelected; this class's onClick only handles the gallery button, so the
            // save id is handled only where onClick is overridden.
            final View mSubmitActionView = nextMenuItem.getActionView();
            mSubmitActionView.setOnClickListener(this);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the strip: eight square views, each screenWidth / 8 wide, added to the strip layout,
     * and sizes the slider to one slot. For example, a 1080 px wide screen gives 135 px slots. The
     * list is only created if absent, so views are appended to any already there.
     */
    protected void initThumbNails() {
        if (imageViewList == null) {
            imageViewList = new ArrayList<AsyncImageView>();
        }
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        int imageWidth = screenWidth / 8;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageWidth, imageWidth);
        params.weight = 1;
        for (int i = 0; i < MAX_NUMBER_THUMBNAILS; i++) {
            AsyncImageView imageView = new AsyncImageView(this);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageViewList.add(imageView);
            // A view's id equals its index, so a slot position maps straight to a view.
            imageView.setId(i);
            mLinearLayout.addView(imageView);
        }
        slider.setSize(imageWidth);
    }

    /**
     * Called when a view has been clicked.
     * 
     * @param clickView The view that was clicked.
     */
    @Override
    public void onClick(View clickView) {
        if (clickView.getId() == R.id.btnChooseFromGallery) {
            // Without permissions no picker is opened; handlePermissions finishes this activity
            // instead.
            if (!PermissionPolicy.isPermissionsGranted()) {
                handlePermissions();
                return;
            }
            Intent intent2 = new Intent(Intent.ACTION_GET_CONTENT);
            intent2.setType("image/*");
            startActivityForResult(intent2, ACTIVITY_SELECT_IMAGE_FROM_GALLERY);
        }
    }

    /**
     * Shows the permission notice, then finishes with RESULT_OK and a PERM extra in place of a
     * thumbnail URL.
     */
    private void handlePermissions() {
        PermissionUtil.showTheIdiotNotGrantingCameraRelatedPermissionToAVideoProcessingAppThatWeNeedCameraPermissions(this);
        Intent data = new Intent();
        data.putExtra("PERM", "permissions");
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * After returning from the activity to fetch the image from the gallery, load the image
     * 
     * @param requestCode The request code.
     * @param resultCode The result code.
     * @param data The resulting intent.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a successful gallery pick is handled here; every other request or result code goes
        // to the superclass.
        if (requestCode == ACTIVITY_SELECT_IMAGE_FROM_GALLERY && resultCode == RESULT_OK) {
            handleResultFromGallery(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Decodes in two passes: the first reads only the bounds and MIME type, then the stream is
     * reopened and decoded at the sample size computed from those bounds. A null intent only shows
     * an error toast.
     */
    private void handleResultFromGallery(final Intent data) {
        InputStream inputStream = null;
        if (data == null) {
            Toast.makeText(this, getString(R.string.error_fetching_from_gallery), Toast.LENGTH_LONG).show();
            return;
        }
        try {
            /* Getting the image url */
            Uri imageUri = data.getData();

            /* Opening the image url to preview it */
            inputStream = getContentResolver().openInputStream(imageUri);
            /* Getting the height and width before scalling */
            BitmapFactory.Options factory = new BitmapFactory.Options();
            factory.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, decodeStream fills outWidth, outHeight and outMimeType
            // without building a bitmap, but it consumes the stream, which is why a new one is
            // opened before the real decode.
            BitmapFactory.decodeStream(inputStream, null, factory);
            factory.inSampleSize = calculateInSampleSize(factory);
            String mimeType = factory.outMimeType;
            int height = factory.outHeight;
            int width = factory.outWidth;
            // A null MIME type, as when the data could not be decoded, or a non-image type gets
            // the unsupported-type toast and no preview.
            if (mimeType != null && mimeType.contains(IMAGE)) {
                /* Warn the user if the image is smaller than the expected thumbnail size */
                if (height < EXPECTED_THUMBNAIL_HEIGHT || width < EXPECTED_THUMBNAIL_WIDTH) {
                    // An image under 640x480 in either dimension only triggers the warning dialog;
                    // the next check then skips the preview, leaving the current one as it was.
                    showThumbnailNotTheRequiredSizeAlert();
                }
                if (height >= EXPECTED_THUMBNAIL_HEIGHT && width >= EXPECTED_THUMBNAIL_WIDTH) {
                    factory.inJustDecodeBounds = false;
                    /* Resetting the input stream */
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    /* Getting the bitmapped image */
                    inputStream = getContentResolver().openInputStream(imageUri);
                    // Decodes at the sample size from calculateInSampleSize, so a large photo is
                    // loaded at a fraction of its full size.
                    Bitmap selectedImage = BitmapFactory.decodeStream(inputStream, null, factory);
                    // Only on devices MediaUtil identifies as Samsung is the bitmap rotated, and
                    // only when the orientation it reports is not -1.
                    if (MediaUtil.isDeviceSamsung()) {
                        int orientation = MediaUtil.getImageOrientation(imageUri, BaseThumbnailActivity.this);
                        if (orientation != -1) {
                            selectedImage = MediaUtil.rotateBitmap(selectedImage, orientation);
                        }
                    }
                    mThumbnail.setImageBitmap(selectedImage);
                    /*
                     * The image is set, so setting the flag to indicate that image has been fetched
                     * from gallery. During submit the boolean flag is used to indicate if the
                     * thumbnail has to be uploaded or not
                     */

                    isUploadRequired = true;

                    /* Closing the input stream */
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    // A gallery image replaces any strip choice: the position goes back to -1 and
                    // the stored strip position preference is removed.
                    currentlySelectedThumbnailPosition = -1;
                    BaseSubmitActivity.removeSpecificKeysFromPref(new String[] {
                        TOUT_THUMBNAIL_POSITION
                    });
                }
            } else {
                Toast.makeText(this, R.string.thumbnail_file_type_not_support, Toast.LENGTH_SHORT).show();
                return;
            }

        } catch (OutOfMemoryError oe) {
            // An out-of-memory decode shows the same error toast as a missing result, while an
            // IOException is only printed; in both cases, and on the unsupported-type return, the
            // finally block closes whichever stream is still referenced.
            System.gc();
            Toast.makeText(this, getString(R.string.error_fetching_from_gallery), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the largest power of two that still leaves both halved dimensions above 640x480. For
     * 4000x3000 the halves are 2000x1500; at 1 both exceed the limits so it doubles to 2, 1000x750
     * still does so it becomes 4, and 500x375 fails, giving 4 and a 1000x750 decode. A 640x480
     * image stays at 1.
     */
    private int calculateInSampleSize(BitmapFactory.Options options) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > EXPECTED_THUMBNAIL_HEIGHT || width > EXPECTED_THUMBNAIL_WIDTH) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            /*
             * Calculate the largest inSampleSize value that is a power of 2 and keeps both height
             * and width larger than the requested height and width.
             */
            while ((halfHeight / inSampleSize) > EXPECTED_THUMBNAIL_HEIGHT
                    && (halfWidth / inSampleSize) > EXPECTED_THUMBNAIL_WIDTH) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Scales to 640 px wide and keeps the aspect ratio with integer maths: height * 640 / width,
     * so 1000x750 becomes 640x480.
     */
    protected static Bitmap resize(Bitmap image) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int finalWidth = EXPECTED_THUMBNAIL_WIDTH;
        int finalHeight = imageHeight * EXPECTED_THUMBNAIL_WIDTH / imageWidth;
        return Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
    }

    /**
     * Called when a touch event is dispatched to a view. This allows listeners to get a chance to
     * respond before the target view.
     * <p>
     * The UI is updated on this view when this is called
     * 
     * @param view The view the touch event has been dispatched to.
     * @param motionEvent The MotionEvent object containing full information about the event.
     * @return True if the listener has consumed the event, false otherwise.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Touches on the slider or its layout are always consumed (true) so the gesture keeps
        // arriving here; any other view gets false.
        if (view.getId() == R.id.slider || view.getId() == R.id.slider_layout) {

            // The easiest way to obtain the event coordinates is to use
            // MotionEvent.getRawX()
            // and MotionEvent.getRawY()
            int x_cord = (int) motionEvent.getRawX();

            int dest;
            int thumbWidth = slider.getWidth();

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    // A press outside the span from translationX to translationX + getRight()
                    // animates the slider to centre on the finger, clamped to [0, screenWidth -
                    // thumbWidth]; a press on the slider does nothing and leaves dragging to
                    // ACTION_MOVE. For example, on a 1080 px screen with a 135 px slider, a press
                    // at 1050 gives 982, and since 982 + 135 >= 1080 it is clamped to 945.
                    if (!(slider.getTranslationX() < x_cord && x_cord < (slider.getTranslationX() + slider.getRight()))) {
                        dest = x_cord - thumbWidth / 2;
                        if (dest <= 0) {
                            dest = 0;
                        }
                        if ((dest + thumbWidth) >= screenWidth) {
                            dest = screenWidth - thumbWidth;
                        }
                        anim = ObjectAnimator.ofFloat(slider, "translationX",
                                new float[] {
                                        slider.getTranslationX(), dest
                                });
                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // The selected slot is recomputed only once the jump finishes, not
                                // on every frame.
                                calculateCurrentPosition();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                animation.end();
                            }
                        });
                        anim.start();
                    }

                }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging runs only while the slider lies within the screen; a running jump
                    // is cancelled first so the two do not both move the slider.
                    if (slider.getTranslationX() >= 0 && ((thumbWidth + slider.getTranslationX()) <= screenWidth)) {

                        if (anim != null && anim.isRunning()) {
                            anim.cancel();
                        }

                        dest = x_cord - thumbWidth / 2;
                        // A finger position that would push the slider past either edge is ignored
                        // rather than clamped, so the slider stays at its last valid place.
                        if (dest >= 0 && ((dest + thumbWidth) <= screenWidth)) {
                            slider.setTranslationX(dest);

                            calculateCurrentPosition();
                            slider.postInvalidate();
                        }

                    }
                    break;

                default:
                    break;
            }// End switch
            return true;
        }
        return false;
    }

    private void calculateCurrentPosition() {
        // The slider's left plus right edge is twice its centre, so after halving, dividing by the
        // slot width gives the slot under the centre. With slots of 135 px and the slider at x
        // 270, width 135: (270 + 405) / 2 = 337, and 337 / 135 = 2.
        int leftMeasurement = (int) (slider.getX() + (slider.getX() + slider.getWidth()));
        int rightMeasurement = leftMeasurement / 2;
        int intermediate = screenWidth / 8;
        int pos = rightMeasurement / intermediate;
        if (pos != currentlySelectedThumbnailPosition) {
            setSelectedStateForPosition(pos);
        }
    }

    /**
     * Puts the slider's left edge at the start of the given slot (slot 3 on a 1080 px screen gives
     * x 405) and calls the subclass hook even if the slot has not changed.
     */
    protected void setSliderToRequiredPosition(int position) {
        int intermediates = screenWidth / 8;
        slider.setX(intermediates * position);
        setSelectedStateForPosition(position);
        slider.postInvalidate();
    }

    /**
     * Subclass hook for a newly settled slot index, from slider geometry or from
     * setSliderToRequiredPosition.
     */
    abstract protected void setSelectedStateForPosition(int position);

    /**
     * Failure state: the message shows the unable-to-load text and the slider is hidden;
     * setDisplayTextIsNotVisible reverses this and makes the slider layout clickable.
     */
    protected void showCaseOfNotBeingAbleToShowThumbnails() {
        mDisplayText.setVisibility(View.VISIBLE);
        mDisplayText.setText(R.string.thumbnail_unable_to_load);
        slider.setVisibility(View.INVISIBLE);
    }

    protected void setDisplayTextIsNotVisible() {
        mDisplayText.setVisibility(View.INVISIBLE);
        slider.setVisibility(View.VISIBLE);
        mSliderLayout.setClickable(true);
    }

    /**
     * Shows the submit overlay, saves the previewed bitmap to a file off the UI thread and, when
     * online, submits an upload task for it. The uploaded URL arrives later through
     * UploadThumbnailCallback, not through onPostExecute.
     */
    protected class SaveImageToDiskAndUploadToS3 extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSubmitScreen.setVisibility(View.VISIBLE);
            mLoading = true;
        }

        @Override
        protected String doInBackground(Void... voids) {
            String resultUri;
            resultUri = saveImageToDisk();
            if (resultUri != null && isNetworkOnline()) {
                UploadThumbnailTask uploadTask = SimpleTaskFactory.getInstance().createUploadThumbnailTask(resultUri,
                        new UploadThumbnailCallback());
                uploadTask.submit();
            } else {
                // A failed save and an offline device both end as null, which onPostExecute turns
                // into the failure toast.
                resultUri = null;
            }
            return resultUri;
        }

        @Override
        protected void onPostExecute(String imageUrl) {
            super.onPostExecute(imageUrl);
            mLoading = false;
            // A non-null result only means the upload was submitted; the overlay stays visible
            // until the callback finishes or hides it.
            if (imageUrl == null) {
                Toast.makeText(BaseThumbnailActivity.this, getResources().getString(R.string.failed_s3_thumbnail_upload),
                        Toast.LENGTH_LONG).show();
                mSubmitScreen.setVisibility(View.INVISIBLE);
            }
        }

        private String saveImageToDisk() {
            // Relies on the preview holding a BitmapDrawable, as set through setImageBitmap in
            // handleResultFromGallery.
            Bitmap b = ((BitmapDrawable) mThumbnail.getDrawable()).getBitmap();
            File f = MediaUtil.saveThumbnailToDisk(b);
            return f != null ? f.toURI().toString() : null;
        }
    }

    /**
     * On success returns the task's result URL to the caller; on failure logs it, reports an
     * exception to Crashlytics and removes the overlay.
     */
    private class UploadThumbnailCallback implements SimpleTask.Callback<UploadThumbnailTask> {

        @Override
        public void onRequestSuccess(final UploadThumbnailTask task) {
            Logger.v(TAG, "Uploading thumbnail request is " + task.getResult());
            String imageUrl = task.getResult();
            returnOrSubmitToTout(imageUrl);
        }

        @Override
        public void onRequestFailure(final UploadThumbnailTask task) {
            Logger.v(TAG, "Uploading thumbnail request failed " + task.getResult());
            Crashlytics.logException(new Exception("Failed to upload thumbnail to S3 in BaseThumbnail activity"));
            // The toast and the overlay change are posted to the UI thread, since the callback's
            // thread is not fixed by this code.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BaseThumbnailActivity.this,
                            BaseThumbnailActivity.this.getResources().getString(R.string.failed_s3_thumbnail_upload), Toast.LENGTH_LONG)
                            .show();
                    mSubmitScreen.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    protected boolean isNetworkOnline() {
        return ToutUtil.isNetworkOnline(this);
    }

    protected void finishTheActivity() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
    }

    private void showThumbnailNotTheRequiredSizeAlert() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(getResources().getString(R.string.dialog_message_wrong_thumbnail_size));
        // A cancelable dialog whose only button dismisses it; the rejected image is not loaded.
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * Returns the uploaded image url to the calling activity and finishes this one.
     *
     * @param imageUrl the url of the uploaded thumbnail
     */
    private void returnOrSubmitToTout(final String imageUrl) {
        Intent data = new Intent();
        // The position -1 sent with the URL is the same value used here for no strip slot.
        data.putExtra(URL, imageUrl);
        data.putExtra(TOUT_THUMBNAIL_POSITION, -1);
        setResult(RESULT_OK, data);
        finishTheActivity();

    }

}
