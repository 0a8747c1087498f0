/*
 * Base fragment that wires a ListView, an optional header and an empty-state view from its layout,
 * and marks the fragment as a collection so the refresh menu appears. Header and adapter may be
 * set before the view exists: init applies them, and setAdapter also applies a later adapter
 * directly. The refresh action does nothing here because refreshCollection returns false.
 */
package com.calrilin.core.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.calrilin.R;

public abstract class BaseListFragment extends BaseFragment {

    private BaseAdapter mAdapter = null;
    private View mHeaderView = null;

    private ListView mListView = null;
    private View mEmptyView = null;

    private AdapterView.OnItemClickListener mOnItemClickListener = null;
    private AdapterView.OnItemSelectedListener mOnItemSelectedListener = null;

    @Override
    public ViewGroup init(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        // Setup ListView
        mListView = (ListView)container.findViewById(R.id.lv_item_list);
        // The empty view is looked up by id and may be absent; showEmpty and hideEmpty then do
        // nothing.
        mEmptyView = container.findViewById(R.id.tv_no_users);

        // The header is only added here, so setListHeader must be called before the view is
        // created; it is added as not selectable.
        if (mHeaderView != null) {
            mListView.addHeaderView(mHeaderView, null, false);
        }

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mListView.setOnItemSelectedListener(mOnItemSelectedListener);

        this.setFragmentAsCollection(true);

        return container;
    }

    public void showEmpty() {
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    public void hideEmpty() {
        if (mEmptyView != null) {
            // INVISIBLE keeps the empty view's space in the layout.
            mEmptyView.setVisibility(View.INVISIBLE);
        }
    }

    public ListView getListView() {
        return mListView;
    }

    @Override
    protected boolean refreshCollection() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_base_list;
    }

    /**
     * Counts the adapter's items only, not the header row.
     */
    public int getCount() throws IllegalStateException {
        if (mAdapter == null) {
            throw new IllegalStateException("Adapter has not been created and set!");
        }

        return mAdapter.getCount();
    }

    public void setListHeader(View v) {
        mHeaderView = v;
    }

    /**
     * Sets the listener to handle scrolling events.
     *
     * @param listener
     */
    public void setScrollListener(AbsListView.OnScrollListener listener) {
        // Before init the list view does not exist yet, so the listener is dropped rather than
        // stored.
        if (mListView != null) {
            mListView.setOnScrollListener(listener);
        }
    }

    /**
     * Sets the adapter for the list view to use
     * @param adapter
     */
    public void setAdapter(BaseAdapter adapter) throws IllegalArgumentException {
        if (adapter == null) {
            throw new IllegalArgumentException("Adapter must not be null!");
        }

        mAdapter = adapter;
        if (mListView != null) {
            mListView.setAdapter(mAdapter);
        }
    }

    public BaseAdapter getAdapter() {
        return mAdapter;
    }

}
