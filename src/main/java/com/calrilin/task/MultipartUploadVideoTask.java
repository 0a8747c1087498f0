package com.calrilin.task;

import android.text.TextUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AbortMultipartUploadRequest;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ListPartsRequest;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.PartListing;
import com.amazonaws.services.s3.model.PartSummary;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.calrilin.R;
import com.calrilin.ToutApplication;
import com.calrilin.auth.SessionManager;
import com.calrilin.core.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * A request for using multipart upload to upload video content to S3.
 * 
 */
public class MultipartUploadVideoTask extends BaseUploadVideoTask {
    private static final String TAG = MultipartUploadVideoTask.class.getSimpleName();


    /**
     * uploadId is kept even when the upload is incomplete, so the caller can resume later with it.
     */
    private static class MultipartUploadResult {
        public boolean isUploadComplete;
        public String uploadId;
    }

    private class MyUploadResultWatcher implements Runnable {
        private final Future<MultipartUploadResult> mFuture;

        public MyUploadResultWatcher(Future<MultipartUploadResult> future) {
            mFuture = future;
        }

        @Override
        public void run() {

            MultipartUploadResult result = null;
            try {
                // Interruption or an exception thrown by the upload leaves result null, which is
                // reported as a failure.
                result = mFuture.get();
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            }

            // A null result also comes from the upload when no uploadId could be obtained.
            if (result == null || TextUtils.isEmpty(result.uploadId)) {
                // An error occurred while interacting with the service. Failed!
                mCallback.onRequestFailure(MultipartUploadVideoTask.this);
            } else {

                // Note: Never set the result to null. If the result is
                // null, it's possible that we cached an
                // uploadID (storing in result), but still failed to finish the
                // upload (isUploadComplete = false). So
                // we return the uploadId to the caller so that they can cache
                // it and resume the upload later.
                setResult(result.uploadId);

                // The uploadId is set before either callback, so both can read it through
                // getResult.
                if (result.isUploadComplete) {
                    // Success!
                    mCallback.onRequestSuccess(MultipartUploadVideoTask.this);
                } else {
                    // Something bad happened during the upload. Failed!
                    mCallback.onRequestFailure(MultipartUploadVideoTask.this);
                }
            }
        }
    }

    /** The minimum part size allowed by S3, except for the last part. */
    public static final long PART_SIZE_BYTES = 5 * 1024 * 1024;

    /**
     * Number of chunks that the file input content has been split into.
     */
    private final int mNumChunks;

    private final ExecutorService mExecutorService;
    private final Callback<BaseUploadVideoTask> mCallback;
    private final String mBucketName;
    private final String mKeyName;
    private String mUploadId;

    private UploadCallable mUploadCallable;

    /**
     * Constructor.
     * 
     * @param executorService   An ExecutorService instance.
     * @param bucketName        The name of the S3 bucket.
     * @param keyName           Identifier for S3 object.
     * @param file              The file containing the contents of the request.
     * @param uploadId          Identifier for the specific upload (used to resume).
     * @param callback          Notified when the upload succeeds or fails.
     */
    protected MultipartUploadVideoTask(
            ExecutorService executorService,
            String bucketName,
            String keyName,
            File file,
            String uploadId,
            Callback<BaseUploadVideoTask> callback) {
        super(file);
        
        mExecutorService = executorService;
        mBucketName = bucketName;
        mKeyName = keyName;
        mCallback = callback;

        // Fixed at construction from the current file length, e.g. a 12 MiB file gives 3 parts.
        mNumChunks = calculateNumChunks(file.length());
        mUploadId = uploadId;

        mUploadCallable = null;
    }

    /**
     * Always returns true; failures are reported later through the callback, not here.
     */
    @Override
    protected boolean submitImpl() {
        final File file = getFile();
        UploadProgressListener listener = createUploadProgressListener(file.length());
        mUploadCallable = new UploadCallable(mBucketName, mKeyName, file, mNumChunks,
                mUploadId, listener);

        // Submit the multi-part upload task to the upload executor service.
        Future<MultipartUploadResult> future = mExecutorService.submit(mUploadCallable);

        // Watch the results with a Watcher.
        MyUploadResultWatcher watcher = new MyUploadResultWatcher(future);

        // Wait for the results in another task so that we don't block.
        mExecutorService.submit(watcher);

        return true;
    }

    @Override
    public void cancel() {
        Logger.v(TAG, "Multipartupload cancel");
        // Before submit this does nothing. After submit it only sets a flag that the upload checks
        // once the current part finishes.
        if (mUploadCallable != null) {
            mUploadCallable.stop();
        }
    }

    /**
     * Ceiling division: 12582912 bytes gives (12582912 + 5242879) / 5242880 = 3 parts; exactly 10
     * MiB gives 2; an empty file gives 0.
     */
    public static int calculateNumChunks(long fileLength) {
        int numChunks = (int) ((fileLength + MultipartUploadVideoTask.PART_SIZE_BYTES - 1)
                / MultipartUploadVideoTask.PART_SIZE_BYTES);

        return numChunks;
    }

    /**
     * Runs the whole multipart upload on an executor thread and returns null only when no uploadId
     * could be acquired.
     */
    private static class UploadCallable implements Callable<MultipartUploadResult> {

        private final String mBucketName;
        private final String mKeyName;
        private final File mFile;
        private final UploadProgressListener mListener;
        private final int mNumChunks;
        private String mUploadId;
        private volatile boolean mStoppedRequested;

        protected UploadCallable(String bucketName, String keyName, File file,
                int numChunks, String uploadId, UploadProgressListener listener) {
            mBucketName = bucketName;
            mKeyName = keyName;
            mFile = file;
            mListener = listener;
            mNumChunks = numChunks;
            mUploadId = uploadId;
            mStoppedRequested = false;
        }

        public void stop() {
            mStoppedRequested = true;
        }

        @Override
        public MultipartUploadResult call() throws Exception {
            // Session credentials are read when the upload starts, not when the task is created.
            String accessKey = SessionManager.getInstance().getAwsAccessKeyId();
            String secretKey = SessionManager.getInstance().getAwsSecretAccessKey();
            String sessionToken = SessionManager.getInstance().getAwsSessionId();

            BasicSessionCredentials credentials = new BasicSessionCredentials(accessKey,
                    secretKey, sessionToken);
            ClientConfiguration clientConfig = new ClientConfiguration();
            clientConfig.withProtocol(Protocol.HTTPS);
            AmazonS3 s3Client = new AmazonS3Client(credentials, clientConfig);
            // The endpoint's own scheme wins over the configuration's HTTPS.
            s3Client.setEndpoint(ToutApplication.getContext().getString(R.string.s3_endpoint));

            List<PartETag> partETags = null;

            // Check to see if we're resuming a previous upload attempt.
            if (!TextUtils.isEmpty(mUploadId)) {
                // Try fetching all the parts that have already been uploaded!
                partETags = fetchUploadedParts(s3Client);
            }

            // A failed part listing also returns null, so an unreadable cached uploadId falls
            // through to starting a new upload.
            if (partETags == null) {
                // Looks like we're not resuming a previous upload, so get a new uploadId.
                // We probably got here because:
                //   1. We don't have a cached uploadID, or
                //   2. we tried to fetch the already uploaded parts from a cached uploadID stored
                //      client-side, but for some reason that failed.
                mUploadId = fetchUploadId(s3Client);

                if (TextUtils.isEmpty(mUploadId)) {
                    // Abort! No uploadId was acquired for the upload.
                    Logger.i(TAG, "Could not initialize an upload");
                    // Null makes the watcher report failure with no uploadId to cache.
                    return null;
                }

                partETags = new ArrayList<PartETag>();
            }

            // Starts incomplete with the current uploadId, so any early return or caught error
            // still hands back a resumable id.
            MultipartUploadResult myUploadResult = new MultipartUploadResult();
            myUploadResult.uploadId = mUploadId;
            myUploadResult.isUploadComplete = false;

            try {
                // Part numbers are 1-based; with two parts already listed the loop resumes at part
                // 3, at byte offset 10485760.
                int lastUploadedPart = partETags.size() + 1;

                // Step through all the chunks, resuming at the expected part number as
                // informed by partETags.
                for (int i = lastUploadedPart; i <= mNumChunks; i++) {

                    // Calculate the byte offset for this part.
                    long filePosition = (i - 1) * MultipartUploadVideoTask.PART_SIZE_BYTES;

                    // CLIENT SIDE UPLOAD PROGRESS TRACKING
                    mListener.setTotalBytesTransferred(filePosition);

                    // Only the last part may be short, e.g. part 3 of a 12 MiB file is min(5 MiB,
                    // 2 MiB) = 2 MiB.
                    long partSize = Math.min(MultipartUploadVideoTask.PART_SIZE_BYTES,
                            (mFile.length() - filePosition));

                    // The same listener receives progress for every part; its base was reset just
                    // above so percentages track the file offset.
                    UploadPartRequest uploadRequest = new UploadPartRequest()
                    .withBucketName(mBucketName).withKey(mKeyName).withUploadId(mUploadId)
                    .withPartNumber(i).withFileOffset(filePosition).withFile(mFile)
                    .withPartSize(partSize).withProgressListener(mListener);

                    // Upload the part and add the response's ETag to our list.
                    PartETag partETag = s3Client.uploadPart(uploadRequest).getPartETag();
                    // ETags are appended in part order, which the completion request relies on.
                    partETags.add(partETag);

                    // The stop flag is seen only after a whole part uploads; the result returned
                    // is incomplete but keeps the uploadId.
                    if (mStoppedRequested) {
                        return myUploadResult;
                    }
                }

                // Completes only after every part from the resume point to mNumChunks has
                // uploaded.
                CompleteMultipartUploadRequest compRequest =
                        new CompleteMultipartUploadRequest(mBucketName, mKeyName,
                                mUploadId, partETags);

                s3Client.completeMultipartUpload(compRequest).getBucketName();
                myUploadResult.isUploadComplete = true;
            } 

            catch (AmazonServiceException e) {
                // Error occurred in S3 while processing the request.
                e.printStackTrace();
                // A service error aborts the upload on S3; only a successful abort clears the
                // uploadId, so a failed abort still leaves it resumable.
                boolean abortMultipartUploadSuccess = abortMultipartUpload(s3Client);

                if (abortMultipartUploadSuccess) {
                    // If we successfully abort the multipart upload, then we
                    // can clear the uploadId.
                    myUploadResult.uploadId = null;
                }
            } catch (AmazonClientException e) {
                // An unexpected error occurred in the client library. This
                // indicates a client-side problem where the service returned a
                // response but the client library was unable to parse it. 

                // Do nothing. Let myUploadResult.isUploadComplete to be false.
            } catch (Exception e) {
            }

            // Client-side and other errors keep the uploadId with isUploadComplete false, so the
            // caller can retry from the listed parts.
            return myUploadResult;
        }

        /**
         * Initiates the multipart upload, fetches and returns its ID.
         * Returns a null if we were unable to get an uploadId.
         * @param s3Client The S3 client to use.
         * @return The new uploadId, or null.
         */
        private String fetchUploadId(AmazonS3 s3Client) {
            // Any exception while initiating yields null.
            String uploadId = null;

            try {
                // InitiateMultipartUpload
                InitiateMultipartUploadRequest initRequest =
                        new InitiateMultipartUploadRequest(mBucketName, mKeyName);
                InitiateMultipartUploadResult initResponse = 
                        s3Client.initiateMultipartUpload(initRequest);
                uploadId = initResponse.getUploadId();
            } catch (Exception e) {}

            return uploadId;
        }

        /**
         * Fetches the part numbers + etags for parts that were successfully
         * uploaded to S3 for this multipart upload.
         * Returns a null if we were unable to get any parts associated with
         * the current uploadId.
         * @param s3Client The S3 client to use.
         * @return The uploaded parts, or null.
         */
        private List<PartETag> fetchUploadedParts(AmazonS3 s3Client) {
            // Stays null if listing fails, which the caller treats as not resuming; an empty
            // listing gives an empty list instead.
            List<PartETag> partETags = null;
            int lastUploadedPart = 0;

            try {
                // List all the parts already uploaded to resume the multipart upload.
                ListPartsRequest listPartsRequest =
                        new ListPartsRequest(mBucketName, mKeyName, mUploadId);

                PartListing parts = s3Client.listParts(listPartsRequest);
                List<PartSummary> uploadedParts = parts.getParts();

                partETags = new ArrayList<PartETag>();

                // Save each uploaded part's (how far we've uploaded) etag and part number
                // into the partETags.
                for (PartSummary part : uploadedParts) {
                    partETags.add(new PartETag(part.getPartNumber(), part.getETag()));
                    lastUploadedPart = Math.max(part.getPartNumber(), lastUploadedPart);
                }
            } catch (Exception e) {}

            return partETags;
        }

        /**
         * Aborts the existing multipart upload session.
         * Returns true if the abort succeeded.
         * @param s3Client The S3 client to use.
         * @return true if the abort succeeded.
         */
        private boolean abortMultipartUpload(AmazonS3 s3Client) {
            // Any exception during abort yields false, and the caller then keeps the uploadId.
            boolean abortMultipartUploadSuccess = false;

            try {
                // AbortMultipartUpload
                AbortMultipartUploadRequest abortRequest =
                        new AbortMultipartUploadRequest(mBucketName, mKeyName, mUploadId);

                s3Client.abortMultipartUpload(abortRequest);
                abortMultipartUploadSuccess = true;
            } catch (Exception e) {}

            return abortMultipartUploadSuccess;
        }
    }
}
