package com.calrilin.app.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;

import com.calrilin.R;
import com.calrilin.ToutApplication;
import com.calrilin.app.activity.MainActivity;

/**
 * Keeps one status bar notification that counts the videos uploaded since the user last saw it
 * ("3 videos uploaded"); tapping it opens the app.
 */
public class NotificationInboxManager {

	private static final int NOTIFICATION_ID = 2;

	private static NotificationInboxManager sInstance = null;

	private int mUploadCount = 0;

	private NotificationInboxManager() {
	}

	public static synchronized NotificationInboxManager getInstance() {
		if (sInstance == null) {
			sInstance = new NotificationInboxManager();
		}
		return sInstance;
	}

	public synchronized void incrementUploadCount() {
		Context context = ToutApplication.getContext();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Once the user has opened or dismissed the notification, counting starts again.
		if (!isShowing(manager)) {
			mUploadCount = 0;
		}
		mUploadCount++;

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(context.getString(R.string.queue_service_notification_title))
				.setContentText(context.getResources().getQuantityString(R.plurals.uploads_finished_notification,
						mUploadCount, mUploadCount))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	private boolean isShowing(NotificationManager manager) {
		// Before Android M the shown notifications cannot be listed, so the count runs on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		for (StatusBarNotification notification : manager.getActiveNotifications()) {
			if (notification.getId() == NOTIFICATION_ID) {
				return true;
			}
		}
		return false;
	}
}
