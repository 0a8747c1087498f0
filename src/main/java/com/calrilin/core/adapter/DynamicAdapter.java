/*
 * Backs a list view with an in-memory list, inflating one row layout per item and passing the item
 * and its row to a pluggable binder. None of the methods that change the list calls
 * notifyDataSetChanged, so callers must do it. If no binder is set or the binder returns false,
 * getView returns a placeholder row instead.
 */
package com.calrilin.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calrilin.R;

import java.util.ArrayList;
import java.util.List;

public class DynamicAdapter<DataType> extends BaseAdapter {
    private LayoutInflater mInflater = null;
    private List<DataType> mItems = new ArrayList<DataType>();
    private ViewBinder<DataType> mViewBinder = null;
    private int mLayoutId = 0;
    /**
     * Layout used for placeholder rows; its value is also set as the placeholder view's id so
     * getView can recognise a recycled placeholder.
     */
    private int mNoBinderId = R.layout.list_item_no_binder;

    public interface ViewBinder<T> {
        /**
         * Return true if the view was filled in for the item; false makes getView swap in the
         * placeholder row.
         */
        public boolean onBind(T dataObj, View v);
    }

    public DynamicAdapter(Context context, int layoutId) {
        mInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
    }

    protected LayoutInflater getInflater() {
        return mInflater;
    }

    public void add(DataType item) {
        if (item != null) {
            mItems.add(item);
        }
    }

    public void insert(int index, DataType item) {
        // The index must be within 0..size-1, so an insert at the end of the list, or into an
        // empty list, is silently dropped; use add to append.
        if (item != null && index > -1 && index < mItems.size()) {
            mItems.add(index, item);
        }
    }

    public void clear() {
        mItems.clear();
    }

    public DataType remove(int position) {
        DataType item = null;

        if (position < mItems.size()) {
            item = mItems.remove(position);
        }

        return item;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public DataType getItem(int position) {
        DataType item = null;

        if (position < mItems.size()) {
            item = mItems.get(position);
        }

        return item;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the item's hashCode, so equal items share an id; a position past the end
        // gives 0.
        DataType user = this.getItem(position);

        long id = 0;
        if (user != null) {
            id = user.hashCode();
        }

        return id;
    }

    public boolean contains(DataType item) {
        return mItems.contains(item);
    }

    public boolean remove(DataType item) {
        return mItems.remove(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null || convertView.getId() == mNoBinderId) {
            convertView = mInflater.inflate(mLayoutId, null);
        }

        DataType item = this.getItem(position);

        boolean bound = false;
        if (mViewBinder != null) {
            bound = mViewBinder.onBind(item, convertView);
        }

        if (!bound) {
            convertView = mInflater.inflate(mNoBinderId, null);
            convertView.setId(mNoBinderId);
        }

        return convertView;
    }

    public void setViewBinder(ViewBinder<DataType> viewBinder) {
        mViewBinder = viewBinder;
    }
}
