package com.calrilin.queue;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.calrilin.ToutApplication;
import com.calrilin.auth.RegisteredUserManager;
import com.calrilin.core.bus.BusProvider;
import com.calrilin.core.util.Logger;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.VisualSegmentManager;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.queue.processqueue.ProcessQueueManager;
import com.calrilin.queue.uploadqueue.UploadQueueManager;

/*
 * This class is responsible for adding items and deleting items from the queue
 */
public class QueueManager {

	public static final String PREF_QUEUE_NAME = "queue_preferences";
	public static final String PREF_KEY_QUEUE_STATUS = "upload_queue_status";
	public static final String PREF_KEY_QUEUE_ENABLED = "upload_queue_enabled";
	public static final String PREF_KEY_QUEUE_DISABLED = "upload_queue_disabled";
	private static final Uri URI_QUEUE_ITEMS = ToutContentProvider.getTableUri("QueueItem");
	private static QueueManager sInstance = null;
	private static final String TAG = QueueManager.class.getSimpleName();

	private ToutApplication mApplication = null;
	private SharedPreferences mQueueSharedPreferences = null;
	private SharedPreferences.Editor mQueueSharedPreferencesEditor = null;

	// enables the queue when a user logs in and disables it when the user logs out
	private RegisteredUserManager.Receiver RegisteredUserReceiver = new RegisteredUserManager.Receiver() {
		@Override
		public void onRegisteredUserChanged(String oldUserId, String newUserId) {
			Logger.i(TAG, String.format("onRegisteredUserChanged from %s to %s", oldUserId, newUserId));
			// An empty new id (logout) always disables. Enabling happens only when there was no
			// previous user, so switching directly between two logged-in users leaves the queue
			// state unchanged.
			if (TextUtils.isEmpty(newUserId)) {
				QueueManager.this.disableQueue();
			} else if (oldUserId == null && !TextUtils.isEmpty(newUserId)) {
				QueueManager.this.enableQueue();
			}
		}
	};

	public QueueManager(ToutApplication application) {
		mApplication = application;
		// MODE_PRIVATE is 0, so the sum equals MODE_MULTI_PROCESS with private access.
		mQueueSharedPreferences = mApplication.getSharedPreferences(PREF_QUEUE_NAME, Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
		mQueueSharedPreferencesEditor = mQueueSharedPreferences.edit();
		BusProvider.getInstance().register(this);
		RegisteredUserReceiver.start(mApplication);
		// Both enable and disable reach into the other managers, so ProcessQueueManager and
		// UploadQueueManager must already be created; ProcessQueueManager.getInstance throws
		// IllegalStateException otherwise.
		restoreQueueState();
	}

	/**
	 * A null application always throws, even when an instance exists. Later calls return the first
	 * instance and ignore the application passed in.
	 */
	public static QueueManager createInstance(ToutApplication application) {

		if(application == null) {
			throw new IllegalStateException("A reference to the ToutApplication instance must be passed.");
		}

		if(sInstance == null) {
			Logger.v(TAG, "Creating an instance of the QueueManager");
			sInstance = new QueueManager(application);
		}

		Logger.v(TAG, "returning an instance of the QueueManager");

		return sInstance;
	}


	public static QueueManager getInstance() {

		if(sInstance == null) {
			throw new IllegalStateException("Queue Manager instance has to be created first");
		}
		return sInstance;
	}

	/**
	 * Clears the singleton so the next createInstance builds a new manager. This object must not
	 * be used afterwards because its preference fields are null.
	 */
	public void destroy() {
		Logger.v(TAG, "Destroy is being called for QueueManager");
		mQueueSharedPreferences = null;
		mQueueSharedPreferencesEditor = null;
		BusProvider.getInstance().unregister(this);
		sInstance = null;
		RegisteredUserReceiver.stop();
	}

	public void enableQueue() {
		// apply() writes to disk asynchronously, but isQueueEnabled sees the new value at once
		// through the in-memory preferences.
		mQueueSharedPreferencesEditor.putString(PREF_KEY_QUEUE_STATUS, PREF_KEY_QUEUE_ENABLED);
		mQueueSharedPreferencesEditor.apply();
		Logger.v(TAG, "Enabling Queue");
		UploadQueueManager.getInstance().enableQueue();
		ProcessQueueManager.getInstance().enableProcessQueue();
	}

	/**
	 * This method calls the disableQueue(boolean applyToPreferences) method with a boolean value of true
	 * @see #disableQueue(boolean)
	 */
	public void disableQueue() {
		disableQueue(true);
	}
	/**
	 * Disables the upload queue. This is triggered when a user logs out.
	 * 
	 * @param applyToPreferences if this is set to true, the queue status is stored in the preferences
	 */
	private void disableQueue(boolean applyToPreferences) {
		if(applyToPreferences) {
			mQueueSharedPreferencesEditor.putString(PREF_KEY_QUEUE_STATUS, PREF_KEY_QUEUE_DISABLED);
			mQueueSharedPreferencesEditor.apply();
			Logger.v(TAG, "Disabling Queue");
		}
		UploadQueueManager.getInstance().disableQueue();
	}

	/**
	 * Checks to see if the queue is enabled
	 * @return true if the queue is enabled and false if it is disabled
	 */
	public boolean isQueueEnabled() {
		// A missing key counts as disabled, so a fresh install starts with the queue off until a
		// login enables it.
		return mQueueSharedPreferences.getString(PREF_KEY_QUEUE_STATUS, PREF_KEY_QUEUE_DISABLED).equals(PREF_KEY_QUEUE_ENABLED);
	}


	public void restoreQueueState() {

		if (mQueueSharedPreferences.getString(PREF_KEY_QUEUE_STATUS, PREF_KEY_QUEUE_DISABLED).equals(PREF_KEY_QUEUE_ENABLED)) {
			enableQueue();
		} else {
			disableQueue();
		}

	}

	/**
	 * This method can be called to add items to the queue
	 * @param queueItemMetaData - The meta data for the item that's to be added to the queue
	 * @return true if item is successfully added, false otherwise
	 */
	public boolean addItemToQueue(ContentValues queueItemMetaData, String uniqueTempToutId) {

		Logger.i(TAG, "addItemToQueue(" + queueItemMetaData + ")");

		boolean result = true;
		if(mApplication != null && queueItemMetaData != null) {

			//first, update Visual segments with proper tout_uid
			final String[] ARGS = {"unknown"};
			final String VISUAL_SEGMENTS_WHERE_CLAUSE = "tout_uid=?";
			
			ContentValues visual_segment_values = new ContentValues();
			visual_segment_values.put("tout_uid", uniqueTempToutId);
			
			final String TEXT_OVERLAY_WHERE_CLAUSE = "tout_id=?";
			
			ContentValues text_overlay_values = new ContentValues();
			text_overlay_values.put("tout_id", uniqueTempToutId);

			mApplication.getContentResolver().update(ToutContentProvider.getTableUri("VisualSegment"), visual_segment_values, VISUAL_SEGMENTS_WHERE_CLAUSE, ARGS);

			mApplication.getContentResolver().update(ToutContentProvider.getTableUri("TextOverlay"), text_overlay_values, TEXT_OVERLAY_WHERE_CLAUSE, ARGS);
			
			//now, add the item to the database
			mApplication.getContentResolver().insert(URI_QUEUE_ITEMS, queueItemMetaData);

			// Observers registered on the QueueItem table URI are told about the new row.
			mApplication.getContentResolver().notifyChange(ToutContentProvider.getTableUri("QueueItem"), null);
			Logger.i(TAG, "Item added!");

			// This event is what makes ProcessQueueManager start processing the new item.
			BusProvider.getInstance().post(new QueueBusEvent(QueueBusEvent.QueueEvent.NEW_ITEM_ADDED));
		} else {
			Logger.e(TAG, "Item NOT added!");
			result = false;
		}

		return result;
	}

	/**
	 * The process queue is told first so the service can flag an in-flight item as deleted before
	 * its row is dropped. Otherwise a late callback could write the row back.
	 */
	public void deleteItemFromQueue(QueueItem queueItem) {
		//1 delete from processing queue
		ProcessQueueManager.getInstance().removeItemFromQueue(queueItem);

		//2 delete from upload queue
		UploadQueueManager.getInstance().removeItemFromQueue(queueItem);

		//3 delete the item from the queue table
		boolean isItemDeleted = queueItem.dropCache(mApplication.getContentResolver());
		VisualSegmentManager.deleteVisualSegmentsWithToutIdAsync(mApplication.getContentResolver(), queueItem.getUid());
		
		Logger.v(TAG, "the item is deleted " + isItemDeleted);
	}
}
