/*
 * Keeps its own record of every header view added, so that clearHeaderViews can remove them all.
 * This happens automatically when the adapter is set to null, before the ListView receives the
 * null adapter.
 */
package com.calrilin.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class ReusableHeaderListView extends ListView {

    /**
     * Mirrors the added headers in order. A view added twice appears twice, and each
     * removeHeaderView call drops one entry.
     */
    ArrayList<View> mHeaderViews;

    public ReusableHeaderListView(final Context context) {
        this(context, null);
    }

    public ReusableHeaderListView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReusableHeaderListView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHeaderViews = new ArrayList<>();
    }

    @Override
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        mHeaderViews.add(v);
        super.addHeaderView(v, data, isSelectable);
    }

    public void clearHeaderViews() {
        // Iterate over a copy, since removeHeaderView modifies mHeaderViews
        for (View v : new ArrayList<>(mHeaderViews)) {
            removeHeaderView(v);
        }
    }

    @Override
    public boolean removeHeaderView(View v) {
        mHeaderViews.remove(v);
        return super.removeHeaderView(v);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if(adapter == null) {
            // The headers are gone before super.setAdapter(null) runs.
            clearHeaderViews();
        }
        super.setAdapter(adapter);
    }
}
