/*
 * Drives one queue item through two network stages: a multipart video upload, then a submit call
 * that creates the tout from the uploaded object. upload() picks the stage from the item's
 * readiness flags, and a successful upload callback flips those flags and starts the submit
 * itself. mItemState stops a stage from being started while it is already running, and the
 * callbacks consult the mPaused and mDeleted flags set from outside. Each change to the item is
 * written through its content-resolver cache, and outcomes go to the listener.
 */
package com.calrilin.queue.uploadqueue;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.calrilin.app.analytics.AnalyticsManager;
import com.calrilin.core.util.Logger;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.task.BaseUploadVideoTask;
import com.calrilin.task.SimpleTask;
import com.calrilin.task.SimpleTaskFactory;
import com.calrilin.task.SubmitToutTask;
import com.calrilin.toutapiclient.core.request.model.UploadStoppedModel;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class UploadFileToutUploader implements ToutUploader {
	private static final String TAG = UploadFileToutUploader.class.getSimpleName();
	
	// Do full file uploads?
	private static final boolean FULL_FILE_UPLOAD = false;	

	private final UploadProcessorListener mListener;
	private final QueueItem mQueueItem;
	private final ContentResolver mContentResolver;
	
	private BaseUploadVideoTask mUploadVideoRequest;
	private SubmitToutTask mSubmitToutRequest;

	/**
	 * Which network stage is running; every callback returns it to IDLE, so a new request can then
	 * be started.
	 */
	private ItemState mItemState;
	/**
	 * Set by pause() and cleared by upload(); it suppresses progress writes and a new submit, but
	 * this class does not cancel a running task.
	 */
	private boolean mPaused;
	/**
	 * Once set it is never cleared: upload() refuses, the task callbacks skip their work, and
	 * syncQueueItem drops the cached row instead of writing it.
	 */
	private boolean mDeleted;	
	
	private enum ItemState {
		IDLE,
		UPLOADING,
		SUBMITTING;
	}

	public UploadFileToutUploader(Context context, UploadProcessorListener listener, QueueItem qi) {
		mContentResolver = context.getContentResolver();
		
		mListener = listener;
		mQueueItem = qi;
		
		mUploadVideoRequest = null;
		mItemState = ItemState.IDLE;

		mPaused = false;
		mDeleted = false;
	}
	
	@Override
	public boolean upload() {
		if (mDeleted) {
			Logger.i(TAG, "Trying to upload a deleted tout");
			return false;
		}
		
		// if resume is request, we clear the flag
		mPaused = false;
		
		final String videoFilename = mQueueItem.getVideoFilename();
		final File videoFile = new File(videoFilename);
		
		String uniqueToutKey = mQueueItem.getUniqueToutKey();
		// let's persist this, we need to keep it and guarantee we'll use the same
		// video object for resume/pause upload 
		if (TextUtils.isEmpty(uniqueToutKey)) {
			uniqueToutKey = generateObjectName(videoFilename);
			mQueueItem.setUniqueToutKey(uniqueToutKey);
			
			// dispatch and store
			syncQueueItem();
		}
		
		boolean result = false;
		// Upload readiness is checked first, so an item flagged both ways goes through the upload
		// stage.
		if (mQueueItem.isReadyToUpload()) { 
			// File.length() is 0 for a missing file as well as an empty one; either way the
			// processing flag is cleared and upload() returns false.
			if (videoFile.length() <= 0) {
				Logger.d(TAG, "You are trying to upload a file with nothing in it!");
				
				mQueueItem.setVideoProcessingComplete(false);
				syncQueueItem();
			} else {
				Logger.d(TAG, "Submitting an upload request..");
				
				result = submitUploadRequest(uniqueToutKey, videoFile);
			}
		} else if (mQueueItem.isReadyToSubmit()) {
			Logger.d(TAG, "Submitting to tout..");
			
			result = submitToTout();
		} else {
			// the item is neither ready to upload nor ready to submit at this moment
			Logger.d(TAG, "Not able to upload at the time..");
		}
		
		// True when a request was submitted here or one for the same stage is already running.
		return result;
	}

	@Override
	public void pause() {
		mPaused = true;
	}
	
	@Override
	public void delete() {
		mDeleted = true;
	}
	
	/**
	 * Logs only real transitions; setting the current state again does nothing.
	 */
	private void setItemState(ItemState itemState) {
		if (mItemState != itemState) {
			Logger.d(TAG, "onItemStateChanging from " + mItemState + " to " + itemState);
			mItemState = itemState;
		}
	}
	
	/**
	 * After delete() this drops the row rather than syncing it, so a write made after deletion
	 * removes the cached item instead of storing it.
	 */
	private void syncQueueItem() {
		if (!mDeleted) {
			mQueueItem.syncCache(mContentResolver);
		} else {
			Logger.d(TAG, "Have to delete the Queue Item again");
			
			mQueueItem.dropCache(mContentResolver);
		}
	}
	
	private boolean submitUploadRequest(String objectName, File fileDescriptor) {
		// If an upload is already running, report success without starting a second one.
		boolean result = mItemState == ItemState.UPLOADING;

		if (!result) {
			Logger.i(TAG, "upload");

			UploadFileCallback uploadFileCallback = new UploadFileCallback();
			// An id saved by an earlier failed upload (see onRequestFailure) is handed to the
			// task, so the same multipart upload is continued.
			String multipartUploadId = mQueueItem.getMultipartUploadId();
			
			mUploadVideoRequest = SimpleTaskFactory.getInstance().
					createMultipartUploadVideoTask(objectName, fileDescriptor, multipartUploadId, uploadFileCallback);
			// The listener holds only a weak reference to this uploader.
			mUploadVideoRequest.setListener(new UploadVideoTaskListener(this));
			result = mUploadVideoRequest.submit();

			// State and analytics change only when the task accepted the submission.
			if (result) {
				setItemState(ItemState.UPLOADING);
				AnalyticsManager.getInstance().uploadStarted(mQueueItem);
			}
		}
		return result;
	}
	
	private boolean submitToTout() {
		// Returns false when deleted, true without a new request when a submit is already running,
		// and false when paused.
		boolean result = !mDeleted;
		if (result) {
			result = mItemState == ItemState.SUBMITTING;
			if (!result && !mPaused) {
				Logger.d(TAG, "Submit to tout");
				
				String thumbnailUrl = mQueueItem.getThumbnailFilename();
				if (thumbnailUrl != null) {
					Uri thumbnailUri = Uri.parse(thumbnailUrl);
					String scheme = thumbnailUri.getScheme();
					// A local path such as /sdcard/a.jpg parses with a null scheme and is dropped
					// too; only http and https URLs are sent.
					if (!"http".equals(scheme) && !"https".equals(scheme)) {
						// We don't want to send an image (thumbnail explicitly) but a web link
						thumbnailUrl = null;
					}
				}

				mSubmitToutRequest = SimpleTaskFactory.getInstance().createSubmitToutRequest(mQueueItem.getUniqueToutKey(), 
						mQueueItem.getToutDescription(), mQueueItem.getPrivateFlag(), thumbnailUrl,
						mQueueItem.getSelectedCategories(),	new SubmitToutCallback());
				result = mSubmitToutRequest.submit();

				if (result) {
					setItemState(ItemState.SUBMITTING);
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds UUID, underscore, current millis, then the lower-cased extension if any; for example
	 * clip.MP4 gives a name ending in _millis.mp4.
	 */
	private String generateObjectName(String videoName) {
		StringBuilder sb = new StringBuilder();
		String uuid = UUID.randomUUID().toString();
		String ext = null;
		
		// < 0 means not found
		// 0 means it is the very first so it is not OK
		int index = videoName.lastIndexOf('.');
		// An extension is taken only when the dot is neither first nor last, so .mp4 and clip.
		// yield none.
		if (index > 0 && index < (videoName.length() - 1)) {
			ext = videoName.substring(index + 1).toLowerCase();
		}
		
		sb.append(uuid);
		sb.append("_");
		sb.append(Long.toString(System.currentTimeMillis()));
		if (ext != null) {
			sb.append(".");
			sb.append(ext);
		}

		return sb.toString();
	}	
	
	/*
	 * UI Related methods
	 */
	private void showNetworkFailure() {
		// Counts one more retry and marks the item as failed before persisting.
		mQueueItem.incrementRetries();
		
		mQueueItem.setProgressStatus(QueueItem.ItemStatus.ERROR_UPLOADING);
		
		// dispatch and store
		syncQueueItem();
	}
	
	/*
	 * UploadFile callback
	 */
	private class UploadFileCallback implements SimpleTask.Callback<BaseUploadVideoTask> {
		@Override
		public void onRequestSuccess(BaseUploadVideoTask request) {
			Logger.d(TAG, "Upload file onRequestSuccess");
			
			if (!mDeleted) {		
				setItemState(ItemState.IDLE);
				
				mListener.resetFailures();

				// Swapping the flags makes the next upload() call take the submit branch instead
				// of uploading again.
				mQueueItem.setReadyToSubmit(true);
				mQueueItem.setReadyToUpload(false);
				// 98 leaves room for the submit stage, whose success sets 100.
				mQueueItem.setProgress(98);
				
				syncQueueItem();
			
				AnalyticsManager.getInstance().uploadStopped(mQueueItem, 
						UploadStoppedModel.Reason.UPLOAD_FINISHED, null);				
					
				// start the submit request
				boolean submitSucceed = submitToTout();
				// False here means the uploader is paused or the submit task rejected the request;
				// both are reported as a failure.
				if (!submitSucceed)
					mListener.onUploadFailure();
			}
		}

		@Override
		public void onRequestFailure(BaseUploadVideoTask request) {
			Logger.d(TAG, "Upload file onRequestFailure");
			
			// we don't care anymore about this failure
			if (!mDeleted) {
				setItemState(ItemState.IDLE);
				
				// keep the multipart upload id so the upload can be resumed
				String mutlipartUploadId = request.getResult();
				// An empty result leaves any earlier id in place.
				if (!TextUtils.isEmpty(mutlipartUploadId))
					mQueueItem.setMultipartUploadId(mutlipartUploadId);
				
				showNetworkFailure();
				mListener.onUploadFailure();
			}
		}
	}
	
	/*
	 * SubmitToutCallback callback
	 */
	private class SubmitToutCallback implements SimpleTask.Callback<SubmitToutTask> {
		@Override
		public void onRequestSuccess(SubmitToutTask request) {
			Logger.d(TAG, "SubmitToutTask onRequestSuccess");
			
			if (!mDeleted) {
				setItemState(ItemState.IDLE);
				
				mListener.resetFailures();
				
				mQueueItem.setProgressStatus(QueueItem.ItemStatus.FINISHED);
				// Marked finished before the listener is told, so the stored row already shows
				// completion.
				mQueueItem.setProgress(100);
				
				syncQueueItem();
				
				// The task's result is passed to analytics as the event uid.
				String eventUid = request.getResult();
				AnalyticsManager.getInstance().uploadStopped(mQueueItem, 
						UploadStoppedModel.Reason.TOUT_CREATED, eventUid);								
				
				mListener.onUploadSuccess(mQueueItem);
			}
		}

		@Override
		public void onRequestFailure(SubmitToutTask request) {
			Logger.d(TAG, "SubmitToutTask onRequestFailure");
			
			if (!mDeleted) {
				setItemState(ItemState.IDLE);
				
				// Unlike an upload failure, progress goes back to 0 here, while the readiness
				// flags are untouched, so the next upload() retries only the submit.
				mQueueItem.incrementRetries();
				
				mQueueItem.setProgressStatus(QueueItem.ItemStatus.ERROR_UPLOADING);
				mQueueItem.setProgress(0);
				
				// dispatch and store
				syncQueueItem();
				
				mListener.onUploadFailure();
			}
		}
	}
	
	/*
	 * Listener for the upload video task
	 */
	private static class UploadVideoTaskListener implements BaseUploadVideoTask.Listener {
		/**
		 * Weak, so a running task does not keep the uploader alive; once it is collected, each
		 * event only logs.
		 */
		private WeakReference<UploadFileToutUploader> mToutUploaderRef;
		/**
		 * Last progress written; a value is written only when it exceeds this by more than 5, so
		 * from 0, 6 is written and 5 is not.
		 */
		private int mLastPercentage;

		public UploadVideoTaskListener(UploadFileToutUploader uploader) {
			mToutUploaderRef = new WeakReference<UploadFileToutUploader>(uploader);
			mLastPercentage = 0;
		}

		/**
		 * The uploader while its file upload runs. The SDK delivers progress on its own thread,
		 * often after the upload has finished; such late events would write a finished item back.
		 */
		private UploadFileToutUploader uploading() {
			UploadFileToutUploader uploader = mToutUploaderRef.get();
			return uploader != null && uploader.mItemState == ItemState.UPLOADING ? uploader : null;
		}

		@Override
		public void onProgressChanged(int percentage, boolean isStopped) {
			UploadFileToutUploader uploader = uploading();
			if (uploader != null) {
				if (!uploader.mDeleted) {
					// A stopped task marks the item PENDING regardless of the threshold or the
					// pause flag.
					if (isStopped) {
						uploader.mQueueItem.setProgressStatus(QueueItem.ItemStatus.PENDING);
						
						// dispatch and store
						uploader.syncQueueItem();
						
						Logger.d(TAG, "onProgressChanged, isStopped");
					} else if (percentage - mLastPercentage > 5 && !uploader.mPaused) {
						uploader.mQueueItem.setProgressStatus(QueueItem.ItemStatus.UPLOADING);
						
						uploader.mQueueItem.setProgress(percentage);
				
						// dispatch and store
						uploader.syncQueueItem();
						
						uploader.mListener.onProgress(percentage);

						mLastPercentage = percentage;
						
						Logger.d(TAG, "onProgressChanged, percentage " + percentage);
					}
				}
			} else {
				Logger.e(TAG, "Missing an onProgressChanged since the uploader reference is gone");
			}
		}

		@Override
		public void partUploaded() {
			UploadFileToutUploader uploader = uploading();
			if (uploader != null) {
				// Unlike onProgressChanged, this and partFailed run even after delete(), in which
				// case syncQueueItem drops the row instead of saving it.
				uploader.mQueueItem.incrementPartsUploaded();

				uploader.syncQueueItem();
			} else {
				Logger.e(TAG, "Missing an partFailed since the uploader reference is gone");
			}
		}

		@Override
		public void partFailed() {
			UploadFileToutUploader uploader = uploading();
			if (uploader != null) {
				uploader.mQueueItem.incrementRetries();
				
				uploader.syncQueueItem();
			} else {
				Logger.e(TAG, "Missing an partFailed since the uploader reference is gone");
			}
		}
	}
}
