package com.calrilin;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

/**
 * ContentResolver as Android's host runs it and Robolectric's does not (robolectric.properties
 * registers this shadow): the provider's cursor comes back wrapped, as Android's resolver wraps it,
 * so the app's casts of a loaded cursor to CursorWrapper hold; and a change reaches the observers of
 * the URIs below the changed one too, as Android's ContentService delivers it.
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

	/** Robolectric tells the observers of the URI and of its ancestors; this adds its descendants'. */
	@Implementation
	@Override
	protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
		super.notifyChange(uri, observer, flags);
		for (Object entry : ReflectionHelpers.<Iterable<?>>getStaticField(ShadowContentResolver.class, "contentObservers")) {
			final ContentObserver other = ReflectionHelpers.getField(entry, "observer");
			if (other != observer && ReflectionHelpers.getField(entry, "uri").toString().startsWith(uri + "/")) {
				other.dispatchChange(false, uri);
			}
		}
	}

	private static Cursor wrap(Cursor cursor) {
		return cursor == null ? null : new CursorWrapper(cursor);
	}
}
