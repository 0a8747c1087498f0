package com.calrilin.app.util;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calrilin.R;
import com.calrilin.ToutApplication;
import com.calrilin.composition.AntiVVSCameraOverlayService;
import com.calrilin.composition.trimmer.TrimActivity;
import com.calrilin.core.fragment.AlertDialogFragment;
import com.calrilin.core.storage.file.ToutCacheFile;
import com.calrilin.core.util.FileUtil;
import com.calrilin.core.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MediaResultDetector implements IActivityResultDetector
{
    private static final String TAG = MediaResultDetector.class.getSimpleName();
    /**
     * DATE_TAKEN is included because the newest-capture query sorts on it.
     */
    private static final String[] PROJECTION =
            {
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.DATE_TAKEN
            };

    /**
     * Callbacks for capture and trim results. The content resolver is used for the gallery query
     * and the activity for UI-thread callbacks.
     */
    public interface Listener
    {
        void onCaptureSuccess(Uri createdUri, long originalDuration, long trimStart, long trimDuration,
                              String originalUriPath);

        void onCaptureFailure();

        void onTrimSuccess(Uri destPath, int srcId, long originalDuration, long duration);

        ContentResolver getContentResolver();

        Activity getActivity();
    }

    /**
     * Starts the camera with a duration limit and waits for a result.
     * Returns false if the camera couldn't start, true otherwise
     *
     * @param activity      the initiating activity
     * @param maxClipTimeMs the clip time limit in milliseconds
     */
    public static boolean startCameraForResult(Activity activity, long maxClipTimeMs)
    {
        boolean isSuccessful = false;

        // With low external storage, the memory-full dialog is shown and the camera is not
        // launched.
        if (FileUtil.hasEnoughExternalStorage())
        {
            int maxVideoDuration = toSeconds(maxClipTimeMs);
            isSuccessful = startExternalCamera(activity, maxVideoDuration);
        }
        else
        {
            final AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.dialog_memory_full_message);
            dialog.show(activity.getFragmentManager(), AlertDialogFragment.TAG);
        }

        return isSuccessful;
    }

    /**
     * Starts the gallery and waits for a result.
     * Returns false if the gallery couldn't start, true otherwise.
     *
     * @param activity the initiating activity
     */
    public static boolean startGalleryForResult(Activity activity)
    {
        boolean isSuccessful = false;
        // Same storage guard as the camera path.
        if (FileUtil.hasEnoughExternalStorage())
        {
            isSuccessful = startExternalGallery(activity);
        }
        else
        {
            final AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.dialog_memory_full_message);
            dialog.show(activity.getFragmentManager(), AlertDialogFragment.TAG);
        }
        return isSuccessful;
    }

    /**
     * Starts the clip trim activity and waits for a result.
     * Returns false if the clip trim activity couldn't start, true otherwise.
     *
     * @param activity            the initiating activity
     * @param choosenClipUri      the contentUri of the chosen clip
     * @param maxDurationMillisec max clip duration in milliseconds
     */
    public static boolean startTrimmerForResult(Activity activity, Uri choosenClipUri, long maxDurationMillisec)
    {
        return startTrimmerFromMediaStore(activity, choosenClipUri, maxDurationMillisec);
    }

    /**
     * Handles the result after starting a given intent
     *
     * @param listener            the listener for callbacks
     * @param requestCode         the request code
     * @param resultCode          the result code
     * @param data                the intent containing the result
     * @param maxDurationMillisec maximum duration for a clip
     * @return true if the result was handled, false if not
     * @throws NullPointerException if the listener is null
     */
    public static boolean onActivityResult(final Listener listener, int requestCode, int resultCode, Intent data,
                                           long maxDurationMillisec)
            throws NullPointerException
    {
        Logger.i(TAG, "onActivityResult");
        boolean handled = false;
        // A null listener throws here, as the method declares.
        final Activity activity = listener.getActivity();
        // Request codes not listed here fall through and return false.
        switch (requestCode)
        {
            //result from external camera
            case RESULT_FROM_CAMERA:
                // The overlay is stopped for every camera result, including a cancel, so it never
                // outlives the camera.
                stopCameraOverlayOrientationService(activity);
                if (resultCode == Activity.RESULT_OK)
                {
                    Logger.i(TAG, "received result from camera");
                    handleCameraResult(activity, listener, maxDurationMillisec);
                }
                // Cancelled results are still reported as handled, so the caller does not process
                // them again.
                handled = true;
                break;

            //result from external gallery
            case RESULT_FROM_GALLERY:
                if (resultCode == Activity.RESULT_OK)
                {
                    // A gallery result without a URI is dropped silently but still counts as
                    // handled.
                    if (data != null && data.getData() != null)
                    {
                        Logger.i(TAG, "received result from gallery");
                        Uri chosenVideoUri = data.getData();
                        // Gallery clips always go through the trimmer under RESULT_FROM_TRIMMER,
                        // so they come back through handleResultFromTrimmer.
                        startTrimmerFromMediaStore(activity, chosenVideoUri, maxDurationMillisec);
                    }
                }
                handled = true;
                break;

            //result from our trimmer
            case RESULT_FROM_TRIMMER:
                if (resultCode == Activity.RESULT_OK)
                {
                    handleResultFromTrimmer(activity, listener, data);
                }
                handled = true;
                break;

            case RESULT_FROM_TRIMMER_FROM_COMPOSITION:
                if (resultCode == Activity.RESULT_OK)
                {
                    if (data != null)
                    {
                        final Uri clipUri = data.getData();
                        // -1 marks a missing clip id and is rejected below.
                        final int originalClipId = data.getIntExtra("_video_id", -1);
                        final long trimStart = data.getLongExtra("_trim_start", -1);
                        final long trimEnd = data.getLongExtra("_trim_total_duration", -1);

                        // Only the URI and clip id are validated. The trim extras are passed
                        // through even when they are still -1.
                        if (clipUri != null && originalClipId != -1)
                        {
                            listener.onTrimSuccess(clipUri, originalClipId, trimStart, trimEnd);
                        }
                        else
                        {
                            Toast.makeText(listener.getActivity(), "Failed to trim the clip", Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(listener.getActivity(), "Failed to trim the clip", Toast.LENGTH_LONG).show();
                    }
                }
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Starts the external camera application, returns true if it started
     * successfully and false if not.
     *
     * @param activity    the parent activity that starts the camera
     * @param maxDuration the max duration to capture in seconds
     */
    private static boolean startExternalCamera(final Activity activity, int maxDuration)
    {
        Logger.i(TAG, "startExternalCamera");
        boolean ret = false;

        PackageManager pm = activity.getPackageManager();
        if (pm != null)
        {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra("android.intent.extra.title", activity.getString(R.string.app_name));
            intent.putExtra("android.intent.extra.album", "tout");

            // A maximum of 0 or less sends no limit, and the camera records without one.
            if (maxDuration > 0)
            {
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration);
            }

            // Without an app that can capture video, nothing is started and false is returned. The
            // overlay is never started in that case.
            if (intent.resolveActivity(pm) != null)
            {
                List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // The overlay gets the package of the first activity that resolves. It is started
                // before the camera so that it is already running when the camera appears.
                for (ResolveInfo ri : list)
                {
                    if (ri == null)
                    {
                        continue;
                    }

                    final ActivityInfo ai = ri.activityInfo;
                    if (ai != null)
                    {
                        final String packageName = ai.packageName;
                        MediaResultDetector.startCameraOverlayOrientationService(activity, packageName);
                        break;
                    }
                }

                activity.startActivityForResult(intent, RESULT_FROM_CAMERA);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Starts the external gallery application, returns true if it started
     * successfully and false if not.
     *
     * @param activity the parent activity that starts the gallery
     */
    private static boolean startExternalGallery(Activity activity)
    {
        String action;
        // ACTION_GET_CONTENT is used below KitKat and ACTION_PICK from KitKat on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            action = Intent.ACTION_GET_CONTENT;
        }
        else
        {
            action = Intent.ACTION_PICK;
        }
        Logger.i(TAG, "startExternalGallery");
        boolean ret = false;

        try
        {
            Intent galleryIntent = new Intent(action);
            galleryIntent.setType("video/*");
            // Asks the picker to offer only content already on the device.
            galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            activity.startActivityForResult(galleryIntent, RESULT_FROM_GALLERY);
            ret = true;
        }
        catch (Exception e1)
        {
            Crashlytics.log(Log.ERROR, TAG, "Error while trying to start external gallery");
        }

        return ret;
    }

    /**
     * Launches the video trimmer and checks for any errors.
     * Returns false if the trimmer activity couldn't start, true otherwise.
     *
     * @param activity            the current activity
     * @param mediaUri            the media URI to start trimming with
     * @param maxDurationMillisec max duration in milliseconds
     */
    private static boolean startTrimmerFromMediaStore(Activity activity, Uri mediaUri, long maxDurationMillisec)
    {
        Logger.i(TAG, "startTrimmer");
        // Path and duration come from the media store for the given URI. If either lookup fails,
        // startTrimmer rejects the clip.
        final String filePath = MediaUtil.getRealPathFromURI(activity, mediaUri);
        final long duration = MediaUtil.getDurationFromURI(activity, mediaUri);
        return startTrimmer(activity, filePath, duration, maxDurationMillisec);
    }

    /**
     * Launches the video trimmer and checks for any errors.
     * Returns false if the trimmer activity couldn't start, true otherwise.
     *
     * @param activity            the current activity
     * @param filePath            the path to file
     * @param duration            the duration of the clip
     * @param maxDurationMillisec max duration in milliseconds
     */
    private static boolean startTrimmer(Activity activity, String filePath, long duration, long maxDurationMillisec)
    {
        boolean isSuccessful = false;
        // An empty path or a duration of zero or less never reaches the trimmer. The invalid-video
        // dialog is shown instead.
        if (!TextUtils.isEmpty(filePath) && duration > 0)
        {
            Intent trimmer = new Intent(activity, TrimActivity.class);
            // The plain file path is wrapped with Uri.parse, not a content URI.
            trimmer.putExtra("_source_video_uri", Uri.parse(filePath));
            trimmer.putExtra("_source_video_duration", duration);
            trimmer.putExtra("_max_video_duration", maxDurationMillisec);
            activity.startActivityForResult(trimmer, RESULT_FROM_TRIMMER);
            isSuccessful = true;
        }
        else
        {
            Logger.e(TAG, "Unable to launch trimmer!");
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.dialog_invalid_video_message);
            dialog.show(activity.getFragmentManager(), AlertDialogFragment.TAG);
        }
        return isSuccessful;
    }

    /**
     * Starts the trimmer from the composition i.e. we need to preserve the parameters for the previous trim session
     * so that we can pre-populate the trimmer when editing previous clips
     *
     * @param activity          the activity to start the trimmer for a result
     * @param filePath          the absolute file path of the clip
     * @param originalDuration  the original duration of full clip
     * @param originalClipId    the originaly clip ID that was trimmed previously
     * @param prevTrimStart     the previous position of where the user had trimmed
     * @param prevClipDuration  the previous duration of where the user had trimmed previously
     * @param maxDurationMillis the maximum duration that the user can select
     * @return false if starting the trim activity failed, true if it started successfully
     */
    public static boolean startTrimmerFromComposition(Activity activity, String filePath, long originalDuration,
                                                      int originalClipId, long prevTrimStart, long prevClipDuration,
                                                      long maxDurationMillis)
    {
        boolean isSuccessful = false;
        if (!TextUtils.isEmpty(filePath) && originalDuration > 0)
        {
            Intent trimmer = new Intent(activity, TrimActivity.class);
            trimmer.putExtra("_source_video_uri", Uri.parse(filePath));

            //set the duration of the clip
            trimmer.putExtra("_source_video_duration", originalDuration);

            //the real max duration is the current clip duration we are trimming + the remaining time
            final long realMaxDuration = ((prevClipDuration - prevTrimStart) + maxDurationMillis);
            // Example: a previous trim start of 2000, a previous clip duration of 7000 and 10000
            // ms remaining give 15000 ms.
            trimmer.putExtra("_max_video_duration", realMaxDuration);

            trimmer.putExtra("_video_id", originalClipId);
            trimmer.putExtra("_trim_start", prevTrimStart);
            trimmer.putExtra("_trim_total_duration", prevClipDuration);

            // Launching for a result with an options bundle needs API 16, so older devices start
            // without the slide animation.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
                Bundle animation = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_from_right,
                        R.anim.slide_out_from_left).toBundle();
                activity.startActivityForResult(trimmer, RESULT_FROM_TRIMMER_FROM_COMPOSITION, animation);
            }
            else
            {
                activity.startActivityForResult(trimmer, RESULT_FROM_TRIMMER_FROM_COMPOSITION);
            }

            isSuccessful = true;
        }
        else
        {
            Logger.e(TAG, "Unable to launch trimmer!");
            AlertDialogFragment dialog = AlertDialogFragment.newInstance(R.string.dialog_invalid_video_message);
            dialog.show(activity.getFragmentManager(), AlertDialogFragment.TAG);
        }
        return isSuccessful;
    }

    /**
     * Converts to seconds
     */
    private static int toSeconds(long milliseconds)
    {
        // Rounds up to whole seconds, so 15000 ms gives 15 and 15001 ms gives 16. A clip limit
        // that is not a whole second therefore never cuts the camera below it. Zero stays 0, which
        // leaves the camera without a limit.
        return (int) ((milliseconds + 999) / 1000);
    }

    /**
     * Notifies the listener on the UI thread of a success
     *
     * @param durationMs the actual duration in milliseconds
     */
    private static void notifySuccess(final Listener listener, final Uri videoUri, final long durationMs,
                                      final long trimStart, final long trimTotalDuration,
                                      final String originalUriPath)
    {
        // The success callback always runs on the UI thread. runOnUiThread runs it at once when
        // the caller is already on that thread.
        listener.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                listener.onCaptureSuccess(videoUri, durationMs, trimStart, trimTotalDuration, originalUriPath);
            }
        });
    }

    /**
     * Notifies the listener on the UI thread of a failure
     */
    private static void notifyFailure(final Listener listener)
    {
        final Activity activity = listener.getActivity();
        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Storage is checked again when the callback runs. When it is low, the
                    // memory-full dialog is shown and onCaptureFailure is not called.
                    if (FileUtil.hasEnoughExternalStorage())
                    {
                        listener.onCaptureFailure();
                    }
                    else
                    {
                        final AlertDialogFragment dialog = AlertDialogFragment
                                .newInstance(R.string.dialog_memory_full_message);
                        dialog.show(activity.getFragmentManager(), AlertDialogFragment.TAG);
                    }
                }
            });
        }
    }

    /**
     * Starts a service button overlay to detect device orientation so that the user can rotate the camera if
     * the camera app doesn't support auto rotation
     *
     * @param activity    the current activity
     * @param packageName the package name of the camera so that we can detect if it supports auto-rotation
     */
    private static void startCameraOverlayOrientationService(Activity activity, String packageName)
    {
        // The orientation overlay is started only below Android M. Stopping it is still requested
        // unconditionally.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            Intent intent = new Intent(activity, AntiVVSCameraOverlayService.class);
            intent.putExtra("_extra_package_name", packageName);
            activity.startService(intent);
        }
    }

    /**
     * Stops a service button overlay
     */
    private static void stopCameraOverlayOrientationService(Activity activity)
    {
        Intent intent = new Intent(activity, AntiVVSCameraOverlayService.class);
        activity.stopService(intent);
    }

    /**
     * Handles the result from the external camera.
     * Gets the top result after the video is recorded to detect if its recent and
     * checks if its within the duration limit. If its not within the limit we start the clip trimmer.
     *
     * @param activity            the activity starting the camera
     * @param listener            the listener for callbacks we need to notify on
     * @param maxDurationMillisec the max duration of the clip
     */
    private static void handleCameraResult(final Activity activity, final Listener listener,
                                           long maxDurationMillisec)
    {
        Logger.i(TAG, String.format(Locale.US, "handleCameraResult maxMs = %d", maxDurationMillisec));
        boolean success = false;
        Cursor cursor = null;
        Uri cameraCaptureLocation = null;
        long duration = 0;
        File newLocation = null;
        String srcPath = null;
        File srcFile = null;
        int id = -1;
        try
        {
            // Takes the single newest row by date taken and treats it as the clip the camera just
            // recorded. "LIMIT 1" is appended to the sort order because the query has no separate
            // limit argument.
            cursor = listener.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC LIMIT 1");
            Logger.i(TAG, "Query for video completed");
            // An empty result leaves success false and srcFile null, so the finally block reports
            // a failure.
            if (cursor != null && cursor.moveToFirst())
            {
                //get the saved location from the camera so that we can copy
                //it to our desired path
                ToutCacheFile cacheFile = new ToutCacheFile(activity, String.format(
                        Locale.US,
                        "%d.mp4",
                        System.currentTimeMillis()));

                // The cache file is named after the current time in milliseconds plus ".mp4", so
                // separate captures get distinct names.
                newLocation = cacheFile.getFile();

                int colIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                srcPath = cursor.getString(colIndex);

                colIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                duration = cursor.getLong(colIndex);

                cameraCaptureLocation = Uri.fromFile(newLocation);

                id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));

                srcFile = new File(srcPath);
                try
                {
                    // An IOException is swallowed and leaves success false, which triggers the
                    // fallback below.
                    success = FileUtil.copyFile(srcFile, newLocation);
                }
                catch (IOException e)
                {
                }

                //the copy didn't work, default back to using the full capture
                if (!success && srcFile.exists())
                {
                    // If the copy failed, the original capture is trimmed instead. Success stays
                    // false here, so the finally block neither trims the copy nor deletes the
                    // gallery row.
                    startTrimmer(activity, srcFile.getAbsolutePath(), duration, maxDurationMillisec);
                }

                Logger.i(TAG, "renamed file success: " + String.valueOf(success));
            }
        }
        catch (Exception e)
        {
            success = false;
            Crashlytics.log(Log.ERROR, TAG, "Error while trying to handle the result from camera");
        }
        finally
        {
            if (cursor != null)
            {
                // The cursor is closed before any callback or trimmer launch.
                cursor.close();
            }

            //we successfully copied the file here
            if (success)
            {
                //over the limit, so the clip has to be trimmed
                if (duration > maxDurationMillisec)
                {
                    Logger.i(TAG, "launching trimmer");
                    // A failed launch sets success to false. Since the source file normally still
                    // exists, the block below then sends no failure callback, and the user sees
                    // only the trimmer's dialog.
                    success = startTrimmer(activity, newLocation.getAbsolutePath(), duration, maxDurationMillisec);
                }
                else
                {
                    Logger.i(TAG, "notify success");
                    // An untrimmed capture is reported as starting at 0 and lasting its full
                    // duration. The gallery path is passed as the original.
                    notifySuccess(listener, cameraCaptureLocation, duration, 0, duration, srcPath);
                }

                //delete files we no longer need
                new CleanUpCameraResult(id).execute();
            }

            // The failure callback is skipped whenever the source file still exists. In that case
            // the capture is left to the fallback trimmer above, which on bad input shows its own
            // invalid-video dialog.
            if (!success)
            {
                if (srcFile == null || !srcFile.exists())
                {
                    notifyFailure(listener);
                }
            }
        }
    }

    /**
     * Handles the result from launching the trimmer internal
     *
     * @param activity the current activity
     * @param listener the listener for callbacks we need to notify on
     */
    private static void handleResultFromTrimmer(Activity activity, Listener listener, Intent data)
    {
        Logger.i(TAG, "received result from trimmer");
        boolean success = false;
        Uri createdUri = null;
        long durationMs = 0;
        long trimStart = -1;
        long trimDuration = -1;
        String path = null;
        if (data != null)
        {
            createdUri = data.getData();

            if (createdUri != null)
            {
                durationMs = data.getLongExtra("_dest_video_duration", -1);
                trimStart = data.getLongExtra("_trim_start", -1);
                trimDuration = data.getLongExtra("_trim_total_duration", -1);
                path = data.getStringExtra("_source_video_uri");
                // Only a positive trim duration counts as success. The reported duration can still
                // be -1 if the trimmer omitted it.
                success = trimDuration > 0 ? true : false;
            }
        }
        if (success)
        {
            notifySuccess(listener, createdUri, durationMs, trimStart, trimDuration, path);
        }
        else
        {
            notifyFailure(listener);
        }
    }

    /**
     * Deletes the camera's gallery row off the main thread once its file has been copied into the
     * cache.
     */
    private static class CleanUpCameraResult extends AsyncTask<Void, Void, Void>
    {
        private final int mId;

        public CleanUpCameraResult(int id)
        {
            mId = id;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            Logger.i(TAG, "start clean up camera task");
            Context context = ToutApplication.getContext();
            // Captures are kept in the gallery unless this preference is explicitly false.
            boolean shouldKeepCapture = PreferenceManager.getDefaultSharedPreferences(context).getBoolean
                    ("capture_save_clips_to_gallery", true);
            if (!shouldKeepCapture)
            {
                Uri delUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mId);
                if (delUri != null)
                {
                    int deletedRows = ToutApplication.getContext().getContentResolver().delete(delUri, null, null);
                    // Exactly one row is expected, because the URI names a single id.
                    if (deletedRows != 1)
                    {
                        Logger.e(TAG, "Failed to delete the old video");
                    }
                }
            }
            Logger.i(TAG, "end clean up camera task");
            return null;
        }
    }
}
