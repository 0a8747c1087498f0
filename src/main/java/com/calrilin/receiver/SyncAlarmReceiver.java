/*
 * On every broadcast it receives, asks the application-wide sync manager to sync everything,
 * ignoring the intent's contents.
 */
package com.calrilin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrilin.ToutApplication;

public class SyncAlarmReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        ToutApplication.getSyncManager().syncAll();
    }
}
