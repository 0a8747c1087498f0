/*
 * Exposes SQLite tables through content URIs. Each URI is matched to a table name, and query,
 * insert, bulkInsert, update and delete run on the database opened by the helper created in
 * onCreate; the write methods then notify observers. Queries build their cursors through a shared
 * cursor factory and register the request URI so those cursors hear of later changes. Database
 * errors inside the try blocks are caught and printed, so callers see null, zero or partial counts
 * instead of exceptions. An unknown URI throws IllegalArgumentException, because the table lookup
 * runs before those blocks.
 */
package com.calrilin.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.calrilin.provider.cursor.HybridCursorFactory;

import org.jetbrains.annotations.NotNull;

public class ToutContentProvider extends ContentProvider {

	public static final String AUTHORITY = "com.calrilin.provider";
    public static final String SCHEME = "content";

    private static final int ID_USER = 0;
    private static final int ID_USER_SINGLE = 1;
    private static final int ID_TOUT = 2;
    private static final int ID_TOUT_SINGLE = 3;
    private static final int ID_IMAGE_CACHE = 4;
    private static final int ID_IMAGE_CACHE_SINGLE = 5;
    private static final int ID_QUEUE_ITEM = 6;
    private static final int ID_QUEUE_ITEM_SINGLE = 7;
    private static final int ID_USER_NOTIFICATION = 8;
    private static final int ID_USER_NOTIFICATION_SINGLE = 9;
    private static final int ID_VISUAL_SEGMENT = 10;
    private static final int ID_VISUAL_SEGMENT_SINGLE = 11;
    private static final int ID_TEXTOVERLAY = 12;

    /**
     * Shared by every query and passed to queryWithFactory, so cursors come from
     * HybridCursorFactory.
     */
    private static final HybridCursorFactory mCursorFactory = new HybridCursorFactory();
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Static and set in onCreate. Every data method dereferences it, so onCreate must run before
     * any of them.
     */
    private static SQLiteOpenHelper mDatabaseHelper = null;

    static {
        // Each table gets a list URI (the table name) and an item URI (the table name plus one
        // path segment); TextOverlay has only the list form. Both forms resolve to the same table
        // in getTableName.
        sUriMatcher.addURI(AUTHORITY, "User", ID_USER);
        sUriMatcher.addURI(AUTHORITY, "User/*", ID_USER_SINGLE);
        sUriMatcher.addURI(AUTHORITY, "Tout", ID_TOUT);
        sUriMatcher.addURI(AUTHORITY, "Tout/*", ID_TOUT_SINGLE);
        sUriMatcher.addURI(AUTHORITY, "UserNotification", ID_USER_NOTIFICATION);
        sUriMatcher.addURI(AUTHORITY, "UserNotification/*", ID_USER_NOTIFICATION_SINGLE);
        sUriMatcher.addURI(AUTHORITY, "QueueItem", ID_QUEUE_ITEM);
        sUriMatcher.addURI(AUTHORITY, "QueueItem/*", ID_QUEUE_ITEM_SINGLE);
        sUriMatcher.addURI(AUTHORITY, "VisualSegment", ID_VISUAL_SEGMENT);
        sUriMatcher.addURI(AUTHORITY, "VisualSegment/*", ID_VISUAL_SEGMENT_SINGLE);
        sUriMatcher.addURI(AUTHORITY, "TextOverlay", ID_TEXTOVERLAY);
    }

    /**
     * Builds a list URI. For example, tableName "Tout" gives the content scheme, this authority
     * and the path Tout, which matches ID_TOUT.
     */
    public static Uri getTableUri(final String tableName) {
    	return new Uri.Builder().scheme(SCHEME).authority(AUTHORITY).path(tableName).build();
    }

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new ToutDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder, final CancellationSignal cancellationSignal) {
        // The cancellation signal is not used, and the query runs to completion.
        return query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor query(Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        final SQLiteDatabase database = mDatabaseHelper.getReadableDatabase();
        if (database == null) {
            return null;
        }

        // Called outside the try, so an unknown URI throws IllegalArgumentException to the caller
        // instead of returning null.
        final String tableName = getTableName(uri);
        Cursor cursor = null;

        try {
            // Rows are chosen only by selection and selectionArgs; the item segment of the URI
            // adds no filter. If the query throws, null is returned.
            cursor = database.queryWithFactory(mCursorFactory, false, tableName, projection, selection, selectionArgs, null, null, sortOrder, null);
            // Registers the cursor on the request URI, so notifyChange calls from the write
            // methods tell it that the data changed.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    @Override
    public String getType(final Uri uri) {
        // Maps the matched code to a list (dir) or single-row (item) MIME type, and unmatched URIs
        // throw.
        switch (sUriMatcher.match(uri)) {
            case ID_USER:
                return "vnd.android.cursor.dir/vnd.tout.user";
            case ID_USER_SINGLE:
                return "vnd.android.cursor.item/vnd.tout.user";
            case ID_TOUT:
                return "vnd.android.cursor.dir/vnd.tout.tout";
            case ID_TOUT_SINGLE:
                return "vnd.android.cursor.item/vnd.tout.tout";
            case ID_IMAGE_CACHE:
                return "vnd.android.cursor.dir/vnd.tout.image_cache";
            case ID_IMAGE_CACHE_SINGLE:
                return "vnd.android.cursor.item/vnd.tout.image_cache";
            case ID_USER_NOTIFICATION:
                return "vnd.android.cursor.dir/vnd.tout.user_notification";
            case ID_USER_NOTIFICATION_SINGLE:
                return "vnd.android.cursor.item/vnd.tout.user_notification";
            case ID_QUEUE_ITEM:
                return "vnd.android.cursor.dir/vnd.tout.queue_item";
            case ID_QUEUE_ITEM_SINGLE:
                return "vnd.android.cursor.item/vnd.tout.queue_item";
            case ID_VISUAL_SEGMENT:
                return "vnd.android.cursor.dir/vnd.tout.visual_segment";
            case ID_VISUAL_SEGMENT_SINGLE:
                return "vnd.android.cursor.item/vnd.tout.visual_segment";
            case ID_TEXTOVERLAY:
                return "vnd.android.cursor.dir/vnd.tout.textoverlay";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int bulkInsert(final Uri uri, @NotNull final ContentValues[] values) {
        final SQLiteDatabase sqlDB = mDatabaseHelper.getWritableDatabase();
        if (sqlDB == null) {
            return 0;
        }
        final String tableName = getTableName(uri);
        int count = 0;
        long rowId = 0;
        try {
            // Rows are inserted one at a time without a transaction. SQLiteDatabase.insert returns
            // -1 on failure, and such a row is not counted, so 5 values with one failing give a
            // count of 4. An exception ends the loop, but rows already written stay and are
            // counted.
            for (final ContentValues value : values) {
                rowId = sqlDB.insert(tableName, null, value);
                if (rowId >= 0) {
                    count++;
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // A change is announced when at least one row was written.
        if (count > 0) {
            final Context context = getContext();
            if (context != null) {
                final ContentResolver resolver = context.getContentResolver();
                resolver.notifyChange(uri, null);
            }
        }
        return count;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // Returns null when no database is available or the insert did not produce a positive row
        // id.
        final SQLiteDatabase sqlDB = mDatabaseHelper.getWritableDatabase();
        if (sqlDB == null) {
            return null;
        }
        long id = 0;
        Uri _uri = null;
        final String tableName = getTableName(uri);
        try {
            id = sqlDB.insert(tableName, null, values);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        if (id > 0) {
            // The returned item URI ends with the row's uid when one was given, otherwise with its
            // row id; for example, row id 7 gives the table URI plus /7.
            final String cacheUid = values.getAsString("uid");
            if (!TextUtils.isEmpty(cacheUid)) {
                _uri = Uri.withAppendedPath(uri, cacheUid);
            } else {
                _uri = Uri.withAppendedPath(uri, String.valueOf(id));
            }
            final Context context = getContext();
            if (context != null) {
                // Observers are notified on the new item URI, not on the URI passed in.
                context.getContentResolver().notifyChange(_uri, null);
            }
        }
        return _uri;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final SQLiteDatabase sqlDB = mDatabaseHelper.getWritableDatabase();
        if (sqlDB == null) {
            return 0;
        }

        int rowsDeleted = 0;
        final String tableName = getTableName(uri);
        try {
            // On failure rowsDeleted stays 0.
            rowsDeleted = sqlDB.delete(tableName, selection, selectionArgs);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // Notifies even when nothing was deleted or the delete failed.
        final Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        final SQLiteDatabase sqlDB = mDatabaseHelper.getWritableDatabase();
        if (sqlDB == null) {
            return 0;
        }

        int rowsUpdated = 0;
        final String tableName = getTableName(uri);

        try {
            rowsUpdated = sqlDB.update(tableName, values, selection, selectionArgs);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        // Notifies even when nothing was updated or the update failed.
        final Context context = getContext();
        if (context != null) {
            context.getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }

    private String getTableName(final Uri uri) {
        // Each list code and its item code share one table name.
        switch (sUriMatcher.match(uri)) {
            case ID_USER:
            case ID_USER_SINGLE:
                return "User";
            case ID_TOUT:
            case ID_TOUT_SINGLE:
                return "Tout";
            case ID_USER_NOTIFICATION:
            case ID_USER_NOTIFICATION_SINGLE:
                return "UserNotification";
            case ID_QUEUE_ITEM:
            case ID_QUEUE_ITEM_SINGLE:
                return "QueueItem";
            case ID_VISUAL_SEGMENT:
            case ID_VISUAL_SEGMENT_SINGLE:
                return "VisualSegment";
            case ID_TEXTOVERLAY:
                return "TextOverlay";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
}
