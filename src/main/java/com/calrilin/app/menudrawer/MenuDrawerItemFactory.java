/*
 * A static factory for the four drawer items, each with a title, an icon and the fragment it
 * opens. createCountedItem queries the table for row ids, with an optional filter, and hands that
 * cursor to the item. It then registers the item as a content observer on the table URI. From then
 * on the item holds the cursor and the registration; nothing here closes or unregisters either.
 */
package com.calrilin.app.menudrawer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.calrilin.R;
import com.calrilin.app.fragment.LeaderboardFragment;
import com.calrilin.app.fragment.UploadQueueFragment;
import com.calrilin.app.fragment.UserNotificationsFragment;
import com.calrilin.app.fragment.UserProfileFragment;
import com.calrilin.core.menudrawer.MenuDrawerItem;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.provider.model.UserNotification;

/**
 * Builds the menu drawer's items. The queue and notification items get a count cursor and observe
 * their table, so their badges follow the table's rows.
 */
public final class MenuDrawerItemFactory {

	/**
	 * Only ids are fetched, because the count needs rows, not their columns.
	 */
	private static final String[] COUNT_PROJECTION = new String[] { "_id" };

	private MenuDrawerItemFactory() {
	}

	public static MenuDrawerItem createProfileItem(Context context) {
		final MenuDrawerItem item = new MenuDrawerItem(context.getString(R.string.menu_drawer_profile));
		item.setIconResourceId(R.drawable.ic_menu_profile);
		item.setFragment(new UserProfileFragment());
		return item;
	}

	/**
	 * The badge counts every row of the upload queue.
	 */
	public static MenuDrawerItem createUploadQueueItem(Context context) {
		final MenuDrawerItem item = createCountedItem(context, context.getString(R.string.menu_drawer_upload_queue),
				ToutContentProvider.getTableUri(QueueItem.TABLE_NAME), null, null);
		item.setIconResourceId(R.drawable.ic_menu_upload_queue);
		item.setFragment(new UploadQueueFragment());
		return item;
	}

	/**
	 * The badge counts the unread notifications.
	 */
	public static MenuDrawerItem createNotificationsItem(Context context) {
		// Counts rows whose read flag equals 0. A table of five notifications with two read gives
		// a cursor of three rows.
		final MenuDrawerItem item = createCountedItem(context, context.getString(R.string.menu_drawer_notifications),
				ToutContentProvider.getTableUri(UserNotification.TABLE_NAME), UserNotification.KEY_READ + "=?",
				new String[] { "0" });
		item.setIconResourceId(R.drawable.ic_menu_notifications);
		item.setFragment(new UserNotificationsFragment());
		return item;
	}

	public static MenuDrawerItem createLeaderboardItem(Context context) {
		final MenuDrawerItem item = new MenuDrawerItem(context.getString(R.string.menu_drawer_leaderboard));
		item.setIconResourceId(R.drawable.ic_menu_leaderboard);
		item.setFragment(new LeaderboardFragment());
		return item;
	}

	private static MenuDrawerItem createCountedItem(Context context, String title, Uri uri, String selection,
			String[] selectionArgs) {
		// The query runs on the calling thread, and its result is passed on unchecked.
		final Cursor countCursor = context.getContentResolver().query(uri, COUNT_PROJECTION, selection,
				selectionArgs, null);
		final MenuDrawerItem item = new MenuDrawerItem(title, countCursor);
		// notifyForDescendants is true, so changes reported on URIs below the table URI also reach
		// the item.
		context.getContentResolver().registerContentObserver(uri, true, item);
		return item;
	}
}
