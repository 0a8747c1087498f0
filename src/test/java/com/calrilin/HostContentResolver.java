package com.calrilin;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;

import com.calrilin.provider.sync.ToutSyncAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * ContentResolver as Android's host runs it and Robolectric's does not (robolectric.properties
 * registers it): a provider's cursor comes back wrapped, as Android's resolver wraps it, and a
 * requested sync runs the app's sync adapter, as Android's sync manager does.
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

	@Implementation
	protected static void requestSync(Account account, String authority, Bundle extras) {
		ShadowContentResolver.requestSync(account, authority, extras);
		new ToutSyncAdapter(RuntimeEnvironment.getApplication(), true)
				.onPerformSync(account, extras, authority, null, new SyncResult());
	}

	private static Cursor wrap(Cursor cursor) {
		return cursor == null ? null : new CursorWrapper(cursor);
	}
}
