/*
 * Cursor adapter for HybridCursor results that registers itself as the cursor's data binder and
 * refreshes itself when observed content changes. Subclasses register the supplied TableObserver
 * for their URIs in init. Each change notification cancels any pending refresh and schedules a new
 * one. When the refresh fires, the adapter requeries its current cursor and notifies the list only
 * if the requery succeeds.
 */
package com.calrilin.core.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.CursorAdapter;

import com.calrilin.provider.cursor.HybridCursor;

public abstract class HybridCursorAdapter extends CursorAdapter implements HybridCursor.DataBinder {

    // The time to wait for the handler to refresh the data after a table change
    private static final long DATA_CHANGED_DELAY = 200;

    private static final int MSG_DATA_CHANGED = 0x1000;

    /**
     * Shared by all instances, so observer callbacks arrive on the main thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    private HybridCursor mCursor = null;
    /**
     * Created with Handler's no-argument constructor, so it posts to the looper of the thread that
     * builds the adapter.
     */
    private ObserverHandler mObserverHandler = new ObserverHandler();
    private Context mContext = null;
    private TableObserver mTableObserver = new TableObserver(mHandler);
    private ContentResolver mContentResolver = null;

    public HybridCursorAdapter(Context context, HybridCursor c) {
        super(context, c, false);

        mContext = context;

        mContentResolver = context.getContentResolver();
        mCursor = c;

        if (mCursor != null) {
            mCursor.setDataBinder(this);
        }

        // init runs inside the constructor, before any subclass field initializers have run.
        init(mContentResolver, mTableObserver);
    }

    public HybridCursorAdapter(Context context, HybridCursor c, int flags) {
        super(context, c, flags);

        mContext = context;

        mContentResolver = context.getContentResolver();
        mCursor = c;

        if (mCursor != null) {
            mCursor.setDataBinder(this);
        }

        init(mContentResolver, mTableObserver);
    }

    @Override
    public HybridCursor getCursor() {
        return (HybridCursor)super.getCursor();
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Attach the binder before handing the cursor to CursorAdapter, so the new cursor already
        // has it.
        if (cursor instanceof HybridCursor) {
            ((HybridCursor)cursor).setDataBinder(this);
        }

        super.changeCursor(cursor);
    }

    public Context getContext() {
        return mContext;
    }

    protected abstract void init(ContentResolver cResolver, TableObserver tObserver);

    private class ObserverHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HybridCursorAdapter.MSG_DATA_CHANGED: {
                    Cursor cursor = getCursor();

                    // A failed requery leaves the list unnotified.
                    if (cursor != null && cursor.requery()) {
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Observes content changes and schedules a requery of the cursor after a short delay,
     * collapsing bursts of changes into a single refresh.
     */
    public class TableObserver extends ContentObserver {

        public TableObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }
        
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            mObserverHandler.removeMessages(HybridCursorAdapter.MSG_DATA_CHANGED);
            // Debounce: changes at 0, 100 and 150 ms leave one message, delivered at 350 ms, so a
            // burst causes a single requery.
            mObserverHandler.sendEmptyMessageDelayed(HybridCursorAdapter.MSG_DATA_CHANGED,
                                                     HybridCursorAdapter.DATA_CHANGED_DELAY);
        }
    }

}
