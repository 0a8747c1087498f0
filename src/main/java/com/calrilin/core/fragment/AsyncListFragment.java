/*
 * List fragment that pages data in both directions. When scrolling comes to rest near the end of
 * the list, it asks the subclass for the page below; overscrolling at the top asks for the page
 * above. Scroll and overscroll listeners are attached only while the fragment is running and are
 * removed when it pauses. The list adapter must be a HybridCursorAdapter.
 */
package com.calrilin.core.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

import com.calrilin.core.adapter.HybridCursorAdapter;
import com.calrilin.core.widget.OverscrollListView;

public abstract class AsyncListFragment extends BaseListFragment implements OnScrollListener, OverscrollListView.OnOverScrolledListener {

    private final static int AUTO_LOAD_THRESHOLD = 10;

    /**
     * Updated on every onScroll and read when scrolling goes idle.
     */
    private int mFirstVisibleItem = 0;

    @Override
    public ViewGroup init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = super.init(inflater, container, savedInstanceState);

        if (!(this.getListView() instanceof OverscrollListView)) {
            // BaseFragment.onCreateView catches this, leaving the fragment uninitialized so the
            // running and pausing hooks never fire.
            throw new IllegalArgumentException("This class must use the OverscrollListView");
        }

        return v;
    }

    @Override
    public HybridCursorAdapter getAdapter() {
        return (HybridCursorAdapter) super.getAdapter();
    }

    @Override
    public void onFragmentRunning() {
        this.setScrollListener(this);
        ((OverscrollListView)this.getListView()).setOnOverScrolledListener(this);
    }

    @Override
    public void onFragmentPausing() {
        ((OverscrollListView)this.getListView()).setOnOverScrolledListener(null);
        this.setScrollListener(null);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE: {
                int adapterTotal = 0;

                HybridCursorAdapter adapter = getAdapter();
                if (adapter != null) {
                    adapterTotal = adapter.getCount();
                }

                // With 50 items, positions 40 and up load more; with an empty or missing adapter
                // the bound is -10, so any position loads.
                final int position = mFirstVisibleItem;

                // Load the next page once scrolling stops near the end of the list
                if (position >= (adapterTotal - AUTO_LOAD_THRESHOLD)) {
                    this.loadPageBelow();
                }
                break;
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mFirstVisibleItem = firstVisibleItem;
    }

    @Override
    public void onOverScrolledUp() {
        loadPageAbove();
    }

    @Override
    public void onOverScrolledDown() {}

    protected abstract void loadPageAbove();

    protected abstract void loadPageBelow();

}
