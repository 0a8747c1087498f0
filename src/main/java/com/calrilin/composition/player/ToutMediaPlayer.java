/*
 * Plays a list of video files one after another in a single ToutVideoView, cutting each one to a
 * trim window kept in parallel start and end lists. Callers fill the playlist with addVideoPath
 * and addStartEndTimes in matching order. play(index) then loads that entry, applies its window
 * and starts it, and position callbacks from the view end the segment once it passes the window's
 * end. onCompletion either loops a lone segment or, with auto-play, advances, and reports the
 * finished index to the Listener. Measuring and layout keep the frame at a fixed 16:9 ratio.
 */
package com.calrilin.composition.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.calrilin.composition.MediaPlayerPlaybackObserver;
import com.calrilin.composition.player.view.ToutVideoView;
import com.calrilin.core.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ToutMediaPlayer extends FrameLayout implements
    ToutVideoView.Listener, MediaPlayerPlaybackObserver {

    private static final String TAG = ToutMediaPlayer.class.getSimpleName();

    private static final int SENDER_ID =3;

    /**
     * Parallel lists: entry i of the start and end lists is the trim window in ms for path i.
     * addVideoPath and insertVideoPath change only the path list, so callers must add matching
     * times to keep the indexes aligned.
     */
    private List<String> mPlaybackList = new ArrayList<String>();
    private ArrayList<Integer> mVideoStartTimes = new ArrayList<Integer>();
    private ArrayList<Integer> mVideoEndTimes = new ArrayList<Integer>();
    /**
     * Stays -1 until something is selected or played; play() treats a negative value as 0.
     */
    private int mPlaybackIndex = -1;

    private float mAspectRatio = (float)16 / 9;
    private int mPausePosition = 0;
    private int mStartPosition = 0;
    /**
     * End of the current trim window in ms; it starts at Integer.MAX_VALUE, so no cut happens
     * before play sets one.
     */
    private int mEndPosition = Integer.MAX_VALUE;

    private ToutVideoView mVideoView = null;
    private boolean mIsPlaying = false;
    /**
     * Set by pause and cleared by setStartPosition; onCompletion loops a single segment only while
     * this is false.
     */
    private boolean mIsPaused = false;

    private Listener mListener;

    /**
     * When true, onCompletion moves on to the next segment.
     */
    private boolean mAutoPlay = false;

    public ToutMediaPlayer(Context context) {
        this(context, null);
    }

    public ToutMediaPlayer(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public ToutMediaPlayer(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        // The video view is built in code and added as the only child once inflation finishes; the
        // methods that null-check it do nothing before then.
        mVideoView = new ToutVideoView(getContext());
        mVideoView.setListener(this);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        mVideoView.setLayoutParams(layout);
        addView(mVideoView);
        super.onFinishInflate();
    }

    public int getIndex() {
        return mPlaybackIndex;
    }

    public boolean isPlaying() { return mIsPlaying; }

    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    public void addVideoPath(String path) {
        if (path != null) {
            mPlaybackList.add(path);
        }
    }

    public void insertVideoPath(int index, String path) {
        // Inserts only at existing positions 0..size-1, so this method can never append.
        if (path != null && index > -1 && index < mPlaybackList.size()) {
            mPlaybackList.add(index, path);
        }
    }

    public void removeVideoPath(String path) {
        if (path != null) {
            // Removes the first matching path and unloads the video view; the trim lists are left
            // unchanged.
            mPlaybackList.remove(path);
            mVideoView.setVideoURI(null);
        }
    }

    public void clearVideoPaths() {
        mPlaybackList.clear();
        mVideoView.setVideoURI(null);
        mVideoStartTimes.clear();
        mVideoEndTimes.clear();
    }

    /**
     * With more than one path, advances the index and plays it. play wraps an index past the end
     * to 0 and returns false, which ends an auto-play run. With one path it replays index 0.
     * Example: 3 paths at index 2 leads to play(3), which loads index 0 paused and returns false.
     */
    public boolean playNext() {
        if (mPlaybackList.size() > 1) {
            mVideoView.resetPositions();
            return play(++mPlaybackIndex);
        }
        return play(0);
    }

    public boolean play(int index) {
        boolean isPlaying = false;
        Logger.i("ToutMediaPlayer", "play(" + index + ")");
        // An empty playlist only logs and returns false.
        if (mPlaybackList.size() < 1) {
            Logger.i("ToutMediaPlayer", "Playback size: " + mPlaybackList.size());
        } else {
            stop();

            if (mVideoView != null) {
                mPlaybackIndex = index;
                // Past the end, it rewinds to the first segment, starts and at once pauses it, and
                // returns false without setting the trim window or the playing flag.
                if(mPlaybackIndex >= mPlaybackList.size()) {
                    mPlaybackIndex = 0;
                    mVideoView.setVideoPath(mPlaybackList.get(mPlaybackIndex));
                    mVideoView.requestFocus();
                    mVideoView.start();
                    mVideoView.pause();
                    Logger.v(TAG, String.format(Locale.US, "Index %d trim start is %d and end time is %d ", index, mVideoStartTimes.get(mPlaybackIndex), mVideoEndTimes.get(mPlaybackIndex)));
                    return false;
                }
                mVideoView.setVideoPath(mPlaybackList.get(mPlaybackIndex));
                mVideoView.requestFocus();

                // The trim times come from the parallel lists, so a path without a matching time
                // entry makes get throw IndexOutOfBoundsException.
                int startPosition = mVideoStartTimes.get(mPlaybackIndex);
                int endPosition = mVideoEndTimes.get(mPlaybackIndex);
                setStartPosition(startPosition);
                setEndPosition(endPosition);
                mVideoView.start();
                Logger.v(TAG, String.format(Locale.US, "Index %d trim start is %d and end time is %d ", index, mVideoStartTimes.get(mPlaybackIndex), mVideoEndTimes.get(mPlaybackIndex)));
                mIsPlaying = true;
            }
            // True only when the view exists and the segment was started.
            isPlaying = mIsPlaying;
        }
        return isPlaying;
    }

    public boolean play() {
        if (mPlaybackIndex < 0) {
            mPlaybackIndex = 0;
        }
        return play(mPlaybackIndex);
    }

    /**
     * Records where the video stopped and marks the player as paused; returns false only when
     * there is no video view.
     */
    public boolean pause() {
        boolean isPlaying = true;
        if (mVideoView != null) {
            mVideoView.pause();
            mPausePosition = mVideoView.getCurrentPosition();
            Logger.i(TAG, "PausePosition = " + mPausePosition);
            mIsPlaying = false;
            mIsPaused = true;
        } else {
            isPlaying = false;
        }
        return isPlaying;
    }

    public void seekTo(int milliseconds, boolean seekAndPause) {
        if (mVideoView != null) {
            mVideoView.seekTo(milliseconds, seekAndPause);
        }
    }

    /**
     * Passes the start to the view's setUpSeekPosition and clears the paused flag, so a freshly
     * played segment counts as not paused.
     */
    public void setStartPosition(int milliseconds) {
        if (mVideoView != null) {
            mVideoView.setUpSeekPosition(milliseconds);
            mIsPaused = false;
        }
        mStartPosition = milliseconds;

    }

    public void setEndPosition(int milliseconds) {
        mEndPosition = milliseconds;
    }

    /**
     * Replaces the entry of an existing index. An index equal to the size is rejected, so this
     * cannot append.
     */
    public void setStartPosition(int startMillis, int index) {
        if (mVideoStartTimes != null && index < mVideoStartTimes.size()) {
            mVideoStartTimes.set(index, startMillis);
        }
    }

    /**
     * Replaces an existing end time only; an index at or past the stored count is ignored.
     */
    public void setEndPosition(int endMillis, int index) {
        if (mVideoStartTimes != null && index < mVideoStartTimes.size()) {
            mVideoEndTimes.set(index, endMillis);
        }
    }

    /**
     * An out-of-range index is ignored and the previous one kept; nothing is loaded or played.
     */
    public void setIndex(int index) {
        if (index > -1 && index < mPlaybackList.size()) {
            mPlaybackIndex = index;
        }
    }

    /**
     * stop, release and suspend each clear the playing flag but leave the index and the paused
     * flag as they are.
     */
    public void stop() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mIsPlaying = false;
        }
    }

    public void release() {
        if (mVideoView != null) {
            mVideoView.release();
            mIsPlaying = false;
        }
    }

    public void suspend() {
        if (mVideoView != null) {
            mVideoView.suspend();
            mIsPlaying = false;
        }
    }

    public void resume() {
        if (mVideoView != null) {
            mVideoView.resume();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
        int calculatedHeight;
        int calculatedWidth;

        if (originalWidth > originalHeight * mAspectRatio) {
            calculatedHeight = originalHeight;
            calculatedWidth = (int) (calculatedHeight * mAspectRatio + 0.5);
        } else {
            calculatedWidth = originalWidth;
            calculatedHeight = (int) (calculatedWidth / mAspectRatio + 0.5);
        }
        setMeasuredDimension(calculatedWidth, calculatedHeight);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            int width = r - l;
            int height = b - t;

            int measuredWidth = MeasureSpec.getSize(width);
            int measuredHeight = MeasureSpec.getSize(height);
            Logger.i("ToutMediaPlayer", "Pre-Scale:: " + "(" + measuredWidth + "x" + measuredHeight + ")");
            int paddingWidth = getPaddingLeft() + getPaddingRight();
            int paddingHeight = getPaddingTop() + getPaddingBottom();

            measuredWidth -= paddingWidth;
            measuredHeight -= paddingHeight;

            if (measuredWidth > measuredHeight * mAspectRatio) {
                measuredWidth = (int) (measuredHeight * mAspectRatio + 0.5);
            } else {
                measuredHeight = (int) (measuredWidth / mAspectRatio + 0.5);
            }
            measuredWidth += paddingWidth;
            measuredHeight += paddingHeight;
            Logger.i("ToutMediaPlayer", "Post-Scale:: " + "(" + measuredWidth + "x" + measuredHeight + ")");
            mVideoView.measure(
                    MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
            );
            mVideoView.layout(0, 0, measuredWidth, measuredHeight);
        }
    }

    @Override
    public void onPositionChanged(int milisecondsFinish) {
        // if end position is reached go to next video
        if (milisecondsFinish > mEndPosition) {
            mVideoView.stopPlayback();
            onCompletion();
        } else {
           if (mListener != null) {
                mListener.onPositionChanges(milisecondsFinish);
            }
        }
    }

    public void onCompletion() {
        Logger.i("ToutMediaPlayer", "onCompletion: " + mPlaybackIndex);
        // Saved first, because play and playNext change mPlaybackIndex.
        int completedIndex = mPlaybackIndex;
        boolean playNext = false;
        mIsPlaying = false;
        // A single segment that is not paused is replayed and paused at once instead of advancing.
        if (!mIsPaused && mPlaybackList.size() == 1) {
            play();
            pause();
        } else if (mAutoPlay) {
            playNext = playNext();
        }
        if (mListener != null) {
            mListener.onCompletion(completedIndex, playNext);
        }
    }

    @Override
    public void onPrepared() {

    }

    public void setListner(Listener mListener) {
        this.mListener = mListener;
    }

    /**
     * Callbacks to the owner; the second argument of onCompletion is true only when auto-play
     * started playback again after the finished segment.
     */
    public interface Listener {
        void onCompletion(int mPlaybackPosition, boolean internalComplete);

        void setSelection(int index);

        /**
         * Called when playback proceeds
         *
         * @param milliseconds is the time point on a video in milliseconds
         */
        void onPositionChanges(int milliseconds);
    }

    /**
     * Appends one trim window. Call it once for each addVideoPath, in the same order, so that
     * index i in all three lists refers to the same segment.
     */
    public void addStartEndTimes(int videoStart, int videoEnd) {
        if (mVideoStartTimes == null) {
            mVideoStartTimes = new ArrayList<Integer>();
        }
        mVideoStartTimes.add(videoStart);
        if (mVideoEndTimes == null) {
            mVideoEndTimes = new ArrayList<Integer>();
        }
        mVideoEndTimes.add(videoEnd);

    }

    @Override
    public void updateCurrentlyPlayingVideoIndex(int senderId) {

    }
}
