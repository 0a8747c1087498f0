/*
 * Each public static method starts a one-shot AsyncTask, so the caller returns at once while the
 * ContentResolver, file and ffmpeg work runs off the main thread. New video segments are inserted
 * from their URI, probed with GetInfoFFmpegCommand, and then updated with size, rotation, trim,
 * duration and thumbnail values; trimming rewrites an existing row the same way, matched by _id.
 * Segment deletes either mark one row with delete_state, remove rows by tout_uid, or clear the
 * whole table along with files on disk and the saved submit-screen captions. Text overlay tasks
 * act only on rows whose tout_id is 'unknown', and they report changes by posting
 * RemoveTextoverlayEvent or TextOverlayEvent on the default EventBus.
 */
package com.calrilin.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.calrilin.app.activity.BaseSubmitActivity;
import com.calrilin.app.bus.RemoveTextoverlayEvent;
import com.calrilin.app.bus.TextOverlayEvent;
import com.calrilin.app.util.MediaUtil;
import com.calrilin.composition.processor.ffmpeg.GetInfoFFmpegCommand;
import com.calrilin.core.util.Logger;
import com.calrilin.provider.model.TextOverlay;
import com.calrilin.provider.model.VisualSegment;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class VisualSegmentManager {

    final public static String TAG = VisualSegmentManager.class.getSimpleName();

    /**
     * Private, so the class is used only through its static methods and never instantiated.
     */
    private VisualSegmentManager() {
    }

    /**
     * Append to VisualSegment table.
     *
     * @param appContext       context used to reach the content resolver
     * @param path             file path of the trimmed video. If trimming was not done, this is same as the input video.
     * @param orderInSequence  where the new video would appear in the sequence
     * @param trimStart        milliseconds. Could be -1, if unknown. E.g. live video recording.
     * @param trimDuration     milliseconds. Could be -1, if unknown. E.g. live video recording.
     * @param originalVideoUri Path of the video when it was first captured. Maybe null if not known.
     */

    public static void addNewVideoSegment(Context appContext, Uri path, int orderInSequence,
                                          long trimStart, long trimDuration, String originalVideoUri) {
        // The -1 markers for trimStart and trimDuration are resolved inside AddVideoSegmentTask
        // after ffmpeg reports the real total duration.
        new AddVideoSegmentTask(appContext, path, orderInSequence,
                trimStart, trimDuration, originalVideoUri).execute();
    }


    /**
     * Trim an existing video segment of the video sequence.
     *
     * @param appContext       context used to reach the content resolver
     * @param path             file path of the trimmed video
     * @param trimStart        milliseconds. Could be -1, if unknown. E.g. live video recording.
     * @param trimDuration     milliseconds. Could be -1, if unknown. E.g. live video recording.
     * @param videoId this is the ID of the video segment that is to be updated
     */

    public static void trimExistingVideoSegment(Context appContext, Uri path, int videoId,
                                          long trimStart, long trimDuration) {
        // Only the row whose _id equals videoId is rewritten; a -1 trimStart or trimDuration is
        // stored as 0.
        new TrimExistingVideoSegmentTask(appContext,path,videoId,trimStart,trimDuration).execute();
    }

    public static void deleteAllAsync(ContentResolver cr, boolean doDeepDelete) {
        // The two tasks are started independently, and neither waits for the other. doDeepDelete
        // only decides which files are removed from disk; the segment rows are cleared either way.
        new DeleteVideoSegmentsTask(cr, doDeepDelete).execute();
        //also delete all textOverlay while deleting visual segment
        new DeleteAllTextOverlay(cr).execute();
    }

    public static void deleteIndividualSegmentAsync(ContentResolver cr, int _id) {
        // A soft delete: it only sets delete_state to 1, and the row and its files stay until a
        // DeleteVideoSegmentsTask runs.
        new DeleteIndividualSegmentTask(cr, _id).execute();
    }

    public static void deleteVisualSegmentsWithToutIdAsync(ContentResolver cr, String toutId) {
        // Removes rows by their tout_uid column; no files on disk are touched here.
        new DeleteVisualSegmentsWithToutIdAsync(cr, toutId).execute();
    }

    public static void rearrangeSegments(ContentResolver cr, ArrayList<ContentProviderOperation> contentProviderOperations) {
        // The caller builds the operations; they are handed over unchanged to a single applyBatch
        // call.
        new RearrangeSegmentsTask(cr, contentProviderOperations).execute();
    }

    public static void loadTextOverlayFromDisk(ContentResolver cr) {
        // The outcome reaches listeners only as an EventBus event, posted from onPostExecute.
        new LoadTextOverlayFromDiskAsyncTask(cr).execute();
    }

    public static void shouldTextoverlayBeTrimmed(ContentResolver cr, long totaltime) {
        // totaltime is compared directly with the overlay's start and end times, so it must use
        // the same units as those times.
        new CheckIfTextoverlayNeedsToAdjusted(cr, totaltime).execute();
    }

    public static void deleteAllTextOverlay(ContentResolver cr) {
        new DeleteAllTextOverlay(cr).execute();
    }

    //Remove the saved caption/tags from the preferences of BaseSubmitActivity
    private static void deleteSubmitActivityToutCaption() {
        // Called from DeleteVideoSegmentsTask, so this runs on the background thread.
        BaseSubmitActivity.removeAllFromPref();
    }

    private static class DeleteAllTextOverlay extends AsyncTask<Void, Void, Void> {

        ContentResolver cr;

        public DeleteAllTextOverlay(ContentResolver _cr) {
            cr = _cr;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Unlike deleteTextoverlay in CheckIfTextoverlayNeedsToAdjusted, no
            // RemoveTextoverlayEvent is posted here.
            cr.delete(TextOverlay.getTableUri(), "tout_id= 'unknown'", null);
            return null;
        }
    }

    private static class CheckIfTextoverlayNeedsToAdjusted extends AsyncTask<Void, Void, Void> {

        ContentResolver cr;
        long totalTime;

        CheckIfTextoverlayNeedsToAdjusted(ContentResolver _cr, long _totalTime) {
            cr = _cr;
            totalTime = _totalTime;
        }

        //Read it from disk if available
        @Override
        protected Void doInBackground(Void... params) {
            TextOverlay textOverlay = null;
            // Only the first matching row is read, because a single overlay is expected per
            // unsaved tout.
            Cursor result = cr.query(ToutContentProvider.getTableUri("TextOverlay"), null,
                    "tout_id= 'unknown'", null, null);
            if (result != null) {
                if (result.getCount() > 0) {
                    result.moveToFirst();
                    textOverlay = new TextOverlay().inflateFromCursor(result);
                }
                result.close();
            }
            if (textOverlay != null) {
                //The overlay reaches past the end of the video: drop it or cut it to the video's end
                if ((textOverlay.getStartTime() > totalTime) || (textOverlay.getEndTime() > totalTime)) {
                    if (textOverlay.getStartTime() > totalTime) {
                        deleteTextoverlay();
                    } else if ((textOverlay.getStartTime() < totalTime) && (textOverlay.getEndTime() > totalTime)) {
                        long newDurationTime = totalTime - textOverlay.getStartTime();
                        // 3000 is the shortest overlay span kept after cutting; anything shorter
                        // is deleted instead of shortened.
                        if (newDurationTime >= 3000) {
                            textOverlay.setEndTime(totalTime);
                            updateTextoverlay(textOverlay);
                        } else {
                            deleteTextoverlay();
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Deletes every 'unknown' row, then tells subscribers to drop the overlay they are
         * showing.
         */
        private void deleteTextoverlay() {
            cr.delete(TextOverlay.getTableUri(), "tout_id= 'unknown'", null);
            EventBus.getDefault().post(new RemoveTextoverlayEvent());

        }

        private void updateTextoverlay(TextOverlay data) {

            ContentValues cv = data.getContentValues();
            // Writes all of the overlay's content values to every row whose tout_id is 'unknown'.
            cr.update(TextOverlay.getTableUri(), cv, "tout_id= 'unknown'", null);
            // set the changed status to false
            data.setChanged(false);
            // Posted from the background thread; each subscriber's EventBus thread mode decides
            // where it is handled.
            EventBus.getDefault().post(new TextOverlayEvent(data));

        }
    }

    private static class LoadTextOverlayFromDiskAsyncTask extends AsyncTask<Void, Void, Cursor> {

        ContentResolver cr;

        LoadTextOverlayFromDiskAsyncTask(ContentResolver _cr) {
            cr = _cr;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            // The cursor is returned open; onPostExecute owns it and closes it on both branches.
            Cursor result = cr.query(ToutContentProvider.getTableUri("TextOverlay"), null,
                    "tout_id= 'unknown'", null, null);
            return result;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            super.onPostExecute(result);
            // A null cursor posts no event at all, so listeners keep whatever overlay state they
            // already had.
            if (result != null) {
                if (result.getCount() > 0) {
                    result.moveToFirst();
                    // Only the first row is inflated and sent in the TextOverlayEvent.
                    TextOverlay data = new TextOverlay().inflateFromCursor(result);
                    EventBus.getDefault().post(new TextOverlayEvent(data));
                    result.close();
                } else {
                    result.close();
                    // no text overlay stored
                    EventBus.getDefault().post(new RemoveTextoverlayEvent());
                }
            }
        }
    }

    private static class DeleteVisualSegmentsWithToutIdAsync extends AsyncTask<Void, Void, Void> {

        private final String toutId;
        private final ContentResolver contentResolver;

        public DeleteVisualSegmentsWithToutIdAsync(ContentResolver cr, String id) {
            toutId = id;
            contentResolver = cr;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The id is passed as a bound argument, so its text is never spliced into the SQL.
            contentResolver.delete(VisualSegment.getTableUri(),
                    "tout_uid=?", new String[]{toutId});
            return null;
        }
    }

    private static class RearrangeSegmentsTask extends AsyncTask<Void, Void, Void> {

        private final ContentResolver cr;
        private final ArrayList<ContentProviderOperation> cpo;

        RearrangeSegmentsTask(ContentResolver contentResolver, ArrayList<ContentProviderOperation> contentProviderOperations) {
            cr = contentResolver;
            cpo = contentProviderOperations;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any exception from the batch, such as a RemoteException or an
                // OperationApplicationException, is printed and swallowed, so the caller never
                // learns of a failure.
                cr.applyBatch("com.calrilin.provider", cpo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private static class DeleteIndividualSegmentTask extends AsyncTask<Void, Void, Void> {

        private final int item_id_to_delete;
        private final ContentResolver contentResolver;

        public DeleteIndividualSegmentTask(ContentResolver cr, int id) {
            item_id_to_delete = id;
            contentResolver = cr;
        }

        @Override
        protected Void doInBackground(Void... params) {

            ContentValues cv = new ContentValues();
            // The value 1 is exactly what DeleteVideoSegmentsTask selects on when it runs without
            // deep delete.
            cv.put("delete_state", 1);  // set the deleted state

            // The id is both appended to the URI and repeated in the _id selection, so only that
            // one row can match.
            contentResolver.update(ContentUris.withAppendedId(VisualSegment.getTableUri(),
                    item_id_to_delete), cv, "_id" + "=?",
                    new String[]{String.valueOf(item_id_to_delete)});
            return null;
        }
    }

    private static class DeleteVideoSegmentsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Only the two path columns are read from each row; _id is projected but not used.
         */
        private static final String[] PROJECTION = new String[]{
                "_id",
                "data_path",
                "thumbnail_data_path",
        };

        private final ContentResolver mContentResolver;
        private final boolean mDoDeepDelete;

        public DeleteVideoSegmentsTask(ContentResolver cr, boolean doDeepDelete) {
            mContentResolver = cr;
            mDoDeepDelete = doDeepDelete;
        }

        @Override
        protected Void doInBackground(Void... params) {
            final Uri visualSegmentTableUri = ToutContentProvider.getTableUri("VisualSegment");

            // A null selection makes the query return every segment row.
            String queryClause = null;
            if (!mDoDeepDelete) {
                // Without deep delete, only files of segments marked as deleted are removed.
                queryClause = "delete_state=1";
            }

            // delete the files first
            final Cursor cursor = mContentResolver.query(visualSegmentTableUri, PROJECTION,
                    queryClause, null, null);

            // Files are removed before the rows, because their paths are only known from those
            // rows.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Delete file from disk
                        deepDeleteVisualSegment(cursor);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            // now delete the table records
            mContentResolver.delete(visualSegmentTableUri, null, null);
            // here also delete all saved caption/tag on submit

            deleteSubmitActivityToutCaption();

            return null;
        }

        private void deepDeleteVisualSegment(Cursor cursor) {
            // Both columns are in PROJECTION, so getColumnIndex finds them; either value may still
            // be null.
            final String dataPath = cursor.getString(cursor.getColumnIndex("data_path"));
            final String thumbnailPath = cursor.getString(cursor.getColumnIndex("thumbnail_data_path"));
            if (dataPath != null) {
                Uri dataUri = Uri.parse(dataPath);
                // The video file is removed only for a file: URI whose text contains "com.calrilin";
                // other video paths stay on disk. The thumbnail below is removed with no such
                // check.
                if ("file".equals(dataUri.getScheme()) && dataUri.toString().contains("com.calrilin")) {
                    // The boolean result of delete is ignored, so a file that cannot be removed
                    // leaves no trace in the log.
                    new File(dataUri.getPath()).delete();
                }
            }
            if (thumbnailPath != null) {
                // The thumbnail path is used as a plain file path, not parsed as a URI.
                new File(thumbnailPath).delete();
            }
        }
    }

    private static class TrimExistingVideoSegmentTask extends AsyncTask<Void, Void, Void> {

        Context mContext;
        Uri mPathToTrimmedVideo;
        int mVideoId;
        long trimStart;
        long trimDuration;

        public TrimExistingVideoSegmentTask(Context appContext, Uri path, int videoId,
                                            long trimStartTime, long trimTotalDuration) {
            mContext = appContext;
            mPathToTrimmedVideo = path;
            mVideoId = videoId;
            trimStart = trimStartTime;
            trimDuration = trimTotalDuration;
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                final Uri tableUri = ToutContentProvider.getTableUri("VisualSegment");
                ContentValues videoSegmentContentValues = new ContentValues();
                // Probes the trimmed file itself, so the width, height, rotation and duration
                // describe the new file, not the original one.
                final GetInfoFFmpegCommand getInfoFFmpegCommand = new GetInfoFFmpegCommand(mContext, mPathToTrimmedVideo.toString());
                getInfoFFmpegCommand.run();

                videoSegmentContentValues.put("width", getInfoFFmpegCommand.getVideoWidth());
                videoSegmentContentValues.put("height", getInfoFFmpegCommand.getVideoHeight());
                videoSegmentContentValues.put("rotation", getInfoFFmpegCommand.getRotation());
                // -1 means the trim point is unknown and is stored as 0, the same rule
                // AddVideoSegmentTask uses.
                videoSegmentContentValues.put("trim_start_ms", trimStart == -1 ? 0 : trimStart);
                videoSegmentContentValues.put("trim_duration_ms", trimDuration == -1 ? 0 : trimDuration);
                videoSegmentContentValues.put("total_duration_ms", getInfoFFmpegCommand.getDuration());
                videoSegmentContentValues.put("data_path",mPathToTrimmedVideo.toString());

                // Matches by _id against the table URI; if no row has that id, nothing changes and
                // no error is raised.
                mContext.getContentResolver().update(tableUri,videoSegmentContentValues,
                        String.format("%s = ?", "_id"),
                        new String[]{String.valueOf(mVideoId)});
                return null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    private static class AddVideoSegmentTask extends AsyncTask<Void, Void, Void> {

        private final Context mContext;
        private final Uri mVideoUri;
        private final int mOrderInSequence;
        private final long mTrimStart;
        /**
         * Not final, because doInBackground clamps it against the probed duration.
         */
        private long mTrimDuration;
        private String mOriginalVideoPath;

        public AddVideoSegmentTask(Context appContext, Uri videoUri, int orderInSequence,
                                   long trimStartTime, long trimDuration, String originalVideoUri) {
            mContext = appContext;
            mVideoUri = videoUri;
            mOrderInSequence = orderInSequence;
            mTrimStart = trimStartTime;
            mTrimDuration = trimDuration;
            mOriginalVideoPath = originalVideoUri;
            Logger.v(TAG, " the original video path is " + originalVideoUri);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Start time for the elapsed-time log lines, each measured from this same point.
            final long startTime = System.currentTimeMillis();
            final ContentValues videoSegmentContentValues = VisualSegment.createContentValues(mVideoUri);

            final Uri tableUri = ToutContentProvider.getTableUri("VisualSegment");
            // The row is inserted first with the basic values, then filled in by the later update
            // once ffmpeg has run.
            final Uri uri = mContext.getContentResolver().insert(tableUri, videoSegmentContentValues);

            try {
                Logger.i(TAG, String.format("Added a video: %s", (uri != null ? uri.toString() : null)));
                Logger.i(TAG, String.format(Locale.US, "time to insert: %dms", System.currentTimeMillis() - startTime));

                // The path that ffmpeg probes comes from the values built from the URI, not from
                // mVideoUri directly.
                final String dataPath = videoSegmentContentValues.getAsString("data_path");
                final GetInfoFFmpegCommand getInfoFFmpegCommand = new GetInfoFFmpegCommand(mContext, dataPath);
                getInfoFFmpegCommand.run();

                // store the real video info read by ffmpeg
                final long totalDuration = getInfoFFmpegCommand.getDuration();
                videoSegmentContentValues.put("width", getInfoFFmpegCommand.getVideoWidth());
                videoSegmentContentValues.put("height", getInfoFFmpegCommand.getVideoHeight());
                videoSegmentContentValues.put("rotation", getInfoFFmpegCommand.getRotation());
                videoSegmentContentValues.put("trim_start_ms", mTrimStart == -1 ? 0 : mTrimStart);
                //Clamp the trim duration to the total duration
                mTrimDuration = (totalDuration - mTrimDuration) < 0 ? totalDuration : mTrimDuration;
                //Prevent from creating very small duration
                mTrimDuration = (totalDuration - mTrimDuration) > 50 ? mTrimDuration : totalDuration;
                // Worked example with total 10000: a trim of 12000 is clamped to 10000 and stays
                // 10000; 9980 leaves a 20 gap, so it becomes 10000; 5000 is kept; -1 gives a gap
                // of 10001, so it stays -1 and is stored as 0.
                videoSegmentContentValues.put("trim_duration_ms", mTrimDuration == -1 ? 0 : mTrimDuration);
                videoSegmentContentValues.put("total_duration_ms", totalDuration);
                videoSegmentContentValues.put("sequence_order", mOrderInSequence);
                videoSegmentContentValues.put("original_data_path", mOriginalVideoPath);

                Logger.i(TAG, String.format(Locale.US, "time to getVideoInfo: %dms", System.currentTimeMillis() - startTime));

                String uniqueFileName = UUID.randomUUID().toString();
                // The thumbnail is generated from mVideoUri under a random UUID name, so repeated
                // adds never share a file name.
                String fileName = MediaUtil.generateVideoThumbnail(uniqueFileName, mVideoUri);
                if (TextUtils.isEmpty(fileName)) {
                    videoSegmentContentValues.put("thumbnail_data_path", "");
                } else {
                    videoSegmentContentValues.put("thumbnail_data_path", fileName);
                }

                // When the insert returned null, contentId is -1, the update is skipped, and count
                // stays 0.
                final long contentId = uri != null ? ContentUris.parseId(uri) : -1;
                int count = 0;
                if (uri != null) {
                    count = mContext.getContentResolver().update(uri, videoSegmentContentValues,
                            String.format("%s = ?", "_id"), new String[]{String.valueOf(contentId)});
                }

                Logger.i(TAG, String.format(Locale.US, "Updated: %d", count));
                Logger.i(TAG, String.format(Locale.US, "time to complete: %dms", System.currentTimeMillis() - startTime));

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure after the insert is sent to Crashlytics, and the row keeps only its
                // insert-time values.
                Crashlytics.logException(e);
            }

            return null;
        }
    }
}
