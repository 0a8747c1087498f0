package com.calrilin.app.fragment;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.calrilin.R;
import com.calrilin.ToutApplication;
import com.calrilin.app.widget.UserNotificationView;
import com.calrilin.core.fragment.BaseListFragment;
import com.calrilin.core.loader.SimpleCursorLoader;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.model.UserNotification;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * The notification inbox: the UserNotification table, newest first, one UserNotificationView a
 * row. Refresh syncs the inbox from the server; the loader reloads when the table changes.
 */
public class UserNotificationsFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final int ID_NOTIFICATIONS = 1;

	private CursorAdapter mAdapter = null;

	@Override
	public void onFragmentRunning() {
		getLoaderManager().initLoader(ID_NOTIFICATIONS, null, this);
	}

	/**
	 * Rows shown here were marked read in the table; the sync reports them to the server.
	 */
	@Override
	public void onFragmentPausing() {
		ToutApplication.getSyncManager().syncNotifications();
	}

	@Override
	protected boolean refreshCollection() {
		ToutApplication.getSyncManager().syncNotifications();
		return false;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new SimpleCursorLoader(getActivity(), ToutContentProvider.getTableUri(UserNotification.TABLE_NAME),
				null, null, null, UserNotification.KEY_CREATED_AT + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (mAdapter == null) {
			mAdapter = new NotificationAdapter(getActivity());
			setAdapter(mAdapter);
		}
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (mAdapter != null) {
			mAdapter.swapCursor(null);
		}
	}

	private static class NotificationAdapter extends CursorAdapter {

		NotificationAdapter(Context context) {
			// The loader owns the cursors and re-queries on change, so the adapter does not.
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.list_item_user_notification, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			try {
				((UserNotificationView) view).bindModel(new UserNotification().inflateFromCursor(cursor));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
	}
}
