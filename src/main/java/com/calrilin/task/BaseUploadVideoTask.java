package com.calrilin.task;

import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.calrilin.core.util.Logger;

import java.io.File;

/**
 * A base class for uploading video content to S3.
 * 
 */
public abstract class BaseUploadVideoTask extends SimpleTask<String> {
    private static final String TAG = BaseUploadVideoTask.class.getSimpleName();

    /**
     * Callbacks run on the thread delivering S3 progress events, not necessarily the main thread.
     */
    public static interface Listener {
        /**
         * Called every time the current progress of an upload changes.
         * @param percentage The percentage uploaded thus far [0, 100]
         * @param finished Whether this upload has been terminated yet or not
         */
        void onProgressChanged(int percentage, boolean finished);

        /**
         * Called when chunk of the file was successfully uploaded. 
         */
        void partUploaded();

        /**
         * Called when chunk of the file failed to upload.
         */
        void partFailed();
    }

    private Listener mListener;

    /**
     * Reference to the File to upload.
     */
    private final File mFile;

    /**
     * Constructor.
     * @param file The file to upload.
     */
    public BaseUploadVideoTask(File file) {
        mFile = file;
    }

    /**
     * Sets a listener for upload progress.
     * @param listener The upload progress listener interface to set
     * @return This request
     */
    public BaseUploadVideoTask setListener(Listener listener) {
        mListener = listener;
        return this;
    }


    public final File getFile() {
        return mFile;
    }

    /**
     * The listener is captured at creation, so setListener must be called before this runs (before
     * submit) or no callbacks fire.
     */
    protected UploadProgressListener createUploadProgressListener(final long fileSizeInBytes) {
        return new UploadProgressListener(fileSizeInBytes, mListener);
    }

    /**
     * Defines a ProgressListener for video file uploads
     * that fires events to a {@link Listener}.
     * 
     */
    protected static class UploadProgressListener implements ProgressListener {
        final private long mFileSizeInBytes;
        private long mTotalBytesTransferred = 0;
        private final Listener mListener;

        // Debug only tracking for when to print out progress %
        private int mDebug_OldPercentage = 0;

        private UploadProgressListener(final long fileSizeInBytes, Listener listener) {
            mFileSizeInBytes = fileSizeInBytes;
            mListener = listener;
        }

        /**
         * Sets the base count for the next part, e.g. starting part 3 with 5 MiB parts sets
         * 10485760 bytes.
         */
        public void setTotalBytesTransferred(long totalBytesTransferred) {
            mTotalBytesTransferred = totalBytesTransferred;
        }

        @Override
        public void progressChanged(ProgressEvent progressEvent) {
            int eventCode = progressEvent.getEventCode();
            int bytesTransferred = progressEvent.getBytesTransfered();
            mTotalBytesTransferred += bytesTransferred;

            // Percentage of the whole file, e.g. 2621440 of 10485760 bytes gives 25.
            int percentage = (int) (mTotalBytesTransferred * 100 / mFileSizeInBytes);

            // Logs only when progress rises by more than one point, e.g. 0 to 2 logs but 0 to 1
            // does not.
            if (percentage - mDebug_OldPercentage > 1) {
                mDebug_OldPercentage = percentage;
                Logger.d(TAG, "eventCode: " + eventCode + " bytesTransferred: " +
                        bytesTransferred + " percentage: " + percentage);
            }

            // Event code bit flags: started, completed, failed, canceled,
            // part started, part completed, part failed.
            boolean finished = false;
            // Flags are tested independently, so one event code may carry several; completed,
            // failed or canceled each mark the upload finished.
            if ((eventCode & 2) == 2) {
                Logger.d(TAG, "STARTED_EVENT_CODE");
            }
            if ((eventCode & 4) == 4) {
                Logger.d(TAG, "COMPLETED_EVENT_CODE");
                finished = true;
            }
            if ((eventCode & 8) == 8) {
                Logger.d(TAG, "FAILED_EVENT_CODE");
                finished = true;
            }
            if ((eventCode & 16) == 16) {
                Logger.d(TAG, "CANCELED_EVENT_CODE");
                finished = true;
            }
            if ((eventCode & 1024) == 1024) {
                Logger.d(TAG, "PART_STARTED_EVENT_CODE");
            }
            if ((eventCode & 2048) == 2048) {
                Logger.d(TAG, "PART_COMPLETED_EVENT_CODE");
                if (mListener != null) { mListener.partUploaded(); }
            }
            if ((eventCode & 4096) == 4096) {
                Logger.d(TAG, "PART_FAILED_EVENT_CODE");
                if (mListener != null) { mListener.partFailed(); }
            }

            // Sent on every event, after any part callbacks, with the finished flag gathered
            // above.
            if (mListener != null) { mListener.onProgressChanged(percentage, finished); }
        }
    }
}
