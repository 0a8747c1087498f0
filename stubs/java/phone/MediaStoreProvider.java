/*
 * Stand-in for the phone's MediaStore provider (authority "media"), videos only: the rows of
 * content://media/external/video/media[/<id>] with _data, duration (ms), datetaken (ms) and
 * mime_type, in an in-memory SQLite table. scan() plays the media scanner: it adds a file with the
 * duration this machine's ffprobe reads from it (0 when it reads none).
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class MediaStoreProvider extends ContentProvider {
	private static final String TABLE = "video";
	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
				+ " duration INTEGER, datetaken INTEGER, mime_type TEXT)");
		return true;
	}

	/** Adds a video file as the media scanner would; returns its content URI. */
	public static Uri scan(ContentResolver resolver, File file) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
		values.put(MediaStore.Video.Media.DURATION, probeDuration(file));
		values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	}

	private static long probeDuration(File file) {
		try {
			Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
					"-of", "csv=p=0", file.getAbsolutePath()).redirectErrorStream(true).start();
			String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
			process.waitFor();
			return Math.round(Double.parseDouble(line.trim()) * 1000);
		} catch (Exception e) {
			return 0;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// The sort order may carry a LIMIT, as callers of the phone's provider write it.
		return mDb.query(TABLE, projection, where(uri, selection), args(uri, args), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mDb.insert(TABLE, null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return mDb.update(TABLE, values, where(uri, selection), args(uri, args));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return mDb.delete(TABLE, where(uri, selection), args(uri, args));
	}

	@Override
	public String getType(Uri uri) {
		Cursor row = query(uri, new String[] { MediaStore.Video.Media.MIME_TYPE }, null, null, null);
		try {
			return isItem(uri) && row.moveToFirst() ? row.getString(0) : "vnd.android.cursor.dir/video";
		} finally {
			row.close();
		}
	}

	/** A URI ending in a number names one row. */
	private static boolean isItem(Uri uri) {
		return TextUtils.isDigitsOnly(uri.getLastPathSegment());
	}

	private static String where(Uri uri, String selection) {
		return isItem(uri) ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
	}

	private static String[] args(Uri uri, String[] args) {
		return isItem(uri) ? DatabaseUtils.appendSelectionArgs(args, new String[] { uri.getLastPathSegment() }) : args;
	}
}
