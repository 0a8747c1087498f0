/*
 * An SQLite cursor that also takes request callbacks and keeps paging state: the current page, the
 * items per page and a total count. getTotalCount works out the total lazily from the rows held,
 * and addNewRowInMem appends an empty row to the cursor window. The content resolver is held only
 * weakly, and a DataBinder can be attached.
 */
package com.calrilin.provider.cursor;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteQuery;

import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;
import com.calrilin.toutapiclient.core.response.ToutBaseResponse;

import java.lang.ref.WeakReference;

public class HybridCursor extends SQLiteCursor implements IToutBaseRequestCallback{

	////////////////////////////////////////////////////////////////////////
	//
	// INTERFACE
	//
	////////////////////////////////////////////////////////////////////////

	public interface DataBinder {

		public void onNetworkDataReceived(ContentResolver cr, ToutBaseResponse response);

		public void onNetworkDataNotFound();
	}

	////////////////////////////////////////////////////////////////////////
	//
	// LIFE CYCLE
	//
	////////////////////////////////////////////////////////////////////////

	public HybridCursor(SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
		super(driver, editTable, query);

		mEditTable = editTable;

	}


	////////////////////////////////////////////////////////////////////////
	//
	// MEMBER
	//
	////////////////////////////////////////////////////////////////////////

	private static final int DEFAULT_TOTAL_COUNT = 1000;

	private static final int DEFAULT_ITEMS_PER_PAGE = 20;

	private WeakReference<ContentResolver> mContentResolver = null;

	private DataBinder mDataBinder = null;

	private String mEditTable = null;

	private int mPage = 0;

	private int mPerPage = DEFAULT_ITEMS_PER_PAGE;

	private int mTotalCount = 0;

	private boolean mIsRequesting = false;


	////////////////////////////////////////////////////////////////////////
	//
	// SET / GET
	//
	////////////////////////////////////////////////////////////////////////

	public void setContentResolver (ContentResolver contentResolver) {
		// A weak reference keeps this cursor from holding the resolver in memory.
		this.mContentResolver = new WeakReference<ContentResolver>(contentResolver);
	}

	/**
	 * The window reference is held across allocRow so the window stays open during the call; when
	 * allocation succeeds, the cursor moves to the last row, which is the new one.
	 */
	private void addNewRowInMem() {
		if (mWindow != null) {
			mWindow.acquireReference();
			try {
				if (mWindow.allocRow()) {
					moveToLast();
				}
			} finally {
				mWindow.releaseReference();
			}
		}
	}

	public int getCurrentPage() {
		return mPage;
	}

	public int getPerPage() {
		return mPerPage;
	}

	/**
	 * With no cached total, the cursor's row count is used, or two pages' worth when the cursor is
	 * empty, so 20 per page gives 40. The result is cached in mTotalCount for later calls.
	 */
	public int getTotalCount() {
		int count = mTotalCount;

		if (count == 0) {
			count = getCount();

			if (count == 0) {
				count = getPerPage() * 2; // Assume two pages
			}
		}

		mTotalCount = count;

		return count == 0 ? DEFAULT_TOTAL_COUNT : mTotalCount;
	}

	@Override
	public void onRequestSuccess(ToutBaseRequest tout) {

	}

	@Override
	public void onRequestFailed(ToutBaseRequest tout) {

	}

	////////////////////////////////////////////////////////////////////////
	//
	// API
	//
	////////////////////////////////////////////////////////////////////////

	public void setDataBinder(DataBinder dataBinder) {
		this.mDataBinder = dataBinder;
	}

}
