/*
 * Checks the queue table through the content provider and the database upgrade from version 5. The
 * first test queues an item through QueueManager, queries it back by uid and inflates a new
 * QueueItem from the cursor to compare its fields. The second test builds an in-memory database
 * with just two tables, upgrades it from 5 to the helper's current version, and compares the
 * VisualSegment column names with those of a database the helper creates. The columns helper
 * returns the names in table order, so column order must match too.
 */
package com.calrilin.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calrilin.provider.model.QueueItem;
import com.calrilin.queue.QueueManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QueueItemStoreTest {

	/** A tout queued as the submit screen queues it reads back from the provider as it was built. */
	@Test
	public void queuedItemReadsBackThroughProvider() throws Exception {
		QueueItem item = new QueueItem();
		item.setVideoDuration(4500);
		item.setToutDescription("first tout");
		item.setPrivateFlag(QueueItem.PRIVACY_PRIVATE);
		item.setProgressStatus(QueueItem.ItemStatus.PENDING);
		// The item's own ContentValues and uid are what the submit screen would pass;
		// addItemToQueue must report success.
		assertTrue(QueueManager.getInstance().addItemToQueue(item.getContentValues(), item.getUid()));

		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
				ToutContentProvider.getTableUri(QueueItem.TABLE_NAME), null, "uid = ?",
				new String[] { item.getUid() }, null);
		assertTrue(cursor.moveToFirst());
		// The fields are read back from the provider's row, not from the original object.
		QueueItem stored = new QueueItem().inflateFromCursor(cursor);
		cursor.close();
		assertEquals(item.getUid(), stored.getUid());
		assertEquals(4500, stored.getVideoDuration());
		assertEquals("first tout", stored.getToutDescription());
		assertEquals(QueueItem.PRIVACY_PRIVATE, stored.getPrivateFlag());
		assertEquals(QueueItem.ItemStatus.PENDING, stored.getProgressStatus());
	}

	/** An install whose database is at version 5 upgrades to the clip table a new install has. */
	@Test
	public void version5DatabaseUpgradesToTheCurrentClipTable() {
		ToutDatabaseHelper helper = new ToutDatabaseHelper(RuntimeEnvironment.getApplication());
		// A null path gives an in-memory database, which is enough for onUpgrade.
		SQLiteDatabase old = SQLiteDatabase.create(null);
		old.execSQL("CREATE TABLE Tout (uid VARCHAR PRIMARY KEY)");
		old.execSQL("CREATE TABLE QueueItem (uid VARCHAR PRIMARY KEY)");
		// The target version is read from a database the helper opened itself, so the upgrade goes
		// all the way to the current version.
		helper.onUpgrade(old, 5, helper.getReadableDatabase().getVersion());
		assertEquals(columns(helper.getReadableDatabase(), "VisualSegment"), columns(old, "VisualSegment"));
	}

	private static String columns(SQLiteDatabase db, String table) {
		StringBuilder columns = new StringBuilder();
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		while (cursor.moveToNext()) {
			columns.append(cursor.getString(cursor.getColumnIndex("name"))).append(' ');
		}
		cursor.close();
		return columns.toString();
	}
}
