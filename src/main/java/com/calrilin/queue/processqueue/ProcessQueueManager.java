/*
 * Keeps one shared instance that binds to ProcessQueueService and nudges it to process pending
 * queue items. The constructor starts an asynchronous bind, and onServiceConnected stores the
 * service and sets the bound flag. startProcessing then starts the service only if unprocessed
 * rows exist and the service reports it is idle. A NEW_ITEM_ADDED bus event or enableProcessQueue
 * repeats the same check. createInstance must run before getInstance.
 */
package com.calrilin.queue.processqueue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;

import com.squareup.otto.Subscribe;
import com.calrilin.ToutApplication;
import com.calrilin.core.bus.BusProvider;
import com.calrilin.core.util.Logger;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.queue.QueueBusEvent;

/*
 * This class is responsible for processing items from the queue
 */
public class ProcessQueueManager {

	private static final String TAG = ProcessQueueManager.class.getSimpleName();

	/**
	 * Set once by the constructor; createInstance rejects null before that.
	 */
	private ToutApplication sApplication = null;

	private static ProcessQueueManager sInstance = null;

	private ProcessQueueService mService; //used to bind to a Service

	/**
	 * Set true only in onServiceConnected and cleared by destroy or onServiceDisconnected;
	 * mService itself stays set after a disconnect.
	 */
	private boolean isProcessingQueueServiceBound = false;

	private ProcessQueueManager(ToutApplication application) {
		sApplication = application;
		bindToProcessingQueueService();
		
		//register with the bus to receive any messages from the bus
		BusProvider.getInstance().register(this);
	}

	/**
	 * Only the first call builds the instance; later calls return it and use the argument just for
	 * the null check.
	 */
	public static ProcessQueueManager createInstance(ToutApplication application) {

		if (application == null) {
			throw new IllegalArgumentException("The tout application instance cannot be null");
		}

		if (sInstance == null) {
			sInstance = new ProcessQueueManager(application);
		}
		return sInstance;
	}

	public static ProcessQueueManager getInstance() {
		if (sInstance == null) {
			throw new IllegalStateException( "A ProcessQueueManager instance must be created first.");
		}
		return sInstance;
	}

	/**
	 * Unbinds and leaves the bus, but sInstance stays set, so getInstance still returns this
	 * object.
	 */
	public void destroy() {
		if (sApplication != null) {
			sApplication.unbindService(mConnection);
		}
		isProcessingQueueServiceBound = false;
		mService = null;
		BusProvider.getInstance().unregister(this);
	}

	/**
	 * Counts QueueItem rows whose processing flag is 0, whatever their status, and returns 0 when
	 * the query gives no cursor. For example, three unprocessed rows give 3.
	 */
	public int getNumberOfItemsToProcess() {
		int count = 0;

		// first select all the items from the queue table
		final String WHERE_CLAUSE = "_video_processing_complete_flag=?";
		final String[] ARGS = {"0"};

		Cursor items = null;
		if (sApplication != null) {
			items = sApplication.getContentResolver().query(ToutContentProvider.getTableUri("QueueItem"), //table name
					null, //projection
					WHERE_CLAUSE, //where clause
					ARGS, //where args
					"time_created ASC");
		}

		if (items != null) {
			count = items.getCount();
			items.close();
			Logger.v(TAG, "The count in the ProcessingQueueManager is " + count);
		}

		return count;
	}

	/*
	 * Binding implementation for the service starts here
	 */

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ProcessQueueService.ProcessingQueueBinder binder = (ProcessQueueService.ProcessingQueueBinder) service;
			mService = binder.getService();
			isProcessingQueueServiceBound = true;
			Logger.v(TAG, "Service is now connected");
			
			// Binding completes asynchronously, so this is the first point where mService can be
			// used to start work.
			startProcessing();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			isProcessingQueueServiceBound = false;
		}
	};

	private void bindToProcessingQueueService() {
		if (sApplication != null) {
			if (!isProcessingQueueServiceBound) {
				sApplication.bindService(new Intent(sApplication, ProcessQueueService.class), //the context and Intent object to bind to
						mConnection, //the service connection reference passed in which gets notified of changes
						Context.BIND_AUTO_CREATE); //binding flag
			}
		}
	}

	/**
	 * When unbound, this only requests a bind and the second check fails in the same call;
	 * processing then begins from onServiceConnected.
	 */
	private void startProcessing() {
		if(!isProcessingQueueServiceBound){
			bindToProcessingQueueService();
		} 
		
		if (isProcessingQueueServiceBound) {
			if (getNumberOfItemsToProcess() > 0) {
				if (!mService.isProcessing()) {
					Logger.v(TAG, "calling start processing");
					mService.startProcessing();
				} 
			} 
		} 
	}

	/**
	 * The delete reaches the service only while bound; otherwise it is just logged.
	 */
	public void removeItemFromQueue(QueueItem queueItem) {
		if (isProcessingQueueServiceBound && mService != null) {
			mService.deleteItem(queueItem);
		} else {
			Logger.v(TAG, "Did not inform process queue to delete item");
		}
	}
	
	/**
	 * Otto delivers every QueueBusEvent here; only NEW_ITEM_ADDED leads to a processing attempt.
	 */
	@Subscribe
	public void answerAvailable(QueueBusEvent event) {
		Logger.v(TAG, "The event " + event.toString() + " is being called");
		if(event.getCurrentEvent() == QueueBusEvent.QueueEvent.NEW_ITEM_ADDED) {
			startProcessing();
		}
	}
	
	/**
	 * QueueManager.enableQueue calls this, and it takes the same path as a new-item event.
	 */
	public void enableProcessQueue() {
		startProcessing();
	}
}
