/*
 * Builds a project from the database rows stored for one filename and runs the project processor
 * on it off the caller's thread, reporting through a callback. submitImpl hands a callable to the
 * executor, then a ResultWatcherRunnable that blocks on its future and reports a non-null result
 * as success and anything else as failure. The callable reads the text overlay rows, then the
 * visual segment rows in sequence order, attaching an overlay to the segment that spans it. It
 * returns null for a missing cursor, a project under 1000 ms, or a cancel seen before processing.
 */
package com.calrilin.task;

import android.content.Context;
import android.database.Cursor;

import com.calrilin.ToutApplication;
import com.calrilin.composition.processor.ProjectToutProcessor;
import com.calrilin.composition.project.model.ProjectSegment;
import com.calrilin.composition.project.model.ProjectTout;
import com.calrilin.core.util.Logger;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.model.TextOverlay;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ProcessVideoTask extends SimpleTask<ProjectToutProcessor.Result> {
    public static final String TAG = ProcessVideoTask.class.getSimpleName();

    /**
     * Everything runs inside call on an executor thread, while cancel comes from the task's cancel
     * on another thread, hence the volatile flag and processor fields.
     */
    private static class ProcessVideoCallable implements Callable<ProjectToutProcessor.Result> {
        private final Context mContext;
        private final String mFilename;
        private final int SINGLE_SEGMENT_TOUT = 1;

        private Cursor mVisualSegmentDataCursor = null;
        private Cursor mTextOverlaySegmentDataCursor = null;

        private volatile boolean mCancelled;
        private volatile ProjectToutProcessor mProjectToutProcessor;

        public ProcessVideoCallable(Context context, String filename) {
            mContext = context;
            mFilename = filename;
            mCancelled = false;
            mProjectToutProcessor = null;
        }

        @Override
        public ProjectToutProcessor.Result call() throws Exception {
            ProjectTout projectTout = new ProjectTout(mContext);

            // These hold the times of the last overlay row read; with no rows textOverlay stays
            // null, so the check below attaches nothing.
            long textoverlayStartTime = -1;
            long textoverlayEndTime = -1;
            TextOverlay textOverlay = null;

            fetchTextOverlaySegmentItems();
            if(mTextOverlaySegmentDataCursor != null){
                // Every row is added to the project, but each pass overwrites textOverlay and both
                // times, so only the last row is considered for attaching to a segment.
                while (mTextOverlaySegmentDataCursor.moveToNext()) {    
                    textOverlay = new TextOverlay().inflateFromCursor(mTextOverlaySegmentDataCursor);
                    textoverlayStartTime = textOverlay.getStartTime();
                    textoverlayEndTime = textOverlay.getEndTime();

                    projectTout.addTextOverlaySegment(textOverlay);
                }
            }
            if(mTextOverlaySegmentDataCursor != null) {
                mTextOverlaySegmentDataCursor.close();
            }

            // Fetch the segments from our local database cursor.
            fetchVisualSegmentItems();

            // A null cursor ends the task with null, which the result watcher reports as a
            // failure.
            if(mVisualSegmentDataCursor == null){
                return null;
            }

            // Rows arrive in ascending sequence_order, so the project's total time before adding a
            // segment is that segment's start on the project timeline.
            while (mVisualSegmentDataCursor.moveToNext()) {
                ProjectSegment segment = new ProjectSegment().inflateFromCursor(mVisualSegmentDataCursor);
                if(segment != null){
                    long segmentStartTime = projectTout.getTotalTime();
                    long segmentEndTime = segmentStartTime + segment.getDuration();

                    // The overlay must lie wholly inside this segment's span, ends included, and
                    // the project must hold more than one segment row.
                    if (isThisAMultiSegmentTout() && segmentStartTime <= textoverlayStartTime && segmentEndTime >= textoverlayEndTime) {                        
                        if(textOverlay != null){
                            // Example: a segment starting at 3000 ms with trim start 500 ms turns
                            // an overlay of 3500 to 5000 into 500 to 2000, then 1000 to 2500.
                            textOverlay.setStartTime(textOverlay.getStartTime()-segmentStartTime);                         
                            textOverlay.setEndTime(textOverlay.getEndTime()-segmentStartTime);                                                         
                            // The filter sees the untrimmed clip, so the times move by the trim
                            // start (end first, keeping the minimum length at each step).
                            textOverlay.setEndTime(textOverlay.getEndTime()+segment.getTrimStart());
                            textOverlay.setStartTime(textOverlay.getStartTime()+segment.getTrimStart());
                            segment.setTextOverlay(textOverlay);
                            projectTout.setIsTextoverlayProcessingRequired(false);
                        }
                    }
                    projectTout.addSegment(segment);
                }
            }

            // Don't bother to process Touts shorter than 1 second.
            if (projectTout.getTotalTime() < 1000) {
                // Early returns close the visual cursor themselves, because only the processing
                // call below is wrapped in finally.
                mVisualSegmentDataCursor.close();
                return null;
            }

            // Now start processing our projectTout object
            mProjectToutProcessor = ProjectToutProcessor.ProcessorFactory.createProcessor(mContext,
                    projectTout);

            // Checked after the processor is assigned, so a cancel that came too early to reach
            // the processor still stops the task here.
            if (mCancelled) {
                mVisualSegmentDataCursor.close();
                return null;
            }

            ProjectToutProcessor.Result processVideoResult;
            try {
                // A cancel during process reaches the processor through cancel(); the finally
                // closes the cursor whether process returns or throws, and a throw reaches the
                // watcher as an ExecutionException.
                processVideoResult = mProjectToutProcessor.process();
            } finally {
                // Close the cursor.
                mVisualSegmentDataCursor.close();
            }

            return processVideoResult;
        }

        /**
         * @return true if this Tout has been made of at least 2 segments.
         */
        private boolean isThisAMultiSegmentTout() {
            // Counts every row the query returned, including rows for which inflateFromCursor gave
            // null.
            return (mVisualSegmentDataCursor.getCount() > SINGLE_SEGMENT_TOUT);
        }

        /**
         * Closes any cursor this callable opened earlier; the query may return null, which call
         * checks.
         */
        private void fetchTextOverlaySegmentItems() {
            final String WHERE_CLAUSE = "tout_id=?";
            final String[] ARGS = {mFilename};

            if(mTextOverlaySegmentDataCursor != null){
                mTextOverlaySegmentDataCursor.close();
            }

            mTextOverlaySegmentDataCursor = ToutApplication.getContext().getContentResolver()
                    .query(ToutContentProvider.getTableUri("TextOverlay"),
                            null,
                            WHERE_CLAUSE,
                            ARGS,
                            null);
        }

        /**
         * The ascending sequence_order sort is what lets call derive each segment's start from the
         * running total.
         */
        private void fetchVisualSegmentItems() {
            final String WHERE_CLAUSE = "delete_state=0 AND tout_uid=?";
            final String[] ARGS = {mFilename};

            if(mVisualSegmentDataCursor != null){
                mVisualSegmentDataCursor.close();
            }

            mVisualSegmentDataCursor = ToutApplication.getContext().getContentResolver()
                    .query(ToutContentProvider.getTableUri("VisualSegment"),
                            null,
                            WHERE_CLAUSE,
                            ARGS,
                            "sequence_order ASC");
        }

        /**
         * Returns at once: it sets the flag and forwards to the processor only if one exists yet.
         */
        public void cancel() {
            mCancelled = true;

            if (mProjectToutProcessor != null) {
                mProjectToutProcessor.cancel();
            }
        }
    }

    private final ExecutorService mExecutorService;
    private final Context mContext;
    private final String mFilename;
    private final Callback<ProcessVideoTask> mCallback;

    /**
     * Both stay null until submitImpl runs, which is how cancel recognises a task that was never
     * submitted.
     */
    private ProcessVideoCallable mProcessVideoCallable;
    private Future<ProjectToutProcessor.Result> mProcessVideoFuture;

    protected ProcessVideoTask(ExecutorService executorService, Context context, String filename,
            Callback<ProcessVideoTask> callback) {
        mExecutorService = executorService;
        mContext = context;
        mFilename = filename;
        mCallback = callback;
    }

    @Override
    protected boolean submitImpl() {
        mProcessVideoCallable = new ProcessVideoCallable(mContext, mFilename);

        // Submit the task to process the video to the executor service (non-blocking call)
        mProcessVideoFuture = mExecutorService.submit(mProcessVideoCallable);

        // Wait for the results as a separate task and trigger the callback when done.
        final ResultWatcherRunnable<ProjectToutProcessor.Result, ProcessVideoTask> resultWatcher =
                new ResultWatcherRunnable<ProjectToutProcessor.Result, ProcessVideoTask>(
                        ProcessVideoTask.this, mProcessVideoFuture, mCallback);
        // The watcher holds one executor thread blocked on get until the callable ends, then calls
        // back on that thread.
        mExecutorService.submit(resultWatcher);

        return true;
    }

    @Override
    public void cancel() {
        Logger.i(TAG, "canceling the process video request");
        // The flag and processor cancel stop work the callable has reached; cancel(true)
        // interrupts its thread or drops it if not started, and unless the future had already
        // completed, the watcher's get then throws CancellationException, reported as failure.
        if (mProcessVideoFuture != null) {
            mProcessVideoCallable.cancel();
            boolean canceled = mProcessVideoFuture.cancel(true);
            Logger.i(TAG, "canceling the process video request: " + canceled);
        }
    }
}
