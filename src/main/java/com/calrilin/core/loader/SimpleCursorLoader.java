package com.calrilin.core.loader;

import android.content.Context;
import android.content.CursorLoader;
import android.net.Uri;

/**
 * Cursor loader over a content URI, built the same way as the platform CursorLoader.
 */
public class SimpleCursorLoader extends CursorLoader {

	public SimpleCursorLoader(Context context, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
	}
}
