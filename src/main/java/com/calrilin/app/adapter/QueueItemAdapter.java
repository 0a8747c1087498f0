/*
 * Lists QueueItem rows from a HybridCursor, inflating widget_queue_item_row for each and filling
 * it with a QueueItem built from the cursor row. init registers the supplied TableObserver on the
 * QueueItem table URI. Both network-data callbacks do nothing, so the rows come only from what the
 * provider already holds.
 */
package com.calrilin.app.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrilin.R;
import com.calrilin.app.widget.QueueItemView;
import com.calrilin.core.adapter.HybridCursorAdapter;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.cursor.HybridCursor;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.toutapiclient.core.response.ToutBaseResponse;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class QueueItemAdapter extends HybridCursorAdapter {

    public QueueItemAdapter(Context context, HybridCursor c) {
        super(context, c);
    }

    @Override
    protected void init(final ContentResolver contentResolver, final TableObserver tableObserver) {
        final Uri uri = ToutContentProvider.getTableUri("QueueItem");
        // notifyForDescendants is true, so changes to any URI below the table URI also reach the
        // observer.
        contentResolver.registerContentObserver(uri, true, tableObserver);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.widget_queue_item_row, parent, false);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final QueueItemView row = (QueueItemView) view;
        if (row != null) {
            // If inflateFromCursor throws, the stack trace is printed and the recycled row keeps
            // whatever it showed before.
            try {
                row.setQueueItem(new QueueItem().inflateFromCursor(cursor));
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (final NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNetworkDataReceived(final ContentResolver contentResolver, final ToutBaseResponse toutBaseResponse) {
        //  no-op
    }

    @Override
    public void onNetworkDataNotFound() {
    }

}
