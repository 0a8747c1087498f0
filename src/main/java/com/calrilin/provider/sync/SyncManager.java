/*
 * Schedules and requests syncs of provider data for the signed-in account. The four public sync
 * methods each pass an action code to the private sync, which posts a one-off expedited sync
 * request carrying that code for ToutSyncAdapter to dispatch on. startPeriodicSync and
 * stopPeriodicSync set and cancel a repeating wake-up alarm that broadcasts to SyncAlarmReceiver.
 * Both build the same PendingIntent, so the cancel matches the scheduled alarm.
 */
package com.calrilin.provider.sync;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.calrilin.ToutApplication;
import com.calrilin.auth.SessionManager;
import com.calrilin.receiver.SyncAlarmReceiver;
import com.calrilin.toutapiclient.util.Logger;

/**
 * Manager to orchestrate what is to be synced.
 */
public class SyncManager {

    private static final String TAG = SyncManager.class
            .getSimpleName();

    private static SyncManager sInstance = null;
    /**
     * Period of the repeating alarm in milliseconds, 3,600,000 by default. startPeriodicSync
     * overwrites it from preferences, so later reads see the last value loaded.
     */
    public static long SYNC_INTERVAL = 1000 * 60 * 60;// 1 hour

    private SyncManager() {
    }

    /**
     * Lazily creates the single shared instance on the first call and returns that same instance
     * afterwards.
     */
    public static SyncManager createInstance() {
        if (sInstance == null) {
            sInstance = new SyncManager();
        }
        return sInstance;
    }

    public void syncAll() {
        sync(ToutSyncAdapter.ACTION_ALL);
    }

    public void syncMe() {
        sync(ToutSyncAdapter.ACTION_ME);
    }

    public void syncMeTouts() {
        sync(ToutSyncAdapter.ACTION_ME_TOUTS);
    }

    public void syncNotifications() {
        sync(ToutSyncAdapter.ACTION_NOTIFICATIONS);
    }

    public void stopPeriodicSync() {
        Intent intent = new Intent(ToutApplication.getContext(),
                SyncAlarmReceiver.class);
        // Same target class, request code 0 and flags 0 as in startPeriodicSync, so getBroadcast
        // yields a PendingIntent matching the scheduled one and cancel removes that alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                ToutApplication.getContext(), 0, intent, 0);
        AlarmManager manager = (AlarmManager) ToutApplication.getContext()
                .getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);
    }

    public void startPeriodicSync() {
        Account account = SessionManager.getInstance().getUserAccount();
        if (account != null) {
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(ToutApplication.getContext());
            // The preference is stored as a string, and the current interval is kept when it is
            // absent. A stored value that isn't a decimal long makes parseLong throw
            // NumberFormatException.
            SYNC_INTERVAL = Long.parseLong(sharedPreferences.getString(
                    "sync_interval", String.valueOf(SYNC_INTERVAL)));

            // Schedule the repeating sync alarm
            AlarmManager alarmManager = (AlarmManager) ToutApplication
                    .getContext().getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(ToutApplication.getContext(),
                    SyncAlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    ToutApplication.getContext(), 0, intent, 0);
            // The first trigger is the current time, so a broadcast goes out at once and then
            // every SYNC_INTERVAL ms; RTC_WAKEUP wakes the device for each one.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(), SYNC_INTERVAL, pendingIntent);
        }
    }

    /**
     * Requests a one-off sync of "com.calrilin.provider" for the signed-in account, and does nothing
     * without one. MANUAL and EXPEDITED ask the framework to run it now. KEY_SYNC_TARGET picks the
     * branch in ToutSyncAdapter.
     */
    private void sync(int action) {
        Logger.i(TAG, "sync: " + action);

        Account account = SessionManager.getInstance().getUserAccount();
        if (account != null) {
            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            settingsBundle.putBoolean(
                    ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

            settingsBundle.putInt(ToutSyncAdapter.KEY_SYNC_TARGET, action);
            ContentResolver.requestSync(account,
                    "com.calrilin.provider", settingsBundle);
        }
    }

}
