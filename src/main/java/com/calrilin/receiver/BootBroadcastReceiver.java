package com.calrilin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrilin.queue.uploadqueue.UploadQueueService;

/**
 * It sets a receiver for Boot completed so that we can start the upload queue service
 * that controls all the uploads
 */
public class BootBroadcastReceiver extends BroadcastReceiver {
    /**
     * Every broadcast delivered here starts the upload queue service; the intent's action is never
     * checked.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, UploadQueueService.class);
        context.startService(serviceIntent);
    }

}
