/*
 * Lists the upload queue's items, oldest first, and gives a switch that turns the queue on or off
 * through the QueueManager singleton. Once the fragment is running it starts one loader that
 * queries the QueueItem table. Each finished load unwraps the returned cursor into a HybridCursor
 * and installs a new QueueItemAdapter. The switch is set from the queue's current state before its
 * listener is attached, so only user toggles reach enableQueue or disableQueue.
 */
package com.calrilin.app.fragment;

import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.calrilin.R;
import com.calrilin.app.adapter.QueueItemAdapter;
import com.calrilin.core.fragment.BaseListFragment;
import com.calrilin.core.loader.SimpleCursorLoader;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.cursor.HybridCursor;
import com.calrilin.queue.QueueManager;

public class UploadQueueFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Loader id; onCreateLoader and onLoadFinished both check it, so it must match in both places.
	 */
	private static final int ID_QUEUE_ITEMS = 1;
	@Override
	public int getLayoutId() {
		return R.layout.fragment_queue_list;
	}

	@Override
	public ViewGroup init(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Switch swQueueToggle = (Switch) container.findViewById(R.id.sw_queue_toggle);
		boolean queueEnabled = QueueManager.getInstance().isQueueEnabled();
		// Setting the state before the listener is attached keeps this initial sync from calling
		// enableQueue or disableQueue.
		swQueueToggle.setChecked(queueEnabled);
		swQueueToggle.setOnCheckedChangeListener(this);
		return super.init(inflater, container, savedInstanceState);
	}
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	ListView lv = getListView();
    	RelativeLayout realtiveLayout = (RelativeLayout)view.findViewById(R.id.queue_empty_layout);
		// This layout is shown in place of the list whenever the adapter has no rows.
		lv.setEmptyView(realtiveLayout);
    }

	@Override
	public void onFragmentRunning() {
        this.setFragmentAsCollection(false);
		LoaderManager manager = getLoaderManager();
        if (manager != null) {
            // initLoader reuses an existing loader with this id instead of querying again.
            // Repeated running calls therefore do not restart the query.
            manager.initLoader(ID_QUEUE_ITEMS, null, this);
        }
	}

	@Override
	public void onFragmentPausing() {
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        SimpleCursorLoader cursorLoader = null;
        switch (id){
        case ID_QUEUE_ITEMS:
        	cursorLoader = new SimpleCursorLoader(getActivity(), ToutContentProvider.getTableUri("QueueItem"),
       			   null, null, null, "time_created ASC");
        	break;
        }
        // Any other id yields null.
        return cursorLoader;
    }

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (loader != null && data != null){
			switch (loader.getId()){
			case ID_QUEUE_ITEMS:
				// This assumes the loader hands back a CursorWrapper around a HybridCursor. Any
				// other cursor type throws ClassCastException here.
				CursorWrapper cw = (CursorWrapper) data;
		        HybridCursor hc = (HybridCursor) cw.getWrappedCursor();
		        // Every load builds a fresh adapter rather than swapping the cursor into the old
		        // one.
		        setAdapter(new QueueItemAdapter(getActivity(), hc));
		        break;
			}
		}
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked){
			QueueManager.getInstance().enableQueue();
		}else{
			QueueManager.getInstance().disableQueue();
		}
		
	}

}
