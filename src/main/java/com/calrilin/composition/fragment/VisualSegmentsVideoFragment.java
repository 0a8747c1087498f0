/*
 * Shows the draft's video segments in an embedded player and keeps a running total of their
 * trimmed length against the user's maximum duration. A CursorLoader started in onAttach reads
 * segments whose delete_state is 0 and whose tout_uid is 'unknown', ordered by sequence_order.
 * Each result goes through swapCursor, which rebuilds the player's playlist, recomputes the total,
 * refreshes the remaining-time label and reports the total to the host activity. The selected
 * index is shared with other components through the MediaPlayerState singleton: this fragment
 * posts changes under its own sender id and ignores notifications that carry that id. onCreateView
 * must have run before a load finishes, because swapCursor and updateTimeViews use the views
 * without null checks.
 */
package com.calrilin.composition.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrilin.R;
import com.calrilin.app.bus.RemoveTextoverlayEvent;
import com.calrilin.app.widget.SimpleToutMediaPlayer;
import com.calrilin.auth.SessionManager;
import com.calrilin.composition.MediaPlayerPlaybackObserver;
import com.calrilin.composition.MediaPlayerState;
import com.calrilin.composition.player.ToutMediaPlayer;
import com.calrilin.core.util.Logger;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.VisualSegmentManager;
import com.calrilin.provider.model.VisualSegment;

import de.greenrobot.event.EventBus;

import java.util.Locale;

public class VisualSegmentsVideoFragment extends Fragment
    implements LoaderManager.LoaderCallbacks<Cursor>,
        ToutMediaPlayer.Listener,
        MediaPlayerPlaybackObserver {

    /**
     * Columns requested from the VisualSegment table; setSelection and swapCursor look up
     * thumbnail_data_path by name, so it must stay listed.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "tout_uid",
            "data_path",
            "thumbnail_data_path",
            "total_duration_ms",
            "trim_start_ms",
            "trim_duration_ms",
            "width",
            "height",
            "rotation",
            "delete_state",
            "sequence_order",
            "original_data_path",
    };

    /**
     * Id of the only loader; the loader callbacks ignore any other id.
     */
    private static final int LOADER_DURATION = 1;

    public static final String TAG = VisualSegmentsVideoFragment.class.getSimpleName();

    /**
     * Host activity, set in onAttach; it is told the new total whenever a load yields a counted
     * duration.
     */
    private VisualSegmentsVideoFragment.ListenerActivity mListenerActivity;

    /**
     * Current segment rows; this fragment closes the previous cursor whenever swapCursor replaces
     * it.
     */
    private Cursor mCursor;

    private SimpleToutMediaPlayer mSimpleToutMediaPlayer = null;

    private TextView mMaxCompositionTimeTextView = null;

    /**
     * Sum in ms of the trimmed lengths of playable segments; swapCursor uses -1 to mean nothing
     * counted, and the value stays -1 when every row has zero length or the cursor is null.
     */
    private long mTotalDurationMs = 0;

    /**
     * Kept so that onCreateView can apply a visibility chosen before the view existed.
     */
    private boolean mHideBottomBar = false;

    /**
     * Thumbnail of the first row of the latest load, or null when that load had no rows.
     */
    private String mVideoThumbnailPath = null;

    /**
     * Tags the index changes this fragment posts to MediaPlayerState, so it can recognise its own
     * notifications and skip them.
     */
    private final static int SENDER_ID = 2;

    public static VisualSegmentsVideoFragment newInstance() {
        return new VisualSegmentsVideoFragment();
    }

    public VisualSegmentsVideoFragment() {

    }

    /**
     * Observer callback: when another sender changed the shared index, the player moves to that
     * index; changes this fragment posted itself have already been applied.
     */
    public void updateCurrentlyPlayingVideoIndex(int senderId) {
        if(senderId != SENDER_ID) {
            int indexToSelect = MediaPlayerState.getInstance().getCurrentlyPlayingVideo();
            setSelection(indexToSelect);
        }
    }

    /**
     * Returns 0 until onCreateView has created the player.
     */
    public long getCurrentPlayingTime(){
       if (mSimpleToutMediaPlayer != null){
        return mSimpleToutMediaPlayer.getCurrentlyPlayingTime();
       } else {
           return 0;
       }
    }

    public String getVideoThumbnailPath(){
        return mVideoThumbnailPath;
    }

    public void setThumbnail(){
        if (mVideoThumbnailPath != null && mSimpleToutMediaPlayer != null){
            mSimpleToutMediaPlayer.showThumbnail(Uri.parse(mVideoThumbnailPath));
        }
    }

    public interface ListenerActivity {
        /**
         * Updates the Duration Counter.
         *
         * @param durationMs The total duration in milliseconds.
         */
        void onVideoDurationChanged(long durationMs);
    }

    /**
     * Maximum allowed length minus the current total, in ms; it is negative when the segments run
     * over. Example: a 60 s limit and 75,000 ms of segments gives -15,000.
     */
    public long getRemainingTime() {
        long maxDuration = SessionManager.getInstance().getUserToutMaxDurationSecs() * 1000;
        long remainingTime = maxDuration - mTotalDurationMs ;
        return remainingTime;
    }
    public long getTotalDuration() {
        return mTotalDurationMs;
    }

    /**
     * Stops playback only when a different segment was playing, then, if idle, shows that row's
     * thumbnail. The player ignores an out-of-range index, but it still reaches the cursor check;
     * moveToPosition fails for a negative index, so an error is logged.
     */
    public void setSelection(int index) {
        if (mSimpleToutMediaPlayer != null){
            // If we are playing and indexes are changed then stop play.
            if ((mSimpleToutMediaPlayer.getIndex() != index) && mSimpleToutMediaPlayer.isPlaying()) {
                mSimpleToutMediaPlayer.stop();
            }
        mSimpleToutMediaPlayer.setIndex(index);

        // If the video is not being played, update the thumbnail
        if (!mSimpleToutMediaPlayer.isPlaying()) {
            if (mCursor != null && index < mCursor.getCount() && mCursor.moveToPosition(index)) {
                String thumbnailPath =
                        mCursor.getString(mCursor.getColumnIndex("thumbnail_data_path"));
                if(thumbnailPath != null) {
                    mSimpleToutMediaPlayer.showThumbnail(Uri.parse(thumbnailPath));
                }

            } else {
                Logger.e(TAG, "Unable to show thumbnail selection");
            }
        }
        }
    }

    public void pause(){
        if (mSimpleToutMediaPlayer != null) {
            mSimpleToutMediaPlayer.pause();
        }
    }

    /**
     * Safe to call before the view exists; the stored flag is applied again in onCreateView.
     */
    public void setHideBottomBar(boolean hide) {
        mHideBottomBar = hide;
        int visibility = mHideBottomBar ? View.INVISIBLE : View.VISIBLE;

        if (mMaxCompositionTimeTextView != null) {
            mMaxCompositionTimeTextView.setVisibility(visibility);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.i(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_visual_segments_video, container, false);
        mSimpleToutMediaPlayer = (SimpleToutMediaPlayer) v.findViewById(R.id.video_control);
        mSimpleToutMediaPlayer.setAutoPlay(true);
        mSimpleToutMediaPlayer.setListener(this);
        mMaxCompositionTimeTextView = (TextView) v.findViewById(R.id.tv_max_time);
        int visibility = mHideBottomBar ? View.INVISIBLE : View.VISIBLE;
        mMaxCompositionTimeTextView.setVisibility(visibility);
        VisualSegmentManager.loadTextOverlayFromDisk(getActivity().getContentResolver());
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast if the host cannot receive duration updates, because swapCursor calls it
        // without a check once a duration is counted.
        if (!(activity instanceof VisualSegmentsVideoFragment.ListenerActivity)) {
            throw new ClassCastException(
                    "Your activity must implement VisualSegmentsFragment.ListenerActivity");
        }
        mListenerActivity = (VisualSegmentsVideoFragment.ListenerActivity) activity;
        // Registering here pairs with the unregister and loader teardown in onDetach.
        MediaPlayerState.getInstance().registerObserver(this);
        getLoaderManager().initLoader(LOADER_DURATION, null, this);
    }

    @Override
    public void onDetach() {
        getLoaderManager().destroyLoader(LOADER_DURATION);
        MediaPlayerState.getInstance().unregisterObserver(this);

        super.onDetach();
    }

    @Override
    public void onPause() {
        if (mSimpleToutMediaPlayer != null) {
            // The player's suspend also clears its playing flag, so the fragment comes back with
            // nothing marked as playing.
            mSimpleToutMediaPlayer.suspend();
        }
        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        if (id == LOADER_DURATION) {
            Logger.i(TAG, "onCreateLoader: LOADER_DURATION");
            // Only segments with delete_state 0 whose tout_uid is the literal 'unknown';
            // sequence_order fixes the playlist order, which is the index order used by the player
            // and by MediaPlayerState.
            String selection = "delete_state=0 AND tout_uid= 'unknown'";

            loader = new CursorLoader(getActivity(), ToutContentProvider.getTableUri(
                    "VisualSegment"), PROJECTION, selection, null,
                    "sequence_order ASC");
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == LOADER_DURATION) {
            Logger.i(TAG, "onLoadFinished: LOADER_DURATION");
            swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == LOADER_DURATION) {
            Logger.i(TAG, "onLoaderReset: LOADER_DURATION");
            // Passing null closes the old cursor and empties the playlist before the loader's data
            // goes away.
            swapCursor(null);
        }
    }

    @Override
    public void onCompletion(int mPlaybackPosition, boolean internalComplete) {
        Logger.i(TAG, String.format(Locale.US, "onCompletion completedIndex=%d isPlayingNext=%s",
                    mPlaybackPosition, String.valueOf(internalComplete)));
        if(internalComplete) {
            MediaPlayerState.getInstance().setCurrentlyPlayingVideo(mPlaybackPosition + 1,
                    SENDER_ID);
        } else if (mCursor != null && mCursor.getCount() == mPlaybackPosition + 1) {
            // play complete, reset the start position
            MediaPlayerState.getInstance().setCurrentlyPlayingVideo(0,
            SENDER_ID);
        }

    }

    /**
     * Position ticks are not used by this fragment.
     */
    @Override
    public void onPositionChanges(int newPositionInMilliseconds) {

    }

    /**
     * Takes ownership of the new cursor and closes the old one. A null or empty cursor leaves the
     * playlist empty.
     */
    private void swapCursor(Cursor swapCursor) {
        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = swapCursor;

        // These are read before clearVideoPaths empties the list, so the earlier selection can be
        // restored and a single-segment removal detected.
        int currentPosition = mSimpleToutMediaPlayer.getIndex();
        int oldPlaybackListSize = mSimpleToutMediaPlayer.getNumberOfSegments();
        // -1 marks that no segment duration has been counted yet
        mTotalDurationMs = -1;
        mSimpleToutMediaPlayer.clearVideoPaths();
        mVideoThumbnailPath = null;
        Logger.i(TAG, "clearVideos");
        // moveToFirst fails on an empty cursor, which then takes the branch below.
        if (mCursor != null && mCursor.moveToFirst()) {

            // The first segment's thumbnail is what getVideoThumbnailPath returns and setThumbnail
            // shows.
            mVideoThumbnailPath = mCursor.getString(mCursor.getColumnIndex("thumbnail_data_path"));
                    do {
                VisualSegment visualSegment = new VisualSegment().inflateFromCursor(mCursor);

                int totalDuration = visualSegment.getTotalDuration();
                int trimDuration = visualSegment.getTrimDuration();
                int trimStart = visualSegment.getTrimStart();
                int trimEnd;
                // A zero trim start plus a zero trim length means untrimmed, so the segment plays
                // to its full length. Examples: start 0, length 0, total 4000 gives end 4000;
                // start 1000, length 2500 gives end 3500.
                if (trimDuration + trimStart == 0) {
                    trimEnd = visualSegment.getTotalDuration();
                } else {
                    trimEnd = trimDuration + trimStart;
                }
                // A segment whose computed end is 0 adds nothing to the playlist or to the total.
                if (trimEnd != 0) {
                    String videoDataPath = visualSegment.getDataPath();
                    Logger.i(TAG, String.format(Locale.US, "addVideoPath: %s", videoDataPath));
                    // A zero trim length counts the segment's full length toward the total.
                    trimDuration = trimDuration == 0 ? visualSegment.getTotalDuration()
                            : trimDuration;
                    // The first counted segment replaces the -1 marker before its length is added.
                    if (mTotalDurationMs == -1) {
                        mTotalDurationMs = 0;
                    }
                    mTotalDurationMs += trimDuration;
                    mSimpleToutMediaPlayer.addVideoPath(videoDataPath, trimStart,
                            trimEnd, visualSegment.getTotalDuration());
                }
            } while (mCursor.moveToNext());
            // Restores the earlier index, clamped to the last row. Example: index 4 with 3 rows
            // now selects 2.
            mSimpleToutMediaPlayer.showNext();
            setSelection(Math.min(currentPosition, mCursor.getCount() - 1));
        } else if (mCursor != null && mCursor.getCount() == 0){
            mTotalDurationMs = 0;
            VisualSegmentManager.deleteAllTextOverlay(getActivity().getContentResolver());
            EventBus.getDefault().post(new RemoveTextoverlayEvent());
        }
        updateTimeViews();

        if (mCursor != null) {
            int newPlaylistSize = mCursor.getCount();
            // Exactly one segment fewer than before, with a counted total, asks
            // VisualSegmentManager to check the overlays against the new length. Going from 4
            // segments to 3 qualifies; going from 4 to 2 does not.
            if (oldPlaybackListSize - newPlaylistSize == 1 && mTotalDurationMs != -1) {
                VisualSegmentManager.shouldTextoverlayBeTrimmed(getActivity().getContentResolver(),
                        mTotalDurationMs);
            }
        }
        // A null cursor or rows that all have zero length leave -1, and the host is not told.
        if (mTotalDurationMs != -1) {
            mListenerActivity.onVideoDurationChanged(mTotalDurationMs);
        }
    }

    private void updateTimeViews() {
        // Shows the remaining whole seconds, floored at 0 and truncated by the int cast. Example:
        // 12,700 ms left shows 12, and any overrun shows 0.
        double finalVideoSizeTime = getRemainingTime() / 1000D;
        finalVideoSizeTime = Math.max(0D, finalVideoSizeTime);
        String maxCompositionTime =
                String.format(Locale.US, getString(R.string.time_remaining), (int)finalVideoSizeTime);
        mMaxCompositionTimeTextView.setText(maxCompositionTime);
    }

}
