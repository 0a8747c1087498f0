package com.calrilin.composition.player.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

/**
 * VideoView that reports its position to a Listener while it plays, and seeks to a start
 * position each time a video is prepared.
 */
public class ToutVideoView extends VideoView implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Milliseconds between two position reports.
     */
    private static final int POSITION_UPDATE_INTERVAL = 50;

    private Listener mListener;
    private int mSeekPosition = 0;
    private boolean mIsReporting = false;

    private final Runnable mPositionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying() && mListener != null) {
                mListener.onPositionChanged(getCurrentPosition());
            }
            // The listener may have stopped or restarted playback, so a pending run is replaced
            // rather than added to.
            removeCallbacks(this);
            if (mIsReporting) {
                postDelayed(this, POSITION_UPDATE_INTERVAL);
            }
        }
    };

    public ToutVideoView(Context context) {
        super(context);
        setOnPreparedListener(this);
        setOnCompletionListener(this);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The video seeks here once it is prepared, which a new path needs before any seek holds.
     */
    public void setUpSeekPosition(int milliseconds) {
        mSeekPosition = milliseconds;
    }

    public void resetPositions() {
        mSeekPosition = 0;
    }

    public void seekTo(int milliseconds, boolean seekAndPause) {
        seekTo(milliseconds);
        if (seekAndPause) {
            pause();
        }
    }

    @Override
    public void start() {
        super.start();
        mIsReporting = true;
        removeCallbacks(mPositionUpdater);
        post(mPositionUpdater);
    }

    @Override
    public void pause() {
        super.pause();
        stopReporting();
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        stopReporting();
    }

    @Override
    public void suspend() {
        super.suspend();
        stopReporting();
    }

    public void release() {
        stopPlayback();
    }

    private void stopReporting() {
        mIsReporting = false;
        removeCallbacks(mPositionUpdater);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mSeekPosition > 0) {
            seekTo(mSeekPosition);
        }
        if (mListener != null) {
            mListener.onPrepared();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        stopReporting();
        if (mListener != null) {
            mListener.onCompletion();
        }
    }

    public interface Listener {
        /**
         * Called while playing with the position in the video, in milliseconds.
         */
        void onPositionChanged(int milliseconds);

        void onPrepared();

        void onCompletion();
    }
}
