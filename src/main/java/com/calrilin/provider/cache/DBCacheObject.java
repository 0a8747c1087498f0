/*
 * Maps a cache object to one row of a content provider table keyed by a uid, and stores version,
 * cache time and dirty flag beside the subclass's own columns. Each hook expects a ContentResolver
 * as its first argument and returns false without touching data otherwise. syncCache inserts the
 * row or bumps its version, resurrectCache loads it back through inflateFromCursor, and dropCache
 * deletes it.
 */
package com.calrilin.provider.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.calrilin.core.util.Logger;
import com.calrilin.provider.ToutContentProvider;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public abstract class DBCacheObject extends CacheObject {

	private static final String TAG = DBCacheObject.class.getSimpleName();
	
	public static final String KEY_UID = "uid";
	public static final String KEY_VERSION = "version";
	public static final String KEY_TIME_CACHED = "time_cached";
	public static final String KEY_IS_DIRTY = "is_dirty";
	public static final String KEY_TIME_CREATED = "time_created";
	
	/**
	 * These are column definitions that subclass table schemas can share; uid is the primary key
	 * and time_created defaults to the insert time.
	 */
	protected static final String BASE_TABLE_ITEMS = KEY_UID + " VARCHAR PRIMARY KEY,"
	+ "_id" + " INTEGER UNIQUE,"
	+ KEY_IS_DIRTY + " INTEGER,"
	+ KEY_VERSION + " INTEGER,"
	+ KEY_TIME_CACHED + " TIMESTAMP,"
	+ KEY_TIME_CREATED + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP";

	private Uri mUri = null;
	private String mUid = null;
	private boolean mIsDirty = false;
	private int mVersion = 0;
	private long mTimeCached = 0;
	
	protected DBCacheObject(String cacheKey, Uri uri, String uid) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		super(cacheKey); 
		mUri = uri;
		mUid = uid;
	}

	/**
	 * Without a uid, a random UUID string is used, so the object points at a fresh row until
	 * setUid or inflateFromCursor replaces it.
	 */
	protected DBCacheObject(String cacheKey, Uri uri) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		this(cacheKey, uri, UUID.randomUUID().toString());
	}
	
	public final String getUid() {
		return mUid;
	}
	
	public final void setUid(String uid) {
		mUid = uid;
	}
	
	public final boolean isDirty() {
		return mIsDirty;
	}
	
	public final void setIsDirty(boolean isDirty) {
		mIsDirty = isDirty;
	}
	
	public final int getVersion() {
		return mVersion;
	}
	
	@Override
	public boolean syncCache(Object... args) {
		boolean ret = false;

		if (args.length > 0 && args[0] instanceof ContentResolver) {

			ContentResolver cr = (ContentResolver) args[0];
			// Rows with this uid are read, sorted by cache time, to learn whether the row exists
			// and what version it holds.
			Cursor c = cr.query(mUri, null, KEY_UID + " = ?", new String[]{ mUid }, KEY_TIME_CACHED);

			ContentValues values = getContentValues();
			values.put(KEY_TIME_CACHED, System.currentTimeMillis());
			values.put(KEY_IS_DIRTY, mIsDirty);

			// The version resets to 0 for a new row; for an existing one it becomes the stored
			// version plus one, so a stored 3 becomes 4.
			mVersion = 0;

			values.put(KEY_VERSION, mVersion);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				mVersion = c.getInt(c.getColumnIndex(KEY_VERSION));
				mVersion++;
				values.put(KEY_VERSION, mVersion);

				// The update counts as success only if at least one row matched the uid.
				int count = cr.update(mUri, values, KEY_UID + " = ?", new String[] { mUid });

				ret = count > 0;

			} else {
				// The insert result is not checked, so this branch reports success.
				cr.insert(mUri, values);

				ret = true;

			}

			if (c != null) {
				c.close();
			}
		}

		return ret;
	}

	@Override
	public boolean resurrectCache(Object... args) {
		boolean ret = false;

		if (args.length > 0 && args[0] instanceof ContentResolver) {
			ContentResolver cr = (ContentResolver) args[0]; 
			Cursor c = cr.query(mUri, null, KEY_UID + " = ?", new String[]{ String.valueOf(mUid) }, KEY_TIME_CACHED);

			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				// Only the first matching row is loaded into this object's fields.
				inflateFromCursor(c);

				ret = true;

			}

			if (c != null) {
				c.close();
			}
		}
		return ret;
	}

	@Override
	public boolean dropCache(Object... args) {
		boolean ret = false;

		if (args.length > 0 && args[0] instanceof ContentResolver) {
			ContentResolver cr = (ContentResolver) args[0]; 
			Cursor c = cr.query(mUri, null, null, null, null);
			if (c != null) {
				c.close();
			}

			// Only rows with this uid are deleted; success means one or more rows were removed.
			int count = cr.delete(mUri, KEY_UID + " = ?", new String[] { String.valueOf(mUid) });

			ret = count > 0;
		}

		return ret;
	}

	protected abstract void putContentValues(ContentValues values);

	/**
	 * Base columns are written first, and then the subclass adds its own through putContentValues,
	 * where it can overwrite any of them.
	 */
	public final ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();

		contentValues.put(KEY_UID, mUid);
		contentValues.put(KEY_VERSION , mVersion);
		contentValues.put(KEY_TIME_CACHED , mTimeCached);
		contentValues.put(KEY_IS_DIRTY , mIsDirty ? 1 : 0);

		putContentValues(contentValues);

		return contentValues;
	}

	public DBCacheObject inflateFromCursor(Cursor c) throws IllegalArgumentException, IllegalStateException {

		// The uid column must exist, or getColumnIndexOrThrow throws IllegalArgumentException;
		// dirty becomes true only for a stored 1.
		mUid = c.getString(c.getColumnIndexOrThrow(KEY_UID));
		mVersion = c.getInt(c.getColumnIndex(KEY_VERSION));
		mTimeCached = c.getLong(c.getColumnIndex(KEY_TIME_CACHED));
		mIsDirty = c.getInt(c.getColumnIndex(KEY_IS_DIRTY)) == 1;

		return this;
	}
	
	/**
	 * Updates QueueItem rows whose _unique_tout_key equals the given key, and notifies that
	 * table's observers only when at least one row changed.
	 */
	public void writeData (final ContentResolver cr, ContentValues contentValues, final String uniqueToutKey) {
		final String WHERE_CLAUSE = "_unique_tout_key=?";
		final String[] ARGS = { uniqueToutKey };
		final Uri URI_QUEUE_ITEMS = ToutContentProvider.getTableUri("QueueItem");


		int count = cr.update (URI_QUEUE_ITEMS, contentValues, WHERE_CLAUSE, ARGS);
		Logger.v(TAG, "Number of rows updated in DBCacheObject is " + count);

		if (count > 0) {
			cr.notifyChange(ToutContentProvider.getTableUri("QueueItem"), null);
		}
	}
}
