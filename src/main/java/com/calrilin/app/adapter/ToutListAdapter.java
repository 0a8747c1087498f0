/*
 * Lists Tout rows from a HybridCursor in list_item_tout views, each filled with a Tout built from
 * the cursor row. init watches the Tout table URI through the supplied TableObserver. When network
 * data arrives, the response is handed with the ContentResolver to a MeToutsDataSync. Rows whose
 * view is not a ToutView are logged and left unbound.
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
import com.calrilin.app.widget.ToutView;
import com.calrilin.core.adapter.HybridCursorAdapter;
import com.calrilin.core.util.Logger;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.cursor.HybridCursor;
import com.calrilin.provider.model.Tout;
import com.calrilin.provider.sync.DataSync;
import com.calrilin.provider.sync.MeToutsDataSync;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.core.response.ToutBaseResponse;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class ToutListAdapter extends HybridCursorAdapter {

    /**
     * Assigned in the instance initializer so the field can be final; that initializer runs only
     * after the superclass constructor returns.
     */
    final DataSync mDataSync;

    {
        mDataSync = new MeToutsDataSync();
    }

    public ToutListAdapter(final Context context, final HybridCursor c) {
        super(context, c);
    }

    @Override
    protected void init(final ContentResolver contentResolver, final TableObserver tableObserver) {

        final Uri uri = ToutContentProvider.getTableUri("Tout");

        // true also delivers changes for URIs below the table URI.
        contentResolver.registerContentObserver(uri, true, tableObserver);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {

        final View view = LayoutInflater.from(context).inflate(R.layout.list_item_tout, parent, false);

        return view;
    }

    @Override
    public void onNetworkDataNotFound() {
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // The inflated layout's root has to be a ToutView for any row to show data.
        if (!(view instanceof ToutView)) {
            Logger.e("ToutListAdapter", "This Adapter only supports ToutViews!");
        } else {
            Tout model;
            try {
                // Encoding or hashing errors from inflateFromCursor are printed and the row is
                // left unchanged.
                model = new Tout().inflateFromCursor(cursor);
                final ToutView modelView = (ToutView) view;
                modelView.showModel(model);
            } catch (final UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (final NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onNetworkDataReceived(final ContentResolver contentResolver, final ToutBaseResponse r) {

        // The cast assumes every response arriving here is a JSONResponse; any other type throws
        // ClassCastException.
        mDataSync.sync((JSONResponse) r, contentResolver);
    }

}
