/*
 * Application-wide singleton that binds to UploadQueueService, forwards queue control calls
 * through its IPC interface, and publishes the number of queue items on the event bus. A content
 * observer on the QueueItem table schedules a delayed handler message on each change, and the
 * handler then posts a fresh count. Service calls are skipped unless the service is both bound and
 * connected, and a RemoteException is only printed. createInstance must run before getInstance,
 * and destroy undoes the binding, the observer and the bus registration.
 */
package com.calrilin.queue.uploadqueue;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.squareup.otto.Produce;
import com.calrilin.ToutApplication;
import com.calrilin.app.analytics.AnalyticsManager;
import com.calrilin.app.bus.QueueItemsCountEvent;
import com.calrilin.core.bus.BusProvider;
import com.calrilin.core.bus.EventBus;
import com.calrilin.core.util.Logger;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.toutapiclient.core.request.model.UploadStoppedModel;

public class UploadQueueManager {
	public static final String TAG = UploadQueueManager.class.getSimpleName();

	public static final String PREF_QUEUE_NAME = "queue_preferences";
	private static final Uri URI_QUEUE_ITEMS = ToutContentProvider.getTableUri("QueueItem");
	/**
	 * Message code for a queue change, sent with a delay of UPDATE_DATA_DELAY milliseconds.
	 */
	private static final int MSG_ON_QUEUE_CHANGED = 0x1001;
	private static final long UPDATE_DATA_DELAY = 1000L;

	private static UploadQueueManager mInstance = null;

	private EventBus mEventBus;
	private QueueHandler mQueueHandler;

	private ToutApplication mToutApplication;
	/**
	 * Null until onServiceConnected and again after an unexpected disconnect; each service call
	 * checks it.
	 */
	private IUploadQueueService mIUploadQueueService;
	private QueueItemContentObserver mQueueItemContentObserver;

	/**
	 * Set from bindService's return value, which can be true before the connection callback
	 * arrives.
	 */
	private boolean mIsServiceBound;

	private ServiceConnection mUploadServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been established, giving us the service 
			// object we can use to interact with the service. We are communicating with our service through 
			// an IDL interface, so get a client-side representation of that from the raw service object.
			mIUploadQueueService = IUploadQueueService.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			Logger.e(getClass().getSimpleName(), "Service has unexpectedly disconnected");

			mIUploadQueueService = null;
		}
	};

	private UploadQueueManager(ToutApplication toutApplication) {
		mIUploadQueueService = null;

		mIsServiceBound = false;
		mToutApplication = null;

		mQueueItemContentObserver = null;

		mEventBus = BusProvider.getInstance();
		mQueueHandler = new QueueHandler();

		mToutApplication = toutApplication;
		// Registering lets the bus call the @Produce method for each new subscriber.
		mEventBus.register(this);

		// create the observer
		mQueueItemContentObserver = new QueueItemContentObserver();

		// get a notification everytime data from QueueItem changes
		mToutApplication.getContentResolver().registerContentObserver(URI_QUEUE_ITEMS, true, mQueueItemContentObserver);
		
		// bind to service
		bindToUploadQueueService();
	}

	public void destroy() {
		unbindUploadQueueService();
		
		mToutApplication.getContentResolver().unregisterContentObserver(mQueueItemContentObserver);
		mQueueItemContentObserver = null;

		mEventBus.unregister(this);
	}

	/**
	 * Only the first call creates the instance; later calls return it and ignore their argument,
	 * though a null argument still throws.
	 */
	public static UploadQueueManager createInstance(ToutApplication toutApplication) {
		if (toutApplication == null)
			throw new IllegalArgumentException("A reference to the ToutApplication instance must be passed.");
		
		if (mInstance == null)
			mInstance = new UploadQueueManager(toutApplication);

		return mInstance;
	}

	public static UploadQueueManager getInstance() {
		if (mInstance == null)
			throw new IllegalStateException("A UploadQueueManager instance must be created first.");
		
		return mInstance;
	}

	public void bindToUploadQueueService() {
		if (mIsServiceBound == false) {
			if (mToutApplication != null) {
				Intent intent = new Intent(mToutApplication, UploadQueueService.class);
				mIsServiceBound = mToutApplication.bindService(intent, mUploadServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	public void unbindUploadQueueService() {
		mToutApplication.unbindService(mUploadServiceConnection);
		mIsServiceBound = false;
	}

	/**
	 * False when the service is not connected or the remote call fails.
	 */
	public boolean isActivelyUploading() {
		boolean result = false;
		try {
			if (mIsServiceBound && mIUploadQueueService != null) {
				result = mIUploadQueueService.isActivelyUploading();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void enableQueue() {
		try {
			if (mIsServiceBound && mIUploadQueueService != null) {
				mIUploadQueueService.enableQueue();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void disableQueue() {
		try {
			if (mIsServiceBound && mIUploadQueueService != null) {
				mIUploadQueueService.disableQueue();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes an item from the queue.
	 */
	public boolean removeItemFromQueue(QueueItem qi) {
		// Status is read before the row is dropped; a finished item is removed without notifying
		// the service or analytics.
		boolean finishedItem = qi.getProgressStatus() == QueueItem.ItemStatus.FINISHED;
		boolean result = qi.dropCache(mToutApplication.getContentResolver());

		if (result)
		{
			try {
				// When the service is not connected, the row is still removed and true is
				// returned.
				if (mIsServiceBound && mIUploadQueueService != null) {
					if (!finishedItem)
					{
						mIUploadQueueService.queueItemDeleted(qi.getUid());

						AnalyticsManager.getInstance().uploadStopped(qi, UploadStoppedModel.Reason.FILE_REMOVED, null);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Counts every row of the QueueItem table; 0 when the application is null or the query returns
	 * null.
	 */
	public int getCount() {
		int res = 0;
		
		Cursor cursor = null;
		if(mToutApplication != null)
			cursor = mToutApplication.getContentResolver().query(URI_QUEUE_ITEMS, null, null, null, null);
		
		if (cursor != null)
		{
			res = cursor.getCount();
			cursor.close();
		}
		
		return res;
	}

	public void updateCount() {
		if(mEventBus != null)
			mEventBus.postToMain(new QueueItemsCountEvent(getCount()));
	}

	/**
	 * Gives a new bus subscriber the current count as soon as it registers.
	 */
	@Produce
	public QueueItemsCountEvent produceQueueItemsCountAnswer() {
		return new QueueItemsCountEvent(getCount());
	}	
	
	private class QueueHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_ON_QUEUE_CHANGED:
					updateCount();
					break;
				default:
					break;
			}
		}
	}

	private class QueueItemContentObserver extends ContentObserver {
		public QueueItemContentObserver() {
			// A null handler lets onChange arrive on any thread; the queued message moves the
			// count update onto mQueueHandler's looper.
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Forwards so both callback forms share the same scheduling.
			onChange(selfChange, null);
		}

		/**
		 * Earlier messages are not removed, so a burst of changes posts one count per change, each
		 * about a second later.
		 */
		@TargetApi(16)
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// update the count with a delay instead of right away
			mQueueHandler.sendEmptyMessageDelayed(MSG_ON_QUEUE_CHANGED, UPDATE_DATA_DELAY);
		}
	}
}
