package com.calrilin.queue.processqueue;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.calrilin.app.analytics.AnalyticsManager;
import com.calrilin.app.util.MediaUtil;
import com.calrilin.composition.processor.ProjectToutProcessor;
import com.calrilin.core.util.Logger;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.VisualSegmentManager;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.task.ProcessVideoTask;
import com.calrilin.task.SimpleTask;
import com.calrilin.task.SimpleTaskFactory;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Processes one queue item at a time. Each time the state returns to IDLE, a delayed message
 * re-enters startProcessing to pick the next item.
 */
public class ProcessQueueService extends Service {

	private final String TAG = ProcessQueueService.class.getSimpleName();

	private ProcessVideoTask mProcessVideoRequest;

	private static final int START_PROCESSING = 1;

	private final IBinder mBinder = new ProcessingQueueBinder();

	public class ProcessingQueueBinder extends Binder {
		ProcessQueueService getService() {
			return ProcessQueueService.this;
		}
	}

	/**
	 * Milliseconds between finishing one item and looking for the next.
	 */
	private static final int PROCESS_QUEUE_DELAY = 800;

	private enum ItemState {
		IDLE, PROCESSING
	}

	private ItemState mItemState;

	private boolean isProcessing = false;

	public boolean isProcessing() {
		return isProcessing;
	}

	public void setProcessing(boolean isProcessing) {
		this.isProcessing = isProcessing;
	}

	/**
	 * Set by deleteItem for the current item only. Reset when the next item is picked, so it
	 * applies to exactly one item.
	 */
	private boolean isToutDeleted = false;

	private QueueItem mCurrentlyProcessingQueueItem = null;

	private Cursor mQueueDataCursor = null;

	/**
	 * Created while the service is constructed on the main thread, so the delayed startProcessing
	 * runs on the main looper.
	 */
	private final ProcessQueueHandler mQueueIdealHandler = new ProcessQueueHandler();

	private class ProcessQueueHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == START_PROCESSING) {
				startProcessing();
			}
		}
	}

	private class ProcessVideoCallback implements SimpleTask.Callback<ProcessVideoTask> {

		@Override
		public void onRequestSuccess(ProcessVideoTask request) {

			// Because isToutDeleted is true, syncQueueItem drops the row instead of saving it.
			// This keeps a finished task from recreating a deleted item.
			if (isToutDeleted) {

				Logger.v(TAG, "the current processing item is deleted on request success");
				syncQueueItem();
				mCurrentlyProcessingQueueItem = null;
				setItemState(ItemState.IDLE);

			} else {

				ProjectToutProcessor.Result result = request.getResult();
				Logger.d(TAG, "ProcessVideoCallback onRequestSuccess: " + result.videoPath);
				File processedVideo = new File(result.videoPath);

				mCurrentlyProcessingQueueItem.setVideoFilename(result.videoPath);
				mCurrentlyProcessingQueueItem.setVideoFileSize(processedVideo.length());
				mCurrentlyProcessingQueueItem.setVideoWidth(result.videoWidth);
				mCurrentlyProcessingQueueItem.setVideoHeight(result.videoHeight);
				mCurrentlyProcessingQueueItem.setVideoProcessingComplete(true);
				mCurrentlyProcessingQueueItem.setReadyToUpload(true);
				
				AnalyticsManager.getInstance().processingFinished(mCurrentlyProcessingQueueItem);

				boolean saveToGallery = PreferenceManager.getDefaultSharedPreferences(ProcessQueueService.this).getBoolean("capture_save_to_gallery", false);

				if (saveToGallery) {
					MediaUtil.saveVideoToGallery(ProcessQueueService.this, processedVideo);
				}

				mCurrentlyProcessingQueueItem.setProgressStatus(QueueItem.ItemStatus.PENDING);

				// The row is saved as processed before its visual segments are removed.
				syncQueueItem(); 

				//item processed successfully - delete visual segments
				VisualSegmentManager.deleteVisualSegmentsWithToutIdAsync(getContentResolver(), mCurrentlyProcessingQueueItem.getUid());
				
				mCurrentlyProcessingQueueItem = null;

				setItemState(ItemState.IDLE);
			}
		}

		@Override
		public void onRequestFailure(ProcessVideoTask request) {
			// The row was already removed by the delete path, so it is not touched here.
			if (isToutDeleted) { //user deleted the video in the meantime

				//       by this time we know that the QueueItem has been deleted
				mCurrentlyProcessingQueueItem = null;

				setItemState(ItemState.IDLE);
			} else { //user did not delete the item so failure will cause the item's state to be changed

				Crashlytics.log(Log.ERROR, TAG, "Failed to process video");

				Logger.d(TAG, "ProcessVideoCallback onRequestFailures");

				mCurrentlyProcessingQueueItem.setProgress(0);

				/*
				 * mark the item as failed to process
				 */

				mCurrentlyProcessingQueueItem
				.setProgressStatus(QueueItem.ItemStatus.ERROR_PROCESSING);

				// The row is saved with the old file name and then saved again by syncQueueItem
				// with a null file name. The stored value ends up null.
				mCurrentlyProcessingQueueItem
				.syncCache(getContentResolver());

				mCurrentlyProcessingQueueItem.setVideoFilename(null);

				syncQueueItem(); 

				setItemState(ItemState.IDLE);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		mQueueIdealHandler.removeCallbacksAndMessages(null);
		if (mQueueDataCursor != null) {
			mQueueDataCursor.close();
			mQueueDataCursor = null;
		}
		super.onDestroy();
	}

	/**
	 * Only the item currently being processed is flagged; other items are ignored here. Going IDLE
	 * schedules the next pass after 800 ms.
	 */
	public void deleteItem(QueueItem queueItem) {
		if (mCurrentlyProcessingQueueItem != null) {
			if(queueItem.getUid().equals(mCurrentlyProcessingQueueItem.getUid())) {
				isToutDeleted = true;
				
				/* Two cases: 1) The CallBack method for request has not 
				 * gotten called and 2) it has gotten called.
				 * If 2 happens, the Tout will get processed - 
				 * to prevent that we set the state to idle after deleting the item,
				 * unless a task is still running; its callback then goes idle
				 */
				if (mItemState != ItemState.PROCESSING) {
					setItemState(ItemState.IDLE); 
				}
				Logger.v(TAG, "the current processing item is deleted");
			} 
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startProcessing();

		// After the system kills the service, it is recreated and this method may get a null
		// intent; the intent is not used here.
		return START_STICKY; //restart the service in case of crashes with null //intent values
	}

	/**
	 * This method is responsible for starting the actual processing of the Tout.
	 * 
	 * It has to be called iteratively so the Tout's are processed one after the
	 * other
	 * 
	 * @return true if an item was submitted for processing, false otherwise
	 */

	public boolean startProcessing() {
		//first check to see if the cursor has more items to process
		boolean isToutBeingProcessed = getQueueItemToProcess();
		
		if(isToutBeingProcessed) {
			if (!isToutDeleted) {
				// getQueueItemToProcess already skips ERROR_PROCESSING rows, so this is a second
				// guard.
				if (mCurrentlyProcessingQueueItem.getProgressStatus() != QueueItem.ItemStatus.ERROR_PROCESSING) {
					isToutBeingProcessed = processVideo();
				} else {
					Logger.d(TAG, "You're trying to process an item that is in an error state");
					isToutBeingProcessed = false;
				}
			} else {
				Logger.d(TAG, "You're calling startProcessing after it was deleted!");
				isToutBeingProcessed = false;
			}
		} 
		
		return isToutBeingProcessed;
	}

	private boolean processVideo() {
		boolean isToutBeingProcessed = false;

		if (mCurrentlyProcessingQueueItem != null) {

			// Derived from mItemState so that a run already in progress is never submitted twice.
			isProcessing = (mItemState == ItemState.PROCESSING);

			if (!isProcessing && !isToutDeleted) {
				mCurrentlyProcessingQueueItem.setProgress(0);

				mCurrentlyProcessingQueueItem.setProgressStatus(QueueItem.ItemStatus.PROCESSING);

				// PROCESSING is stored before submission so the row shows the new status while the
				// task runs.
				syncQueueItem();

				createVideoProcessRequest();

				isProcessing = mProcessVideoRequest.submit();

				if (isProcessing) {

					Logger.i(TAG, "Processing Tout");

					// Only the transition to IDLE schedules another pass; PROCESSING waits for the
					// task callback.
					setItemState(ItemState.PROCESSING);
					
					AnalyticsManager.getInstance().processingStarted();
				}
			} 

			isToutBeingProcessed = isProcessing;
		} else {

			// With no item, IDLE schedules a retry only if the state was not already IDLE. An
			// empty queue therefore stops the loop until NEW_ITEM_ADDED restarts it.
			setItemState(ItemState.IDLE);
		}
		return isToutBeingProcessed;
	}

	private void setItemState(ItemState itemState) {
		// Repeated calls with the same state are ignored, so IDLE never queues duplicate retries.
		if (mItemState != itemState) {
			Logger.d(TAG, "onItemStateChanging from " + mItemState + " to " + itemState);

			mItemState = itemState;

			if (mItemState == ItemState.IDLE) {

				isProcessing = false;

				/* 
				 * after you finished processing the item, start processing the next item
				 */
				mQueueIdealHandler.sendEmptyMessageDelayed(START_PROCESSING, PROCESS_QUEUE_DELAY);
			}
		}
	}

	/**
	 * mProcessVideoRequest is assigned only when the processing strategy is 0.
	 */
	private void createVideoProcessRequest() {
		ProcessVideoCallback callback = new ProcessVideoCallback();

		if (mCurrentlyProcessingQueueItem != null) {
			if (mCurrentlyProcessingQueueItem.getProcessingStrategy() == 0) {
				mProcessVideoRequest = SimpleTaskFactory
						.getInstance()
						.createProcessVideoRequest(this,
								mCurrentlyProcessingQueueItem.getUid(),
								callback);
			} 
		}
	}

	private void syncQueueItem() {
		ContentResolver contentResolver = getContentResolver();
		if (!isToutDeleted) {
			mCurrentlyProcessingQueueItem.syncCache(contentResolver);
		} else {
			Logger.d(TAG, "Have to delete the Queue Item again");
			mCurrentlyProcessingQueueItem.dropCache(contentResolver);
		}
	}

	/**
	 * Picks the oldest row by time_created whose status is non-null and not ERROR_PROCESSING. Rows
	 * that fail to inflate are skipped.
	 */
	private boolean getQueueItemToProcess() {

		boolean isToutBeingProcessed = false;

		fetchQueueItems();

		// walk the cursor from the first row, get the QueueItem and process
		if (mQueueDataCursor != null && mQueueDataCursor.moveToFirst()) {
			do {
				try {
					QueueItem item = new QueueItem().inflateFromCursor(mQueueDataCursor);

					QueueItem.ItemStatus status = item.getProgressStatus();

					if (status != null) {
						if (item.getProgressStatus().equals(QueueItem.ItemStatus.ERROR_PROCESSING)) {
							/*
							 * items that are in the error state are not
							 * allowed to get processed (again).
							 */
							continue;
						} else {

							isToutDeleted = false;

							this.mCurrentlyProcessingQueueItem = item;
							isToutBeingProcessed = true;

							break;
						}
					} 

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			} while (mQueueDataCursor.moveToNext());
		}

		return isToutBeingProcessed;
	}

	/**
	 * The cursor is kept in a field and the previous one is closed before each new query.
	 */
	private void fetchQueueItems() {
		final String WHERE_CLAUSE = "_video_processing_complete_flag=? AND _progress_status != ?";
		final String[] ARGS = { "0", "7" };

		if (mQueueDataCursor != null) {
			mQueueDataCursor.close();
		}

		mQueueDataCursor = getContentResolver().query(ToutContentProvider.getTableUri("QueueItem"), //table name
				null, //projection
				WHERE_CLAUSE, //where clause
				ARGS, //where args
				"time_created ASC");
	}
}
