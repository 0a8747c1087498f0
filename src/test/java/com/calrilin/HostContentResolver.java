package com.calrilin;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * ContentResolver's query as Android's host runs it and Robolectric's does not (robolectric.properties
 * registers this shadow): the provider's cursor comes back wrapped, as Android's resolver wraps it,
 * so the app's casts of a loaded cursor to CursorWrapper hold.
 */
@Implements(ContentResolver.class)
public class HostContentResolver extends ShadowContentResolver {
	@Implementation
	@Override
	protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return wrap(super.query(uri, projection, selection, selectionArgs, sortOrder));
	}

	@Implementation
	@Override
	protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder, CancellationSignal cancellationSignal) {
		return wrap(super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal));
	}

	private static Cursor wrap(Cursor cursor) {
		return cursor == null ? null : new CursorWrapper(cursor);
	}
}
