/*
 * Reads the source video uri, durations and an optional trim range from the launching intent, and
 * finishes with a cancelled result if any of the three required extras is missing. Otherwise it
 * links a range control to a video player and loads the control's frames in a background task
 * behind a progress dialog. Each range change posts a runnable on a shared handler that pauses the
 * player and seeks to the moved bound, and updates a label in seconds. Tapping trim either returns
 * the original uri at once (when a video id was given) or copies the file to a cache file in a
 * second task and returns the copy. onStop cancels the setup task and onStart restarts a cancelled
 * one.
 */
package com.calrilin.composition.trimmer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calrilin.R;
import com.calrilin.app.widget.SimpleToutMediaPlayer;
import com.calrilin.composition.trimmer.view.TrimInputControl;
import com.calrilin.core.activity.DetailViewBaseActivity;
import com.calrilin.core.storage.file.ToutCacheFile;
import com.calrilin.core.util.FileUtil;
import com.calrilin.core.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Provide the capability to trim a video with a range selector.
 */
public class TrimActivity extends DetailViewBaseActivity {

    /**
     * Log tag.
     */
    private static final String LOG_TAG = "TrimActivity";

    /**
     * Optional - INT - Specify the id of the video in the content database of the device.<br/>
     * If you don't specify it, the source video is copied to a cache file and the result of the
     * trimmer activity will be the copied video and the trim values.<br/>
     * If you specify it, the result of the trimmer activity will be the uri of the original video
     * and the trim values.
     */
    public static final String EXTRA_VIDEO_ID = "_video_id";

    /**
     * Required - URI to the local file of the video we want to trim.
     */
    public static final String EXTRA_SOURCE_VIDEO_URI = "_source_video_uri";

    /**
     * Required - LONG - Specify TOTAL duration of the source video in the TRIMMER.
     */
    public static final String EXTRA_SOURCE_VIDEO_DURATION = "_source_video_duration";

    /**
     * Optional - LONG - Trim total duration (ms).<br/>
     * The default value is Integer.MAX_VALUE.
     */
    public static final String EXTRA_TRIM_DURATION = "_trim_total_duration";

    /**
     * Optional - LONG - Trim start.<br/>
     * The default value is 0.
     */
    public static final String EXTRA_TRIM_START = "_trim_start";

    /**
     * Required - LONG - Specify the maximum duration of the trimmed video.<br/>
     */
    public static final String EXTRA_MAX_DESTINATION_VIDEO_DURATION = "_max_video_duration";

    /**
     * LONG - The duration of the source video, returned in the result.
     */
    public static final String EXTRA_RESULT_DESTINATION_VIDEO_DURATION = "_dest_video_duration";

    /**
     * Static, so a single message queue serves every instance; a Handler built with no arguments
     * binds to the looper of the thread that creates it, which here is the thread that initialises
     * this class.
     */
    private static final Handler sHandler = new Handler();

    /**
     * Progress dialog control.
     */
    private ProgressDialog mProgressDialog = null;

    private SimpleToutMediaPlayer mVideoControl = null;

    private TrimInputControl mTrimInputControl = null;

    private TextView mTvSelectedTime = null;

    private TrimmerSetupAsyncTask mTrimmerSetupAsyncTask = null;

    /**
     * Holds the newest pending display update, so the next update can remove it from the handler
     * before posting its own and only the latest seek runs.
     */
    private Runnable mUpdateDisplayRunnable = null;

    /**
     * Written by the setup task's background thread and read in its onPostExecute, after the
     * background step has finished.
     */
    private Bitmap mThumbnail = null;

    private Uri mSourceVideoUri = null;

    /**
     * -1 means the extra was absent, and onCreate treats that as a missing required parameter.
     */
    private long mSourceVideoDuration = -1L;

    /**
     * Same -1 convention as the source duration, and also required.
     */
    private long mMaxVideoDuration = -1L;

    /**
     * Captured when the menu is prepared and enabled by the setup runnable; stays null if the menu
     * has not been prepared by then.
     */
    private MenuItem mMenuItemTrim;

    /**
     * -1 means no content id was supplied, which sends trimVideo down the copy path.
     */
    private int mVideoId = -1;

    /**
     * The -1 here is always replaced in onCreate, by the intent value or by 0 when the extra is
     * absent.
     */
    private int mTrimStart = -1;

    /**
     * Filled from EXTRA_TRIM_DURATION and passed as the fifth argument to setVideoInfo; the
     * default Integer.MAX_VALUE leaves the range unbounded.
     */
    private int mTrimEnd = Integer.MAX_VALUE;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim);
        setActionBarTitleVisibility(false);
        setContextMenuVisibility(false);

        // Show the set-up progress while the frames are loaded
        showProgressDialog(getString(R.string.preparing_video), false);

        mTvSelectedTime = (TextView) findViewById(R.id.tv_selected_video_time);
        mVideoControl = (SimpleToutMediaPlayer) findViewById(R.id.video_control);

        Intent intent = getIntent();
        if (intent != null) {
            mSourceVideoUri = intent.getParcelableExtra(EXTRA_SOURCE_VIDEO_URI);
            mSourceVideoDuration = intent.getLongExtra(EXTRA_SOURCE_VIDEO_DURATION, -1L);
            mMaxVideoDuration = intent.getLongExtra(EXTRA_MAX_DESTINATION_VIDEO_DURATION, -1L);
            mVideoId = intent.getIntExtra(EXTRA_VIDEO_ID, -1);
            // The long extra is narrowed to int, so a value above Integer.MAX_VALUE wraps around.
            mTrimStart = (int) intent.getLongExtra(EXTRA_TRIM_START, 0);
            mTrimEnd = (int) intent.getLongExtra(EXTRA_TRIM_DURATION, Integer.MAX_VALUE);
        }

        // Only the uri, the source duration and the maximum duration are checked; the video id and
        // the trim values fall back to defaults.
        if (mSourceVideoUri == null ||
            mSourceVideoDuration == -1L ||
            mMaxVideoDuration == -1L) {

            Toast.makeText(this, "Missing parameters",
                    Toast.LENGTH_SHORT).show();

            Logger.e(LOG_TAG, "Missing or invalid EXTRA_SOURCE_VIDEO_URI ? " + (mSourceVideoUri
                    == null));
            Logger.e(LOG_TAG, "Missing or invalid EXTRA_SOURCE_VIDEO_DURATION ? " +
                              (mSourceVideoDuration == -1L));
            Logger.e(LOG_TAG, "Missing or invalid EXTRA_MAX_DESTINATION_VIDEO_DURATION ? " +
                              (mMaxVideoDuration == -1L));

            // Close the activity, nothing to do here
            setResult(RESULT_CANCELED);
            // No setup task is created on this path, so mTrimmerSetupAsyncTask stays null and
            // onStart never starts one.
            finishTrimActivity();
        } else {

            // Setting up TRIM CONTROL
            mTrimInputControl = (TrimInputControl) findViewById(R.id.trim_input);
            mTrimInputControl.setOnTrimControlListener(new TrimInputControl.TrimControlListener() {

                @Override
                public void onRangeSeekBarValueChanged(final Long minValue, final Long maxValue,
                                                       boolean isMinValue, boolean isMaxValue) {

                    Logger.i(LOG_TAG, "User selected range: " + "MIN=" + minValue);
                    Logger.i(LOG_TAG, "User selected range: " + "MAX=" + maxValue);

                    // Drops an update that is still queued, so fast drags do not pile up stale
                    // seeks; an update that is already running is not affected.
                    sHandler.removeCallbacks(mUpdateDisplayRunnable);

                    // The flags tell which thumb moved, so only that bound is sought and stored in
                    // the player.
                    if (isMinValue) {
                        mUpdateDisplayRunnable = new Runnable() {

                            @Override
                            public void run() {
                                mVideoControl.pauseVideo();
                                mVideoControl.hideThumbnail();

                                // Millisecond values are narrowed to int for the player's seek and
                                // start position.
                                int seekValue = minValue.intValue();

                                mVideoControl.seekTo(seekValue, false);
                                mVideoControl.setStartPosition(seekValue);
                            }
                        };
                    } else {
                        mUpdateDisplayRunnable = new Runnable() {

                            @Override
                            public void run() {
                                mVideoControl.pauseVideo();
                                mVideoControl.hideThumbnail();

                                int seekValue = maxValue.intValue();
                                // Clamps the end to the source length; for example, a max of 12000
                                // with a duration of 10500 seeks to 10500.
                                if (seekValue > (int) mSourceVideoDuration) {
                                    seekValue = (int) mSourceVideoDuration;
                                }

                                mVideoControl.seekTo(seekValue, false);
                                mVideoControl.setEndPosition(seekValue);
                            }
                        };
                    }

                    sHandler.post(mUpdateDisplayRunnable);

                    // Update the time display in seconds (tenths of seconds)
                    long newVideoDurationMs = maxValue - minValue;
                    // Example: min 1500 and max 4200 give 2700 ms, which displays as "2.7s";
                    // Locale.US keeps the decimal separator a dot.
                    float seconds = newVideoDurationMs / 1000f;
                    String displayTime = String.format(Locale.US, "%.1fs", seconds);
                    mTvSelectedTime.setText(displayTime);
                }
            });
            // The control is given the uri's file path, not the uri string, along with the
            // durations and the starting trim values.
            mTrimInputControl.setVideoInfo(mSourceVideoUri.getPath(),
                    mSourceVideoDuration,
                    mMaxVideoDuration, mTrimStart, mTrimEnd);

            // Shows the initial selection from the control before the user moves any thumb.
            long newVideoDurationMs = mTrimInputControl.getSelectTotalTime();
            float seconds = newVideoDurationMs / 1000f;
            String displayTime = String.format(Locale.US, "%.1fs", seconds);
            mTvSelectedTime.setText(displayTime);

            // Add the video to the player
            mVideoControl.addVideoPath(mSourceVideoUri.toString(), 0,
                    (int) mSourceVideoDuration, 0);

            // Start the set-up
            mTrimmerSetupAsyncTask = new TrimmerSetupAsyncTask();
            // The progress dialog shown at the top of onCreate is dismissed by this task's
            // onPostExecute.
            mTrimmerSetupAsyncTask.execute();
        }
    }

    @Override
    public void onActivityRunning() {
        if (mVideoControl != null) {
            // Runs when the activity becomes active and hides the player's progress bar.
            mVideoControl.hideProgressBar();
        }
    }

    @Override
    public void onActivityPausing() {
        if (mVideoControl != null) {
            // Suspends the player while the activity is pausing.
            mVideoControl.suspend();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restart a set-up that was cancelled when the activity was stopped.
        if (mTrimmerSetupAsyncTask != null && mTrimmerSetupAsyncTask.isCancelled()) {
            // A new dialog is needed because onStop dismissed the previous one and set the field
            // to null.
            showProgressDialog(getString(R.string.preparing_video), false);
            mTrimmerSetupAsyncTask = new TrimmerSetupAsyncTask();
            mTrimmerSetupAsyncTask.execute();
        }
    }

    @Override
    protected void onStop() {
        if (mTrimmerSetupAsyncTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so the field stays non-null and
            // isCancelled() is true, which is exactly what onStart checks for a restart.
            mTrimmerSetupAsyncTask.cancel(true);
        }

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Cleared even when not showing, so onProgressUpdate and hideProgressDialog skip a dialog
        // that belongs to a stopped screen.
        mProgressDialog = null;

        super.onStop();
    }

    @Override
    protected boolean onUpNavigationClick() {
        // Going up leaves without a trim, reported to the caller as a cancelled result.
        setResult(RESULT_CANCELED);
        finishTrimActivity();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.trimmer, menu);

        super.onCreateOptionsMenu(menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // TRY TO INIT THE MENU ACTION-BUTTON OPTION
        mMenuItemTrim = menu.findItem(R.id.action_trim);
        if (mMenuItemTrim != null) {
            View actionView = mMenuItemTrim.getActionView();
            if (actionView != null) {
                // The trim item is handled through its action view's click listener, which is set
                // each time the menu is prepared.
                actionView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        trimVideo();
                    }
                });
            }
        }

        super.onPrepareOptionsMenu(menu);

        return true;
    }

    private void trimVideo() {
        Logger.d(LOG_TAG, "setupVideoForTrimming()");
        long startTime = mTrimInputControl.getSelectedMinTime();
        // Both bounds are in milliseconds; for example, 2000 to 7000 gives a duration of 7000 -
        // 2000 = 5000.
        long trimDuration = mTrimInputControl.getSelectedMaxTime() - startTime;

        if (mVideoId == -1) {
            // copy video to a path on the device
            new CopyAsyncTask(startTime, trimDuration, this).execute();
        } else {
            // send broadcast to scan video
            showProgressDialog(getString(R.string.trim_activity_trimming), true);
            // A known video id means no copy is made: the original uri is scanned and returned
            // together with the trim values.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mSourceVideoUri));
            Intent resultIntent = new Intent();
            resultIntent.setData(mSourceVideoUri);
            resultIntent.putExtra(EXTRA_RESULT_DESTINATION_VIDEO_DURATION, mSourceVideoDuration);
            resultIntent.putExtra(EXTRA_TRIM_START, startTime);
            resultIntent.putExtra(EXTRA_TRIM_DURATION, trimDuration);
            resultIntent.putExtra(EXTRA_VIDEO_ID, mVideoId);
            setResult(RESULT_OK, resultIntent);
            // The spinner shown above is not hidden here; finishing the activity ends its screen.
            finishTrimActivity();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Do nothing
    }

    // -- Generic method to handle a progress dialog for the activity ------------------------------
    private void showProgressDialog(String title, boolean isIndeterminate) {
        // The trimming step uses an indeterminate spinner, and the setup step uses a horizontal
        // bar.
        if (isIndeterminate) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(title);
        } else {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMessage(title);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            // Frame counters published by the setup task must fall within 0 to 9 to fit this bar.
            mProgressDialog.setMax(9);
        }
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        // The field is set to null only when a showing dialog was dismissed.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private void finishTrimActivity() {
        finish();
        // slide transition
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right);
    }

    /**
     * Asynchronous task used to setup the Trimmer.
     */
    private class TrimmerSetupAsyncTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread; a progress update is ignored once the dialog has been
            // dismissed or cleared.
            if (values.length > 0) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.setProgress(values[0]);
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Preview image shown in the player
            mThumbnail = ThumbnailUtils.createVideoThumbnail(mSourceVideoUri.getPath(),
                    MediaStore.Images.Thumbnails.MINI_KIND);

            // Load the frames of the trim control, reporting each loaded frame as progress
            return mTrimInputControl.generateThumbnails(new TrimInputControl
                                                                .VideoFrameLoaderListener() {

                @Override
                public void onVideoFrameLoaded(int counter) {
                    // Each loaded frame's counter is forwarded to onProgressUpdate through
                    // publishProgress.
                    publishProgress(counter);
                }
            });
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Frames loaded in the background are attached to the control on the main thread,
                // and only then shown.
                mTrimInputControl.setThumbnails();
                mTrimInputControl.setVisibility(View.VISIBLE);
                mTvSelectedTime.setVisibility(View.VISIBLE);

                // Any range update still queued is dropped so it cannot run after the player
                // switches views.
                sHandler.removeCallbacks(mUpdateDisplayRunnable);
                mUpdateDisplayRunnable = new Runnable() {

                    @Override
                    public void run() {
                        mVideoControl.showNext();

                        // Now that the set-up is done we can activate the action bar button
                        if (mMenuItemTrim != null) {
                            // The trim button is enabled only after setup succeeds, so trimVideo
                            // cannot run before the frames are ready.
                            mMenuItemTrim.setEnabled(true);
                        }
                    }
                };

                if (mThumbnail != null) {
                    // The thumbnail is set before the runnable is posted, so it is in place before
                    // showNext runs.
                    mVideoControl.setThumbnail(mThumbnail);
                }

                sHandler.post(mUpdateDisplayRunnable);
            } else {
                Toast.makeText(TrimActivity.this, "FATAL ERROR: Cannot read video!",
                        Toast.LENGTH_LONG).show();
            }

            hideProgressDialog();

            if (!result) {
                // On failure, the error toast is shown and then the activity finishes without
                // setting a result.
                finishTrimActivity();
            }

            // Cleared so onStart does not treat a finished task as one to restart.
            mTrimmerSetupAsyncTask = null;
        }
    }

    /**
     * Asynchronous task used to copy a source video path to the trimmed destination path.
     */
    private class CopyAsyncTask extends AsyncTask<Void, Void, Uri> {

        File destination = null;
        final long startTime;
        final long trimDuration;
        /**
         * Used as the Context for the cache file and the failure toast.
         */
        final Activity activity;

        public CopyAsyncTask(long startTimeMs, long trimDurationMs, Activity act) {
            startTime = startTimeMs;
            trimDuration = trimDurationMs;
            activity = act;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Make sure the video is not playing
            if (mVideoControl != null) {
                if (mVideoControl.isPlaying()) {
                    // The video is paused before copying, and the spinner blocks further input
                    // during the copy.
                    mVideoControl.pause();
                }
            }

            showProgressDialog(getString(R.string.trim_activity_trimming), true);
        }

        @Override
        protected Uri doInBackground(Void... params) {

            // Copy the source video to a new cache file
            String filename = String.format(Locale.US, "%d.mp4", System.currentTimeMillis());

            ToutCacheFile cacheFile = new ToutCacheFile(activity, filename);
            destination = cacheFile.getFile();

            String sourcePath = mSourceVideoUri.getPath();
            // Falls back to the full uri string when the uri has no path part.
            File from = new File(sourcePath != null ? sourcePath : mSourceVideoUri.toString());

            // A copy failure is printed and any partial copy is removed. Success is judged by
            // whether the destination exists afterwards.
            try {
                FileUtil.copyFile(from, destination);
            } catch (IOException e) {
                e.printStackTrace();
                // A partial copy is deleted, and null sends onPostExecute down its failure branch.
                destination.delete();
                return null;
            }

            // Return the uri of the copy, or null if the copy failed
            if (destination.exists()) {
                return Uri.fromFile(destination);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Uri destinationUri) {

            if (destinationUri != null) {
                // The copy is scanned so the media database can pick it up before the caller reads
                // it.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destinationUri));

                Intent resultIntent = new Intent();
                resultIntent.setData(destinationUri);
                resultIntent.putExtra(EXTRA_RESULT_DESTINATION_VIDEO_DURATION,
                        mSourceVideoDuration);
                resultIntent.putExtra(EXTRA_TRIM_START, startTime);
                resultIntent.putExtra(EXTRA_TRIM_DURATION, trimDuration);
                if (mVideoId != -1) {
                    resultIntent.putExtra(EXTRA_VIDEO_ID, mVideoId);
                }
                // Also return the uri of the original video
                resultIntent.putExtra(EXTRA_SOURCE_VIDEO_URI, mSourceVideoUri.toString());
                setResult(RESULT_OK, resultIntent);
                finishTrimActivity();
            } else {
                // On failure the activity stays open, so the user can try to trim again.
                hideProgressDialog();
                Toast.makeText(activity, R.string.failed_to_copy_video, Toast.LENGTH_SHORT).show();
                Crashlytics.log(getResources().getString(R.string.failed_to_copy_video));
                // Reports a new, empty exception to Crashlytics alongside the logged message.
                Crashlytics.logException(new Exception());
            }
        }
    }
}
