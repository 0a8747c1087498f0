/*
 * Runs an Android service that uploads finished queue items from the content provider one at a
 * time, oldest first, while showing a foreground notification with upload progress. Start
 * commands, the binder's enableQueue, provider changes (posted through QueueHandler after a short
 * delay), connectivity broadcasts and uploader callbacks all lead to
 * startProcessingAndUploadingIfPossible, which re-queries the cursor before deciding anything.
 * mUploadQueueState decides whether a new upload may begin and whether the service is in the
 * foreground. mCurrentlyUploadingItem is the item whose status and analytics fields are written
 * back to the provider. Failed uploads are retried with a doubling delay, and the service stops
 * itself once it is unbound and has nothing to upload.
 */
package com.calrilin.queue.uploadqueue;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.calrilin.R;
import com.calrilin.app.activity.MainActivity;
import com.calrilin.app.analytics.AnalyticsManager;
import com.calrilin.app.notification.NotificationInboxManager;
import com.calrilin.auth.SessionManager;
import com.calrilin.core.util.Logger;
import com.calrilin.core.util.NetworkUtils;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.queue.QueueManager;
import com.calrilin.toutapiclient.core.request.model.UploadStoppedModel;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * The queue upload service.
 */
public class UploadQueueService extends Service implements ToutUploader.UploadProcessorListener {
    private static final String TAG = UploadQueueService.class.getSimpleName();
    private final String LOG_TAG = getClass().getSimpleName();

    /**
     * Shared by updateState and onProgress, so each progress update replaces the same notification
     * instead of posting a new one.
     */
    private static final int SERVICE_NOTIFICATION_ID = 32769;
    /**
     * Message codes for QueueHandler; the two below re-check that nothing is uploading before
     * starting, while this one always tries.
     */
    private static final int MSG_ATTEMPT_UPLOAD = 0x1000;
    private static final int MSG_ON_QUEUE_CHANGED = 0x1001;
    private static final int MSG_ATTEMPT_RESTART_UPLOAD = 0x1002;

    /**
     * Observed with descendants included, so changes to single rows under this table also reach
     * QueueItemContentObserver.
     */
    private static final Uri URI_QUEUE_ITEMS = ToutContentProvider.getTableUri("QueueItem");

    // In Milliseconds
    private static final long UPDATE_DATA_DELAY = 800;
    /**
     * Backoff bounds in milliseconds: the first retry waits 5 s, and each later one doubles up to
     * a cap of one hour.
     */
    private static final long START_DELAY_WAIT = 5000;
    private static final long MAX_DELAY_WAIT = 60 * 60 * 1000;

    private QueueItemContentObserver mQueueItemContentObserver = null;
    private Cursor mQueueDataCursor = null;

    // network connectivity-specific items
    private ConnectivityManager mConnectivityManager = null;
    private ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver();
    private String mCurrentConnectionType = null;
    private String mCurrentActiveIpAddress = null;

    /**
     * A negative value means no backoff is running, so the next exponentialBackoff call starts
     * again at START_DELAY_WAIT.
     */
    private long mCurrentDelayWait = -1;

    /**
     * Built with the no-argument Handler constructor during field setup, so its messages run on
     * the looper of the thread that creates the service.
     */
    private QueueHandler mQueueHandler = new QueueHandler();

    //TODO: Create a separate class to handle the notification creation.
    private NotificationCompat.Builder mNotifyBuilder = null;

    private ToutUploader mToutUploader = null;
    private QueueItem mCurrentlyUploadingItem = null;
    private UploadQueueState mUploadQueueState = UploadQueueState.IDLE;
    /**
     * Read when the queue runs empty and on unbind to decide whether the service may stop itself.
     */
    private boolean mServiceBound = false;

    // upload states
    private boolean mPaused = false;
    /**
     * Tells syncQueueItem to drop the cached row instead of writing it back, so a deleted item is
     * not recreated in the provider.
     */
    private boolean mDeleted = false;

    @Override
    public void onCreate() {
        super.onCreate();

        mQueueItemContentObserver = new QueueItemContentObserver();
        // Registration happens before the first query, so changes made during or after
        // fetchQueueItems still schedule a queue check.
        getContentResolver().registerContentObserver(URI_QUEUE_ITEMS, true, mQueueItemContentObserver);

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        fetchQueueItems();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startProcessingAndUploadingIfPossible();
        // START_STICKY asks the system to recreate the service after it is killed, and
        // onStartCommand then runs again and retries the queue.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mQueueDataCursor != null) {
            mQueueDataCursor.close();
        }

        unregisterReceiver(mConnectivityReceiver);
        getContentResolver().unregisterContentObserver(mQueueItemContentObserver);
        // Removes pending delayed queue and backoff messages so none of them run against a
        // destroyed service.
        mQueueHandler.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    /**
     * The below part of the code refers to the part of the implementation which is for
     * calls that the activities make for the service.
     */

    private final IUploadQueueService.Stub mBinder = new IUploadQueueService.Stub() {
        @Override
        public boolean isActivelyUploading() throws RemoteException {
            return isStateUploading();
        }

        @Override
        public void enableQueue() throws RemoteException {
            Logger.e(LOG_TAG, "Service: enableQueue()");
            startProcessingAndUploadingIfPossible();
        }

        @Override
        public void disableQueue() throws RemoteException {
            Logger.e(LOG_TAG, "Service: disableQueue()");

            // Does nothing when no item is in progress. Otherwise pause marks the item PENDING,
            // and syncQueueItem stores that status so the item is offered again later.
            if (mCurrentlyUploadingItem != null) {
                pause();
                updateState(UploadQueueState.IDLE);
                syncQueueItem();

                // Analytics
                AnalyticsManager.getInstance().uploadStopped(mCurrentlyUploadingItem, UploadStoppedModel.Reason.QUEUE_OFF, null);
            }
        }

        @Override
        public void queueItemDeleted(String uid) throws RemoteException {
            Logger.e(LOG_TAG, "Service: queueItemDeleted()");

            // Only the item currently being uploaded needs work here. Setting mDeleted through
            // delete() before syncQueueItem makes the sync drop the row, and clearing the field
            // afterwards lets the next upload start fresh.
            if (mCurrentlyUploadingItem != null && uid.equals(mCurrentlyUploadingItem.getUid())) {
                delete();
                syncQueueItem();
                updateState(UploadQueueState.IDLE);
                mCurrentlyUploadingItem = null;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Logger.e(LOG_TAG, "onBind()");
        mServiceBound = true;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        mServiceBound = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mServiceBound = false;

        Logger.e(LOG_TAG, "onUnbind()");

        if (!isStateUploading()) {
            // An idle service with no clients has no reason to stay alive. A running upload keeps
            // it alive until the queue later empties.
            stopSelf();
        }

        // Returning true makes the system call onRebind instead of onBind for later clients, and
        // onRebind sets mServiceBound again.
        return true;
    }

    /* Local processing methods */

    private boolean isStateUploading() {
        // Every state other than IDLE counts as uploading, so PROCESSING blocks new uploads and
        // queued restart messages.
        return mUploadQueueState != UploadQueueState.IDLE;
    }

    private void updateState(UploadQueueState state) {
        mUploadQueueState = state;
        // Entering PROCESSING posts an ongoing notification with an indeterminate bar and moves
        // the service to the foreground. Any other state leaves the foreground and removes that
        // notification.
        if (state == UploadQueueState.PROCESSING) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.queue_service_notification_title))
                    .setContentText(getString(R.string.queue_service_notification_content))
                    .setProgress(0, 0, true)
                    .setAutoCancel(false);

            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(contentIntent);

            mNotifyBuilder = builder;

            startForeground(SERVICE_NOTIFICATION_ID, mNotifyBuilder.build());
        } else {
            stopForeground(true);
        }
    }

    private int getQueueItemsCount() {
        int count = 0;
        if (mQueueDataCursor != null) {
            count = mQueueDataCursor.getCount();
        }
        return count;
    }

    private void fetchQueueItems() {
        // Only rows whose processing-complete flag equals "1" are uploaded, and "time_created ASC"
        // puts the oldest one in the first row.
        final String WHERE_CLAUSE = "_video_processing_complete_flag=?";
        final String[] ARGS = {"1"};

        // The old cursor is closed before it is replaced, because every queue check calls this
        // method again.
        if (mQueueDataCursor != null) {
            mQueueDataCursor.close();
        }

        mQueueDataCursor = getContentResolver().query(
                ToutContentProvider.getTableUri("QueueItem"),
                null, WHERE_CLAUSE, ARGS, "time_created ASC");

        Logger.v(TAG, "The number of items in the queue are " + mQueueDataCursor.getCount());
    }

    /**
     * ToutUploaderListeners and methods to interact with the current Queue Item.
     */

    public void pause() {
        Logger.d(TAG, "Called pause!");

        mPaused = true;

        // The uploader is only paused and the item set back to PENDING when an upload object
        // exists; mPaused is set in either case.
        if (mToutUploader != null) {
            mToutUploader.pause();
            mCurrentlyUploadingItem.setProgressStatus(QueueItem.ItemStatus.PENDING);

            updateState(UploadQueueState.IDLE);
        }
    }

    public void delete() {
        mDeleted = true;
        mToutUploader.delete();

    }

    /*- Processing */

    private boolean isConnected() {
        // Defaults to true, so when the permission check throws a SecurityException the caller
        // treats the device as connected.
        boolean isConnected = true;
        try {
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();

            // Refreshes the connection type and IP address on each check, and both are copied onto
            // the current item for analytics.
            updateConnectionType(networkInfo);
            updateIpAddress();

            isConnected = (networkInfo != null && networkInfo.isConnected());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return isConnected;
    }

    private void updateConnectionType(NetworkInfo networkInfo) {
        try {
            if (networkInfo != null) {
                boolean isConnWifi = (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
                boolean isConnMobile = (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
                if (isConnWifi) {
                    mCurrentConnectionType = "Wifi";
                } else if (isConnMobile) {
                    // Mobile connections are recorded as the readable network type and the subtype
                    // name joined by "/".
                    mCurrentConnectionType = NetworkUtils.getHumanReadableNetworkType(networkInfo.getSubtype()) + "/" + networkInfo.getSubtypeName();
                } else {
                    mCurrentConnectionType = "Unknown";
                }

                Logger.d("UPLOAD_INFO", "mCurrentConnectionType: " + mCurrentConnectionType);

                if (mCurrentlyUploadingItem != null) {
                    // update analytics
                    mCurrentlyUploadingItem.setConnectivityType(mCurrentConnectionType);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            mCurrentConnectionType = "Unknown";
        }
    }

    private void updateIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Takes IPv4, non-loopback addresses only. With an item in progress, the first
                    // such address is stored and the scan stops. Without one, the scan continues
                    // and the last match is kept.
                    if (inetAddress != null && !inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
                        mCurrentActiveIpAddress = inetAddress.getHostAddress();
                        if (mCurrentlyUploadingItem != null) {
                            // update analytics
                            mCurrentlyUploadingItem.setUploadClientIpAddress(mCurrentActiveIpAddress);
                            Logger.d(LOG_TAG, "Current IP address from active connection: " + mCurrentActiveIpAddress);
                            return;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Logger.e("Socket exception trying to get IP Address of client", e.toString());
        }
    }

    private class QueueHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the handler's thread, so triggers from the observer and from uploader
            // callbacks are carried out on one looper.
            switch (msg.what) {
                case MSG_ON_QUEUE_CHANGED:
                    if (!isStateUploading()) {
                        startProcessingAndUploadingIfPossible();
                    }
                    break;
                case MSG_ATTEMPT_UPLOAD:
                    startProcessingAndUploadingIfPossible();
                    break;
                case MSG_ATTEMPT_RESTART_UPLOAD:
                    if (!isStateUploading()) {
                        startProcessingAndUploadingIfPossible();
                    }
                    break;
            }
        }
    }

    private void startProcessingAndUploadingIfPossible() {
        fetchQueueItems();

        // An empty queue does not stop the service while a client is still bound; onUnbind stops
        // it later.
        if (getQueueItemsCount() > 0) {
            // Expired credentials are refreshed before an upload starts, so the new upload can use
            // them.
            if (!SessionManager.getInstance().areAwsCredentialsValid()) {
                UploadCredentialManager.Instance.refreshCredentials();
            }

            if (QueueManager.getInstance().isQueueEnabled() && !isStateUploading()) {
                Logger.i(LOG_TAG, "Queue is enabled, we are not uploading, and there are items in the queue, start uploading");
                startProcessingAndUploading();
            } else if (!isConnected()) {
                exponentialBackoff();
            }
        } else {
            if (!mServiceBound) {
                Logger.i(LOG_TAG, "No more items in the queue, shutting down service");
                stopSelf();
            }
        }
    }

    private void startProcessingAndUploading() {
        if (mQueueDataCursor == null || mQueueDataCursor.getCount() <= 0 || isStateUploading()) {
            return;
        }

        // Always uploads the first row, which is the oldest finished item because of the sort in
        // fetchQueueItems.
        mQueueDataCursor.moveToFirst();

        try {
            mCurrentlyUploadingItem = new QueueItem().inflateFromCursor(mQueueDataCursor);
            // A new item starts fresh, not marked as deleted
            mDeleted = false;
            Logger.i(TAG, "startUploading...");

            mToutUploader = new UploadFileToutUploader(this, this, mCurrentlyUploadingItem);

            // Set only when upload() started a task. Otherwise, or if the item cannot be inflated,
            // the state stays IDLE.
            if (mToutUploader.upload()) {
                updateState(UploadQueueState.PROCESSING);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    private class QueueItemContentObserver extends ContentObserver {
        public QueueItemContentObserver() {
            // No Handler is given, so onChange is not posted to a looper; the delayed message
            // moves the work onto QueueHandler.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Sends the one-argument callback to the two-argument one, so the same logic runs
            // whichever one the platform calls.
            this.onChange(selfChange, null);
        }

        @Override
        @TargetApi(16)
        public void onChange(boolean selfChange, Uri uri) {
            // Each change posts its own message 800 ms later. Several messages can be queued, and
            // the handler checks the state again before starting.
            if (!isStateUploading()) {
                mQueueHandler.sendEmptyMessageDelayed(MSG_ON_QUEUE_CHANGED, UPDATE_DATA_DELAY);
            }
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connectivity broadcast, whether the network was gained or lost, triggers a full
            // queue check.
            startProcessingAndUploadingIfPossible();
        }
    }

    private void resetExponentialBackoffDelay() {
        // Called through resetFailures: cancels any pending retry, so the next failure waits 5 s
        // again.
        mQueueHandler.removeMessages(MSG_ATTEMPT_UPLOAD);
        mCurrentDelayWait = -1;
    }

    private void exponentialBackoff() {
        Logger.i(LOG_TAG, "exponentialBackoff()");
        if (mCurrentDelayWait < 0) {
            mCurrentDelayWait = START_DELAY_WAIT;
        } else {
            // Example: 5000, 10000, 20000 and so on up to 2560000 ms; the next doubling, 5120000,
            // is cut back to 3600000 below.
            mCurrentDelayWait *= 2;
        }

        if (mCurrentDelayWait > MAX_DELAY_WAIT) {
            Logger.i(LOG_TAG, "Capping delay wait to 60 minutes");
            mCurrentDelayWait = MAX_DELAY_WAIT;
        }

        // A retry is scheduled only if a connection is reported right now. Otherwise the next
        // connectivity broadcast starts the next attempt. Any earlier pending retry is removed
        // first, so only one is ever queued.
        if (isConnected()) {
            // Integer division, so delays under a minute are logged as 0 minutes.
            Logger.i(LOG_TAG, "Backing off upload attempts for " + (mCurrentDelayWait / 1000 / 60) + " minutes");
            mQueueHandler.removeMessages(MSG_ATTEMPT_UPLOAD);
            mQueueHandler.sendEmptyMessageDelayed(MSG_ATTEMPT_UPLOAD, mCurrentDelayWait);
        }
    }

    /**
     * DATA INTERACTION METHODS WITHIN THE QUEUE SERVICE
     */

    private void syncQueueItem() {
        // Expects mCurrentlyUploadingItem to be non-null, and both binder callers check this
        // before calling.
        if (!mDeleted) {
            mCurrentlyUploadingItem.syncCache(getContentResolver());
        } else {
            Logger.d(TAG, "Have to delete the Queue Item again");
            mCurrentlyUploadingItem.dropCache(getContentResolver());
        }
    }

    @Override
    public void resetFailures() {
        resetExponentialBackoffDelay();
    }

    @Override
    public void onUploadSuccess(QueueItem queueItem) {
        Logger.v(TAG, "Upload success on the QueueItem");
        // The item leaves the queue before the restart message is sent, so the check 800 ms later
        // moves on to the next oldest item.
        UploadQueueManager.getInstance().removeItemFromQueue(queueItem);
        mQueueHandler.sendEmptyMessageDelayed(MSG_ATTEMPT_RESTART_UPLOAD, UPDATE_DATA_DELAY);
        mCurrentlyUploadingItem = null;
        updateState(UploadQueueState.IDLE);

        // Increment the upload count when a video is uploaded
        NotificationInboxManager.getInstance().incrementUploadCount();
    }

    @Override
    public void onProgress(int percentage) {
        if (mNotifyBuilder != null) {
            // Example: 42 sets the bar to 42 of 100. Nothing happens until updateState has created
            // the builder by entering PROCESSING.
            mNotifyBuilder.setProgress(100, percentage, false);
            startForeground(SERVICE_NOTIFICATION_ID, mNotifyBuilder.build());
        }
    }

    @Override
    public void onUploadFailure() {
        // The item stays in mCurrentlyUploadingItem. Going IDLE lets later queue changes or the
        // backoff message start an upload again.
        updateState(UploadQueueState.IDLE);
        exponentialBackoff();
    }

    private enum UploadQueueState {
        IDLE,
        PROCESSING,
    }
}
