/*
 * Shows the rows loaded by a CursorLoader as a horizontal strip of thumbnails, and lets the user
 * select, trim, delete or reorder them. Selection is kept in step with MediaPlayerState in both
 * directions, and SENDER_ID stops the fragment from reacting to its own updates. The inner adapter
 * also acts as the list's touch listener. A long press draws the item into mOverlay and hides the
 * item, and the overlay then follows the finger. Crossing a neighbour's midpoint swaps the two
 * entries, and the new sequence_order values reach the provider one second after the last swap. A
 * delete removes the item from the list at once, and the provider delete follows 500 ms later.
 */
package com.calrilin.composition.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.calrilin.R;
import com.calrilin.composition.MediaPlayerPlaybackObserver;
import com.calrilin.composition.MediaPlayerState;
import com.calrilin.composition.activity.CompositionActivity;
import com.calrilin.core.util.Logger;
import com.calrilin.core.widget.AsyncImageView;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.VisualSegmentManager;
import com.calrilin.provider.model.VisualSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own loader callback and playback observer; both are registered in onAttach and
 * released in onDetach.
 */
public class VisualSegmentsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, MediaPlayerPlaybackObserver {

    public static final String TAG = VisualSegmentsFragment.class.getSimpleName();

    /**
     * informDataChange reads these columns by name through getColumnIndex, so their order here
     * does not matter.
     */
    private static final String[] PROJECTION = {
            "_id",
            "thumbnail_data_path",
            "sequence_order",
            "data_path",
            "total_duration_ms",
            "trim_start_ms",
            "trim_duration_ms",
            "tout_uid",
    };

    /**
     * Tag passed with every selection change this fragment makes, so
     * updateCurrentlyPlayingVideoIndex can tell its own changes from those of other senders.
     */
    public static final int SENDER_ID = 1;
    private static final int LOADER_VISUAL_SEGMENTS = 0;
    /**
     * Results of shouldSwap; the same codes tell swapItems which side the dragged item moved to.
     */
    private static final int DO_NOT_SWAP = -1;
    private static final int SWAP_LEFT_ITEM = 1;
    private static final int SWAP_RIGHT_ITEM = 2;
    /**
     * Added to the dragged view's scale, so an item at scale 1 gets an overlay at 1.11.
     */
    private static final float SCALE_FACTOR = 0.11f;
    /**
     * Width share of each edge band that triggers auto-scroll during a drag; the speed multiplies
     * how far the finger is into the band.
     */
    private static final float AUTO_SCROLL_WINDOW = 0.4f;
    private static final float AUTO_SCROLL_SPEED = 0.1f;

    private RecyclerView mRecyclerView;
    private ImageView mOverlay;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerAdapter mRecyclerVideoAdapter;
    private final Handler handler = new Handler();
    /**
     * Holds at most one holder, the one currently highlighted, so the next selection can clear its
     * colour and buttons.
     */
    private final ArrayList<VideoThumbnailRecyclerViewHolder> mLastSelectedViewHolder = new ArrayList<VideoThumbnailRecyclerViewHolder>();
    /**
     * Adapter index of the selected item; it may be set before the matching view exists, and
     * onBindViewHolder applies the highlight once that position is bound.
     */
    private int selectedPosition = 0;
    
    public static VisualSegmentsFragment newInstance() {
        return new VisualSegmentsFragment();
    }

    /* MediaPlayerPlaybackObserver interface implementation. */
    @Override
    public void updateCurrentlyPlayingVideoIndex(int sender) {
        // If the sender is not this list (SENDER_ID), then setItem, otherwise it means the sender is this Recyclerview itself and
        // hence we should not setItem
        if (sender != SENDER_ID) {
            // Passes false so the selection is not sent back to MediaPlayerState, which would
            // start the exchange again.
            setSelection(MediaPlayerState.getInstance().getCurrentlyPlayingVideo(), false);
        }
    }
    /* End of MediaPlayerPlaybackObserver interface implementation. */

    /**
     * API to select a particular video segment from the videosegment Recyclerview.
     * Usually done when what is playing changes in videoPlayerFragment.
     *
     * @param position position of the item we want to set to.
     */
    public void setSelection(final int position, boolean informVideoPlayer) {

        // Stored before the checks, so a position that cannot be shown yet is still picked up by a
        // later bind.
        selectedPosition = position;
        // mRecyclerView is null until onCreateView has run, and a position past the end only
        // updates the stored value.
        if (mRecyclerView != null && position < mRecyclerVideoAdapter.getItemCount()) {

            // change the selectedViewholder.
            mRecyclerView.smoothScrollToPosition(selectedPosition);
            setSelectedState(position, informVideoPlayer);
        }
        Logger.i(TAG, String.format(Locale.US, "setSelection %d ", position));
    }

    public int getNumberOfSegments(){
        // Returns 0 until onCreateView has created the adapter.
        return mRecyclerVideoAdapter==null?0:mRecyclerVideoAdapter.getItemCount();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Logger.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_visual_segments, container, false);

        // Must be assigned before the adapter is built, because the adapter's
        // gestureDetectorCompat field reads mRecyclerView.getContext() during construction.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_composition_video);
        // Instantiate the RecyclerAdapter
        mRecyclerVideoAdapter = new RecyclerAdapter();
        mRecyclerView.setAdapter(mRecyclerVideoAdapter);

        // LayoutManager
        mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // ItemAnimator
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter sees every touch on the list, which drives taps, long presses, dragging and
        // auto-scroll.
        mRecyclerView.addOnItemTouchListener(mRecyclerVideoAdapter);

        // Holds the bitmap copy of the item while it is being dragged.
        mOverlay = (ImageView) view.findViewById(R.id.overlay);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Rows are delivered to onLoadFinished; the loader is destroyed again in onDetach.
        getLoaderManager().initLoader(LOADER_VISUAL_SEGMENTS, null, this);
        // Playback changes from other senders now reach updateCurrentlyPlayingVideoIndex until
        // onDetach unregisters this fragment.
        MediaPlayerState.getInstance().registerObserver(this);
    }

    @Override
    public void onDetach() {
        getLoaderManager().destroyLoader(LOADER_VISUAL_SEGMENTS);
        MediaPlayerState.getInstance().unregisterObserver(this);
        super.onDetach();
    }
    /* Loader implementations. */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> result;
        if (id == LOADER_VISUAL_SEGMENTS) {
            // Only rows with delete_state 0 and tout_uid equal to the literal 'unknown' are
            // loaded, sorted by sequence_order so list order follows that column; any other id
            // gets a null loader.
            result = new CursorLoader(getActivity(), ToutContentProvider.getTableUri("VisualSegment"), PROJECTION,
                    "delete_state=0 AND tout_uid= 'unknown'", null, "sequence_order ASC");
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_VISUAL_SEGMENTS) {
            // Each delivery rebuilds the adapter's list from the whole cursor.
            mRecyclerVideoAdapter.informDataChange(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOADER_VISUAL_SEGMENTS) {
            // A reset clears the list, so the strip shows nothing until new data arrives.
            mRecyclerVideoAdapter.informDataChange(null);
        }
    }
    /* End of Loader implementations. */

    private void notifySelectionChanged(int position) {
        // MediaPlayerState receives SENDER_ID with the position, and this fragment's observer
        // callback ignores that sender.
        MediaPlayerState.getInstance().setCurrentlyPlayingVideo(position, SENDER_ID);
    }

    private void requestItemDelete(final int id, final int position) {
        // The item leaves the list at once; the provider delete is posted to run 500 ms later on
        // this fragment's handler.
        mRecyclerVideoAdapter.remove(position);
        handler.postDelayed(new DeleteRunnable(getActivity(), id), 500);
    }

    private void setSelectedState(int position, boolean informVideoPlayer) {
        // Maps the adapter position to a child index: position 7 with first visible item 5 gives
        // child 2.
        LinearLayoutManager lm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int firstVisible = lm.findFirstVisibleItemPosition();

        View view = mRecyclerView.getLayoutManager().getChildAt(position - firstVisible);
        // When no child view is found, nothing is highlighted now; onBindViewHolder applies the
        // stored selectedPosition when that item is bound.
        if (view != null) {
            VideoThumbnailRecyclerViewHolder viewHolder = (VideoThumbnailRecyclerViewHolder) mRecyclerView.getChildViewHolder(view);
            setSelectedState(viewHolder, position, informVideoPlayer);
        }
    }

    /**
     * Optionally tells the player, clears the previous highlight, highlights this holder, shows
     * its buttons and scrolls to it.
     */
    private void setSelectedState(VideoThumbnailRecyclerViewHolder viewHolder, int position, boolean informVideoPlayer) {

        if (informVideoPlayer)
            notifySelectionChanged(position);

        selectedPosition = position;

        // The old holder may be reused for another position by now, so its colour and both buttons
        // are reset explicitly.
        for (VideoThumbnailRecyclerViewHolder vh : mLastSelectedViewHolder) {
            vh.thumbWrapper.setBackgroundColor(Color.TRANSPARENT);
            vh.deleteBtn.setVisibility(View.INVISIBLE);
            vh.trimBtn.setVisibility(View.INVISIBLE);
        }

        viewHolder.thumbWrapper.setBackgroundColor(getResources().getColor(R.color.tout_blue));
        // Both buttons are shown only if they are hidden; the delete button's state stands for
        // both.
        if (viewHolder.deleteBtn.getVisibility() == View.INVISIBLE) {
            viewHolder.deleteBtn.setVisibility(View.VISIBLE);
            viewHolder.trimBtn.setVisibility(View.VISIBLE);
        }

        // remove all the viewholders
        if (mLastSelectedViewHolder.size() > 0)
            mLastSelectedViewHolder.clear();
        // After this the list holds only the newly selected holder.
        mLastSelectedViewHolder.add(viewHolder);
        mLayoutManager.smoothScrollToPosition(mRecyclerView, null, position);
    }

    /**
     * In-memory copy of one row; positionInSequence is the only mutable field, and moveItems
     * updates it before the order is written back.
     */
    private class ToutThumbnailViewData {

        final int video_id;
        final String thumbnail_path;
        final String videoPath;
        final long duration;
        final long trimStart;
        final long trimEnd;

        int positionInSequence = 0;

        public ToutThumbnailViewData(int id, String thumbnailImagePath, String path, int order, long duration,final long trim_start, final long trim_end) {
            video_id = id;
            thumbnail_path = thumbnailImagePath;
            positionInSequence = order;
            videoPath = path;
            this.duration = duration;
            trimStart = trim_start;
            // A trim end of 0 with a positive duration is read as "no trim end" and becomes the
            // full duration: trim start 0, trim duration 0 and duration 8000 give 8000, while
            // start 1000 and trim duration 2000 give 3000.
            trimEnd = trim_end == 0 && duration > 0 ? duration : trim_end;
        }
    }

    /**
     * Wires the delete and trim buttons of one thumbnail to onClick.
     */
    public class VideoThumbnailRecyclerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final AsyncImageView videoThumbView;
        private final View thumbWrapper;
        private final ImageButton deleteBtn;
        private final ImageButton trimBtn;

        public VideoThumbnailRecyclerViewHolder(final View v) {
            super(v);
            videoThumbView = (AsyncImageView) v.findViewById(R.id.vtaiv_thumb);
            thumbWrapper = v.findViewById(R.id.grp_thumb_wrapper);
            deleteBtn = (ImageButton) v.findViewById(R.id.btn_delete);
            deleteBtn.setOnClickListener(this);
            trimBtn = (ImageButton) v.findViewById(R.id.btn_trim);
            trimBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {

            // The holder's current position indexes dataList, so the row is looked up again at
            // click time.
            final ToutThumbnailViewData data = mRecyclerVideoAdapter.dataList.get(getPosition());

            // Delete asks for confirmation first; trim casts the host to CompositionActivity and
            // passes it the path, duration, id and trim range.
            if (v.getId() == R.id.btn_delete)
                showDeleteDialog(getActivity(), data.video_id, VideoThumbnailRecyclerViewHolder.this.getPosition());
            else if (v.getId() == R.id.btn_trim)
                ((CompositionActivity) getActivity()).startTrimmerFromComposition(data.videoPath, data.duration, data.video_id, data.trimStart, data.trimEnd);
        }
    }

    //////////////////////// RECYCLER ADAPTER ////////////////////////////////////////////////
    private class RecyclerAdapter extends RecyclerView.Adapter<VideoThumbnailRecyclerViewHolder> implements RecyclerView.OnItemTouchListener {
        /**
         * Drag state: isDragging is set by setUpDraggingOverlay and cleared on up or cancel, and
         * draggingView is the hidden original item.
         */
        private boolean isDragging = false;
        private View draggingView = null;

        /**
         * Pixel values far outside the list, so shouldSwap never fires toward a side that has no
         * neighbour.
         */
        private final int NO_MORE_ELEMENTS_ON_LEFT = -5000;
        private final int NO_MORE_ELEMENTS_ON_RIGHT = 5000;
        private View left;
        private View right;
        /**
         * Horizontal midpoints of the neighbours; the overlay's edges are compared with these.
         */
        private int leftMid = NO_MORE_ELEMENTS_ON_LEFT;
        private int rightMid = NO_MORE_ELEMENTS_ON_RIGHT;

        /**
         * Last cursor received.
         */
        private Cursor mDataSet;

        /**
         * Holds only rows that have a thumbnail path, and its index is the adapter position.
         */
        private final List<ToutThumbnailViewData> dataList = new ArrayList<>();

        // This is used to offset the initial space between the dragging item and the drag X pixel value.
        private int startX;

        @Override
        public VideoThumbnailRecyclerViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.widget_visual_segment_gallery_item, parent, false);

            return new VideoThumbnailRecyclerViewHolder(v);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onBindViewHolder(final VideoThumbnailRecyclerViewHolder holder, final int position) {
            // The thumbnail path is parsed as a Uri and fetched by AsyncImageView.
            holder.videoThumbView.fetch(Uri.parse(dataList.get(position).thumbnail_path));
            // Binding the selected position reapplies the highlight and also informs the player;
            // other positions only hide their buttons, since onViewRecycled has already reset the
            // colour.
            if (position==selectedPosition) {
                setSelectedState(holder, position, true);
            } else {
                holder.deleteBtn.setVisibility(View.INVISIBLE);
                holder.trimBtn.setVisibility(View.INVISIBLE);
            }
        }

        // Called when a view gets recyled, used mostly to set the selection border color.
        @Override
        public void onViewRecycled(VideoThumbnailRecyclerViewHolder holder) {
            // Resets the highlight and buttons so a reused view starts out unselected.
            Logger.v(TAG, "From the onViewRecycled the holder at position " + holder.getPosition());
            holder.thumbWrapper.setBackgroundColor(Color.TRANSPARENT);
            holder.deleteBtn.setVisibility(View.INVISIBLE);
            holder.trimBtn.setVisibility(View.INVISIBLE);
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        private void informDataChange(final Cursor data) {

            // A null cursor empties the list.
            if (data == null) {
                dataList.clear();
                notifyDataSetChanged();
            } else {
                final int oldDataCount = dataList.size();
                mDataSet = data;
                int count = mDataSet.getCount();
                dataList.clear();
                // Moves to the first row, then advances one row per pass, for exactly getCount()
                // rows.
                mDataSet.moveToFirst();

                for (int i = 0; i < count; i++) {
                    int id = mDataSet.getInt(mDataSet.getColumnIndex("_id"));
                    String thumbnailImagePath = mDataSet.getString(mDataSet.getColumnIndex("thumbnail_data_path"));
                    String videoPath = mDataSet.getString(mDataSet.getColumnIndex("data_path"));

                    int order = mDataSet.getInt(mDataSet.getColumnIndex("sequence_order"));

                    long duration = mDataSet.getLong(mDataSet.getColumnIndex("total_duration_ms"));

                    final long trimStart = mDataSet.getLong(mDataSet.getColumnIndex("trim_start_ms"));
                    final long trimDuration = mDataSet.getLong(mDataSet.getColumnIndex("trim_duration_ms"));

                    // Rows without a thumbnail are skipped, so dataList can be shorter than the
                    // cursor.
                    if (thumbnailImagePath != null) {
                        // The trim end is stored as start plus trim duration.
                        final ToutThumbnailViewData toutThumbnailViewData = new ToutThumbnailViewData(id, thumbnailImagePath, videoPath, order, duration, trimStart, trimStart + trimDuration);
                        dataList.add(toutThumbnailViewData);
                    }

                    data.moveToNext();
                }

                final int newCount = dataList.size();

                // Exactly one more item than before is treated as a new segment, and that segment
                // is selected: going from 3 to 4 items selects index 3.
                if (newCount - oldDataCount == 1) {
                    selectedPosition = newCount - 1;
                    notifyItemInserted(newCount - 1);
                }
                // Clamps after items have gone: a selection of 4 with 3 items becomes 2, and an
                // empty list gives -1.
                if (selectedPosition >= newCount)
                    selectedPosition = newCount - 1;

                notifyDataSetChanged();
                // Scrolls only when the list has items, since selectedPosition is 0 or more only
                // then.
                if (dataList.size() > 0)
                    mRecyclerView.smoothScrollToPosition(selectedPosition);
            }
        }

        ///////////////////// ITEM MANIPULATIONS//////////////.
        // swap items : Move item from (int from) index to (int to) index. Head call for drag and drop.
        private void swapItems(final int start, final int end, final int whichSide) {
            moveItems(start, end);

            if (whichSide == SWAP_LEFT_ITEM) {
                mRecyclerView.scrollToPosition(start);
            } else {
                mRecyclerView.scrollToPosition(end);
            }
        }

        // Move items.
        private void moveItems(int pos1, int pos2) {

            // NO_POSITION comes back for a view that has no adapter position; such calls, and
            // indexes past the end, change nothing.
            if (pos1 == RecyclerView.NO_POSITION || pos2 == RecyclerView.NO_POSITION)
                return;

            final int size = dataList.size();
            if (pos1 >= size || pos2 >= size)
                return;

            // The two positions are always adjacent neighbours, so swapping them is the same as
            // moving one item by one place, which notifyItemMoved reports.
            Collections.swap(dataList, pos1, pos2);
            notifyItemMoved(pos1, pos2);

            // Re-write the DB one second after the last move.
            dataList.get(pos1).positionInSequence = pos1;
            dataList.get(pos2).positionInSequence = pos2;
            // Cancels any pending write and schedules a new one, so a drag with several swaps
            // writes once, one second after the last swap.
            handler.removeCallbacks(writeChangesToDatabase);
            handler.postDelayed(writeChangesToDatabase, 1000);
        }

        // Rearrange videos in the DB.
        private final Runnable writeChangesToDatabase = new Runnable() {
            @Override
            public void run() {
                // Builds one update per entry, setting sequence_order for the row matched by _id,
                // and hands the batch to VisualSegmentManager.
                final ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>();
                for (int i = 0; i < mRecyclerVideoAdapter.dataList.size(); i++) {
                    final ToutThumbnailViewData data = mRecyclerVideoAdapter.dataList.get(i);
                    final ContentValues values = new ContentValues();
                    values.put("sequence_order", data.positionInSequence);
                    cpo.add(ContentProviderOperation.newUpdate(VisualSegment.getTableUri()).withValues(values).withSelection("_id=?", new String[]{data.video_id + ""}).build());
                }
                VisualSegmentManager.rearrangeSegments(mRecyclerView.getContext().getContentResolver(), cpo);
            }
        };

        /* Item Touch Listener functions hooked up with Gesture detectors const. */
        /**
         * This gesture listener has triggers for Long Press, Which starts up the dragging operation
         */
        final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(final MotionEvent e) {
                super.onLongPress(e);
                View view = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                if (view != null) {

                    // Adapter position of the pressed view, used both for selection and as the
                    // drag's starting point.
                    final int pos = mRecyclerView.getChildPosition(view);
                    VideoThumbnailRecyclerViewHolder holder = (VideoThumbnailRecyclerViewHolder) mRecyclerView.getChildViewHolder(view);
                    setSelectedState(holder, pos, true);
                    // Hidden after setSelectedState has shown them, so the buttons are not drawn
                    // into the overlay bitmap captured next.
                    holder.deleteBtn.setVisibility(View.INVISIBLE);
                    holder.trimBtn.setVisibility(View.INVISIBLE);
                    setUpDraggingOverlay(e, view);
                }
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View view = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
                if (view != null) {
                    int pos = mRecyclerView.getChildPosition(view);
                    final VideoThumbnailRecyclerViewHolder holder = (VideoThumbnailRecyclerViewHolder) mRecyclerView.getChildViewHolder(view);
                    // set the selection to this view.
                    if (selectedPosition != pos) // must check if it already isn't the selected
                        setSelectedState(holder, pos, true);
                    else {
                        holder.deleteBtn.setVisibility(View.VISIBLE);
                        holder.trimBtn.setVisibility(View.VISIBLE);
                    }
                }
                return super.onSingleTapUp(e);
            }
        };

        // Link the above Simple On Gesture listeners to this GestureDetectorCompat listener
        private final GestureDetectorCompat gestureDetectorCompat = new GestureDetectorCompat(mRecyclerView.getContext(), gestureListener);

        /**
         * Every event first goes to the gesture detector so taps and long presses are seen;
         * returning true on a move during a drag sends later events to onTouchEvent.
         */
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            boolean result = false;
            final int x = (int) e.getX();
            final int y = (int) e.getY();

            // This is to help the gesture Detectors know about the Touch Events on the list
            gestureDetectorCompat.onTouchEvent(e);

            // Events that are not over a child are not inspected further and are never
            // intercepted.
            View view = rv.findChildViewUnder(x, y);

            // if the touched view is proper, proceed
            if (view != null) {

                final int action = MotionEventCompat.getActionMasked(e);

                // only react to move, up and cancel here
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        // If dragging has started, you probably do not need the Item touch event listener, return true, or else keep sending touch events
                        if (isDragging) result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Clearing isDragging before dragEnd keeps the matching check in
                        // onTouchEvent from ending the same drag a second time.
                        if (isDragging) {
                            isDragging = false;
                            dragEnd();
                        }
                        break;
                }
            }

            return result;
        }

        /**
         * Receives events only after onInterceptTouchEvent has returned true, which happens during
         * a drag.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            final int action = MotionEventCompat.getActionMasked(e);

            switch (action) {

                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    drag((int) e.getX());

                    float scrollAmount = 0.0f;
                    int fingerX = (int) e.getX();
                    // With a width of 1000 the bands start at 600 and end at 400: a finger at 900
                    // gives 300 times 0.1, a 30 px scroll to the right, and a finger at 100 gives
                    // -30 px.
                    if (fingerX > mRecyclerView.getWidth() * (1 - AUTO_SCROLL_WINDOW))
                        scrollAmount = fingerX - mRecyclerView.getWidth() * (1 - AUTO_SCROLL_WINDOW);
                    else if (fingerX < mRecyclerView.getWidth() * AUTO_SCROLL_WINDOW)
                        scrollAmount = fingerX - mRecyclerView.getWidth() * AUTO_SCROLL_WINDOW;

                    scrollAmount *= AUTO_SCROLL_SPEED;
                    // In the middle band scrollAmount stays 0, so the list does not move.
                    mRecyclerView.scrollBy((int) scrollAmount, 0);

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (isDragging) {
                        isDragging = false;
                        dragEnd();
                    }
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
        /* End of Item Touch Listener functions. */

        ///////////////////// DRAG MANIPULATIONS//////////////.
        private void setUpDraggingOverlay(MotionEvent e, View view) {
            // startX keeps the finger's offset inside the item: a touch at 230 on an item whose
            // left edge is 200 gives 30, so the overlay starts at 200 and keeps that offset as it
            // follows the finger.
            int x = (int) e.getX();
            draggingView = view;

            if (draggingView != null) {
                isDragging = true;
                paintImageView(draggingView);
                startX = x - draggingView.getLeft();
                mOverlay.setTranslationX(x - startX);
                mOverlay.setScaleX(draggingView.getScaleX() + SCALE_FACTOR);
                mOverlay.setScaleY(draggingView.getScaleY() + SCALE_FACTOR);
                // The original item is hidden so only the overlay is seen, and its neighbours'
                // midpoints are stored for the swap tests.
                draggingView.setVisibility(View.INVISIBLE);
                setupNeighbours(draggingView);
            }
        }

        /**
         * Drops the overlay bitmap and shows the dragged item and its buttons again.
         */
        private void dragEnd() {
            mOverlay.setImageBitmap(null);
            draggingView.setVisibility(View.VISIBLE);
            VideoThumbnailRecyclerViewHolder holder = (VideoThumbnailRecyclerViewHolder) mRecyclerView.getChildViewHolder(draggingView);
            holder.deleteBtn.setVisibility(View.VISIBLE);
            holder.trimBtn.setVisibility(View.VISIBLE);
        }

        /**
         * Moves the overlay with the finger; after a swap the selection follows the dragged item,
         * and the neighbours are measured again around its new slot.
         */
        private void drag(final int x) {
            mOverlay.setTranslationX(x - startX);

            int shouldSwap = shouldSwap();
            if (shouldSwap != DO_NOT_SWAP) {
                if (shouldSwap == SWAP_LEFT_ITEM) {
                    final int swapPosition = mRecyclerView.getChildPosition(left);
                    swapItems(swapPosition, mRecyclerView.getChildPosition(draggingView), SWAP_LEFT_ITEM);
                    selectedPosition = swapPosition;
                    setupNeighbours(draggingView);
                }
                if (shouldSwap == SWAP_RIGHT_ITEM) {
                    final int swapPosition = mRecyclerView.getChildPosition(right);
                    swapItems(mRecyclerView.getChildPosition(draggingView), swapPosition, SWAP_RIGHT_ITEM);
                    selectedPosition = swapPosition;
                    setupNeighbours(draggingView);
                }
            }
        }

        /**
         * The overlay's edges in list coordinates are its layout bounds plus its translation. With
         * left 0, width 120 and translation 180, the right edge is 300, which is past a midpoint
         * at 290 and gives a right swap. The left side is tested first.
         */
        private int shouldSwap() {
            float left = mOverlay.getLeft() + mOverlay.getTranslationX();
            float right = mOverlay.getRight() + mOverlay.getTranslationX();

            if (left < leftMid)
                return SWAP_LEFT_ITEM;
            if (right > rightMid)
                return SWAP_RIGHT_ITEM;

            return DO_NOT_SWAP;
        }

        private void paintImageView(View view) {
            // createBitmap throws for a zero width or height, so the view must already be laid
            // out.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            view.draw(canvas);
            mOverlay.setImageBitmap(bitmap);
        }

        private void setupNeighbours(final View view) {
            // Adapter position minus the first visible position gives the child index of the
            // dragged view.
            final int position = mRecyclerView.getChildPosition(view);
            // get the layout manager to get the first visible item position, this would help in us figuring the Child View uniquely
            LinearLayoutManager lm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int firstVisible = lm.findFirstVisibleItemPosition();

            // get the left neighbour
            left = mRecyclerView.getChildAt(position - firstVisible - 1);
            // ViewGroup.getChildAt returns null for an index outside the children, which leaves
            // the matching sentinel in place.
            if (left != null)
                leftMid = (left.getLeft() + left.getRight()) / 2;
            else
                leftMid = NO_MORE_ELEMENTS_ON_LEFT;

            // get the right neighbour
            right = mRecyclerView.getChildAt(position - firstVisible + 1);
            if (right != null)
                rightMid = (right.getLeft() + right.getRight()) / 2;
            else
                rightMid = NO_MORE_ELEMENTS_ON_RIGHT;
        }

        /**
         * Removes the entry and animates the removal; selectedPosition is left as it is.
         */
        public void remove(int position) {
            dataList.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * OK deletes the row with the id and position captured when the dialog was opened; the
     * negative button only closes the dialog.
     */
    private void showDeleteDialog(Context context, final int video_id, final int position) {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // Build the Alert Dialog.
        dialogBuilder.setIcon(R.drawable.icon_launcher);
        dialogBuilder.setTitle(R.string.tout_confirm_delete);
        dialogBuilder.setMessage(R.string.video_confirm_delete_message);

        dialogBuilder.setPositiveButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                requestItemDelete(video_id, position);
            }
        });

        dialogBuilder.setNegativeButton(context.getResources().getString(android.R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
            }
        });

        final AlertDialog deleteAlertDialog = dialogBuilder.create();
        deleteAlertDialog.show();
    }

    /**
     * Deletes one row through VisualSegmentManager using the given context's content resolver.
     */
    class DeleteRunnable implements Runnable {
        final int _id;
        final Context _context;

        DeleteRunnable(Context context, int id) {
            _id = id;
            _context = context;
        }

        @Override
        public void run() {
            VisualSegmentManager.deleteIndividualSegmentAsync(_context.getContentResolver(), _id);
        }
    }
}
