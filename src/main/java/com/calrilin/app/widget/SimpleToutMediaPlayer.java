/*
 * Wraps a ToutMediaPlayer in a frame with a play button, a thumbnail, a segmented progress bar and
 * a header/subheader text overlay, and keeps them in step. Each clip passed to addVideoPath
 * becomes a progress-bar segment, and the pixel spans of all segments are scaled from the screen
 * width and the total running time. The results of play and pause decide whether the button and
 * thumbnail show, and isPlaying reads that state back from the button's visibility. Player
 * callbacks move the progress bar and show or hide the overlay by checking the current time
 * against one time window. That window is set and cleared by EventBus events, which reach this
 * view only between onAttachedToWindow and onDetachedFromWindow.
 */
package com.calrilin.app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrilin.R;
import com.calrilin.app.bus.RemoveTextoverlayEvent;
import com.calrilin.app.bus.TextOverlayEvent;
import com.calrilin.app.bus.TextOverlayHeaderUpdateEvent;
import com.calrilin.app.bus.TextOverlaySubHeaderUpdateEvent;
import com.calrilin.composition.model.ProgressbarSegment;
import com.calrilin.composition.player.ToutMediaPlayer;
import com.calrilin.core.util.Logger;
import com.calrilin.core.widget.AsyncImageView;
import com.calrilin.core.widget.MultiVideoProgressbar;
import com.calrilin.provider.model.TextOverlay;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Locale;

public class SimpleToutMediaPlayer extends FrameLayout implements View.OnClickListener, ToutMediaPlayer.Listener, MultiVideoProgressbar.Listener {

    private static final String TAG = SimpleToutMediaPlayer.class.getSimpleName();

    private ToutMediaPlayer mToutMediaPlayer;
    private AsyncImageView mThumbnailView;
    private ImageButton mButtonPlay;
    /**
     * mEmptyVideoDrawable is shown after clearVideoPaths empties the player, and
     * mPauseVideoDrawable once a clip has been added.
     */
    private Drawable mEmptyVideoDrawable, mPauseVideoDrawable;

    /**
     * Receives the forwarded onCompletion and setSelection callbacks; while it is null those
     * callbacks are dropped.
     */
    private ToutMediaPlayer.Listener mListener;

    private TextView mHeaderText, mSubHeaderText;
    private LinearLayout mTextOverlayLayout;

    private MultiVideoProgressbar mProgressBar = null;

    private EventBus bus = EventBus.getDefault();

    private final ArrayList<ProgressbarSegment> progressBarSegments = new ArrayList<ProgressbarSegment>();

    private final ArrayList<TextOverlay> textOverlays = new ArrayList<TextOverlay>();
    /**
     * Kept equal to progressBarSegments.size(); calculateStartEndTimesOfIndividualClips loops up
     * to this count.
     */
    private int number_of_segments = 0;
    /**
     * Sum of (end - start) over every clip added since the last clearVideoPaths.
     */
    private long totalTime = 0;
    /**
     * The gap between segments in density-independent pixels; init converts it to whole pixels, so
     * a density of 2.0 gives 10.
     */
    private static final int dividerWidthInDPI = 5;
    private int progressbarGapWidthInPixels;
    /**
     * Full screen width in pixels from the display metrics, not this view's measured width.
     */
    private float width;
    /**
     * Pixels per unit of time, width / totalTime, recomputed on every added clip: 1080 px over
     * 20000 gives 0.054.
     */
    float multiplier;
    /**
     * -1 means no overlay window, so any non-negative time fails the upper bound and the overlay
     * stays hidden.
     */
    private long textOverlayStartTime = -1, textOverlayEndTime = -1;
    /**
     * Last time read back from the progress bar; the overlay is shown or hidden by this value.
     */
    private long currentlyPlayingTime = 0;

    public SimpleToutMediaPlayer(Context context) {
        this(context, null);
    }

    public SimpleToutMediaPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleToutMediaPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setListener(ToutMediaPlayer.Listener listener) {
        mListener = listener;
    }

    private void init(Context context) {
        // Because attachToRoot is true, the inflated children are added to this frame, and the
        // findViewById calls below search them.
        View view = LayoutInflater.from(context).inflate(R.layout.widget_video_control, this, true);
        mToutMediaPlayer = (ToutMediaPlayer) view.findViewById(R.id.media_player);
        mToutMediaPlayer.setListner(this);
        mToutMediaPlayer.setOnClickListener(this);
        mButtonPlay = (ImageButton) view.findViewById(R.id.btn_play);
        mButtonPlay.setOnClickListener(this);
        mThumbnailView = (AsyncImageView) view.findViewById(R.id.vtaiv_thumb);
        mTextOverlayLayout = (LinearLayout) findViewById(R.id.textOverlayLayout);
        mHeaderText = (TextView) findViewById(R.id.headerTxtView);
        mSubHeaderText = (TextView) findViewById(R.id.subHeaderTxtView);

        mEmptyVideoDrawable = getResources().getDrawable(R.drawable.video_play_icon);
        mPauseVideoDrawable = getResources().getDrawable(R.drawable.button_play);

        // Runs on every layout pass of the view tree, not just the first one.
        mToutMediaPlayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // keep the thumbnail as tall as the player; setting it unchanged would lay out again
                ViewGroup.LayoutParams parms = mThumbnailView.getLayoutParams();
                if (parms.height != mToutMediaPlayer.getHeight()) {
                    parms.height = mToutMediaPlayer.getHeight();
                    mThumbnailView.setLayoutParams(parms);
                }
            }
        });

        mProgressBar = (MultiVideoProgressbar) view.findViewById(R.id.pb_time);
        mProgressBar.setListener(this);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The cast truncates toward zero, so a fractional pixel gap is dropped.
        progressbarGapWidthInPixels = (int) (dividerWidthInDPI * displayMetrics.density);
        width = displayMetrics.widthPixels;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering makes the onEvent methods receive overlay events; onDetachedFromWindow
        // unregisters to balance this.
        bus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        Logger.i(TAG, "onDetachedFromWindow");
        if (mToutMediaPlayer != null) {
            // Stops and releases the player whenever the view leaves its window.
            mToutMediaPlayer.stop();
            mToutMediaPlayer.release();
        }
        bus.unregister(this);
        super.onDetachedFromWindow();
    }

    public void showThumbnail(Uri thumbnailPath) {
        mThumbnailView.setVisibility(View.VISIBLE);
        mThumbnailView.fetch(thumbnailPath);
        mToutMediaPlayer.setVisibility(View.INVISIBLE);
    }

    public void hideThumbnail() {
        if (mThumbnailView != null) {
            mThumbnailView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * An invisible button means the player is playing. Pausing switches the UI to the pause state
     * whatever pause returns, but playing switches it only when play succeeds.
     */
    public void togglePlayback() {
        if (mToutMediaPlayer != null) {
            if (mButtonPlay.getVisibility() == View.INVISIBLE) {
                mToutMediaPlayer.pause();
                showPauseState();
            } else {
                boolean success = mToutMediaPlayer.play();
                if (success) {
                    showPlayState();
                }
            }
        }
    }

    public boolean isPlaying() {
        // Inferred from the button's visibility; the player itself is not queried.
        return (mButtonPlay != null && mButtonPlay.getVisibility() == View.INVISIBLE);
    }

    public void setIndex(int index) {
        // Only a different index stops the player, so setting the current index again leaves
        // playback running.
        if (mToutMediaPlayer != null && mToutMediaPlayer.getIndex() != index) {
            mToutMediaPlayer.stop();
            mToutMediaPlayer.setIndex(index);
        }
    }

    public int getIndex() {
        // Returns -1 when there is no player.
        return (mToutMediaPlayer != null) ? mToutMediaPlayer.getIndex() : -1;
    }

    public void setStartPosition(int position) {
        if (mToutMediaPlayer != null) {
            mToutMediaPlayer.setStartPosition(position, 0);
        }
    }

    public void setEndPosition(int position) {
        if (mToutMediaPlayer != null) {
            mToutMediaPlayer.setEndPosition(position, 0);
        }
    }

    public void seekTo(int position, boolean showThumbnail) {
        Logger.i(TAG, String.format(Locale.US, "seekTo(%d, %b)", position, showThumbnail));
        if (mToutMediaPlayer != null) {
            mToutMediaPlayer.seekTo(position, showThumbnail);
        }
    }

    public void addVideoPath(String videoPath, int start, int end, int length) {
        Logger.i(TAG, String.format("addVideoPath(%s)", videoPath));
        if (mToutMediaPlayer != null) {
            mToutMediaPlayer.addVideoPath(videoPath);
            // The player gets the clip's start and end times right after its path, one pair per
            // added path.
            mToutMediaPlayer.addStartEndTimes(start, end);
            mButtonPlay.setImageDrawable(mPauseVideoDrawable);
            mButtonPlay.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            mThumbnailView.setVisibility(View.VISIBLE);
            mToutMediaPlayer.setVisibility(View.VISIBLE);

            // start and end here have the actual start and end-times
            int l = end - start;
            // For a clip with start 2000 and end 7000, l is 5000; after an earlier total of 10000,
            // totalTime and this segment's running length both become 15000.
            ProgressbarSegment progressbarSegment = new ProgressbarSegment(l, length, start);
            totalTime += l;
            progressbarSegment.setRunningLength(totalTime);
            progressBarSegments.add(progressbarSegment);
            number_of_segments = progressBarSegments.size();
            // The multiplier covers all segments, so every segment's span, the earlier ones
            // included, is recomputed below with the new scale.
            multiplier = width / totalTime;
            if (width > 0) {
                calculateStartEndTimesOfIndividualClips();
                // The whole list is passed on each call, not only the new segment.
                mProgressBar.addSegment(progressBarSegments, multiplier);
            }
        }
    }

    public void clearVideoPaths() {
        if (mToutMediaPlayer != null) {
            mToutMediaPlayer.stop();
            mToutMediaPlayer.clearVideoPaths();
            // Resetting the total means the next addVideoPath starts the running lengths from zero
            // again.
            totalTime = 0;
            progressBarSegments.clear();
            number_of_segments = 0;
            mButtonPlay.setImageDrawable(mEmptyVideoDrawable);
            mButtonPlay.setBackgroundColor(getResources().getColor(R.color.empty_play_overlay_bg));
            mButtonPlay.setVisibility(View.VISIBLE);
            // Resource id 0 clears the thumbnail image.
            mThumbnailView.setImageResource(0);
            mThumbnailView.setVisibility(View.INVISIBLE);
            mToutMediaPlayer.setVisibility(View.INVISIBLE);
        }

        if (mProgressBar != null) {
            mProgressBar.clearAllSegments();
        }
    }

    public void suspend() {
        if (mToutMediaPlayer != null) {
            // Pauses through this class first, so the button and thumbnail reflect the pause
            // before the player is suspended.
            pause();
            mToutMediaPlayer.suspend();
        }
    }

    /**
     * Advances to the next clip, pauses, seeks to position 10 with the thumbnail flag set and
     * shows the pause state, whatever each call returns.
     */
    public void showNext() {
        if (mToutMediaPlayer != null) {
            mToutMediaPlayer.playNext();
            mToutMediaPlayer.pause();
            mToutMediaPlayer.seekTo(10, true);
            showPauseState();
        }
    }

    public void setAutoPlay(boolean autoplay) {
        if (mToutMediaPlayer != null) {
            mToutMediaPlayer.setAutoPlay(autoplay);
        }
    }

    /**
     * Calls play and then pause on the player directly, seeks to position 10 and ends in the pause
     * state, whatever the results are.
     */
    public void showCurrent() {
        if (mToutMediaPlayer != null) {
            mToutMediaPlayer.play();
            mToutMediaPlayer.pause();
            mToutMediaPlayer.seekTo(10, true);
            showPauseState();
        }
    }

    public boolean play() {
        boolean success = false;
        if (mToutMediaPlayer != null) {
            success = mToutMediaPlayer.play();
            // The UI follows the player's result, so a failed play leaves the pause state showing.
            if (success) {
                showPlayState();
            } else {
                showPauseState();
            }
        }
        return success;
    }

    public boolean pause() {
        boolean success = false;
        if (mToutMediaPlayer != null) {
            success = mToutMediaPlayer.pause();
            // A failed pause keeps the play state showing.
            if (success) {
                showPauseState();
            } else {
                showPlayState();
            }
        }
        return success;
    }

    public void stop() {
        if (mToutMediaPlayer != null) {
            mToutMediaPlayer.stop();
            showPauseState();
        }
    }

    @Override
    public void onCompletion(int nextIndex, boolean isPlayingNext) {
        // When playback carries on into the next clip, the UI stays in the play state.
        if (mToutMediaPlayer != null && !isPlayingNext) {
            showPauseState();
        }
        if (mListener != null) {
            mListener.onCompletion(nextIndex, isPlayingNext);
            // The overlay is refreshed here only when a listener is set.
            currentlyPlayingTime = getCurrentlyPlayingTime();
            setTextOverlayVisibilityBasedOnCurrentlyPlayingTime();
        }
    }

    @Override
    public void onPositionChanges(int newPosition) {
        // newPosition drives the bar, but the overlay check uses the time read back from the bar.
        mProgressBar.setProgress(newPosition);
        currentlyPlayingTime = getCurrentlyPlayingTime();
        setTextOverlayVisibilityBasedOnCurrentlyPlayingTime();
    }
    
    private void setTextOverlayVisibilityBasedOnCurrentlyPlayingTime() {
        // Both bounds are inclusive: with a window of 3000 to 8000, the overlay shows at 3000 and
        // at 8000 and hides at 8001.
        if (currentlyPlayingTime >= textOverlayStartTime && currentlyPlayingTime <= textOverlayEndTime)
            setTextOverlayVisibility(View.VISIBLE);
        else
            setTextOverlayVisibility(View.INVISIBLE);       
    }
    
    public void setTextOverlayVisibility(int visible) {
        mTextOverlayLayout.setVisibility(visible);     
    }

    @Override
    public void setSelection(int position) {
        if (mListener != null) {
            mListener.setSelection(position);
        }
    }

    @Override
    public void onClick(View view) {
        // Taps on the video surface and on the play button both toggle playback.
        switch (view.getId()) {
            case R.id.media_player:
            case R.id.btn_play:
                togglePlayback();
                break;
        }
    }

    /**
     * Puts the button and thumbnail over the player and leaves the player's own visibility
     * unchanged.
     */
    private void showPauseState() {
        mButtonPlay.setVisibility(View.VISIBLE);
        mThumbnailView.setVisibility(View.VISIBLE);
    }

    private void showPlayState() {
        mButtonPlay.setVisibility(View.INVISIBLE);
        mThumbnailView.setVisibility(View.INVISIBLE);
        // The player is made visible because showThumbnail and clearVideoPaths leave it invisible.
        mToutMediaPlayer.setVisibility(View.VISIBLE);
    }

    public void setThumbnail(Bitmap thumb) {
        mThumbnailView.setImageBitmap(thumb);
    }

    @Override
    public boolean isVideoPlaying() {
        return isPlaying();
    }

    @Override
    public void pauseVideo() {
        pause();
    }

    public void hideProgressBar() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.INVISIBLE);
    }

    public void onEvent(TextOverlayHeaderUpdateEvent event) {
        // Header and subheader updates force the overlay visible regardless of the time window;
        // the next position change may hide it again.
        setTextOverlayVisibility(View.VISIBLE);
        mHeaderText.setText(event.getHeader().toString());
    }

    public void onEvent(TextOverlaySubHeaderUpdateEvent event) {
        setTextOverlayVisibility(View.VISIBLE);
        mSubHeaderText.setText(event.getSubHeader().toString());
    }

    public void onEvent(TextOverlayEvent textOverlayEvent) {
        // Only one overlay is kept, so each new event replaces the previous one.
        textOverlays.clear();
        TextOverlay textOverlay = textOverlayEvent.getTextOverlay();
        textOverlays.add(textOverlay);
        textOverlayStartTime = textOverlay.getStartTime();
        textOverlayEndTime =  textOverlay.getEndTime();
        mHeaderText.setText(textOverlay.getHeading());
        mSubHeaderText.setText(textOverlay.getSubtitle());
        // Checks the new window against the current time at once, without waiting for the next
        // position change.
        currentlyPlayingTime = getCurrentlyPlayingTime();
        setTextOverlayVisibilityBasedOnCurrentlyPlayingTime();
    }

    public void onEvent(RemoveTextoverlayEvent event) {
        setTextOverlayVisibility(View.INVISIBLE);
        // Going back to -1 keeps later position checks from showing the overlay again.
        textOverlayStartTime = -1;
        textOverlayEndTime =  -1;
        textOverlays.clear();
    }
    
    private void calculateStartEndTimesOfIndividualClips() {
        if (number_of_segments > 0) {
            // Segments are laid out end to end, and each one after the first starts one gap width
            // past the previous end.
            int start = 0, end = 0;
            for (int i = 0; i < number_of_segments; i++) {
                if (i != 0) {
                    start = end;
                    start += progressbarGapWidthInPixels;
                }

                ProgressbarSegment progbar = progressBarSegments.get(i);
                progbar.setStart(start);
                // The total of the gaps is spread over the segments with integer division. With 3
                // segments and a gap of 10, each loses 20 / 3 = 6 px; a 5000-long first segment at
                // 0.054 ends at 0 + 270 - 6 = 264, and the next one starts at 274.
                end = (int) (start + progbar.length * multiplier - (number_of_segments - 1) * progressbarGapWidthInPixels
                        / number_of_segments);
                progbar.setEnd(end);
            }
        }
    }
    
    public long getCurrentlyPlayingTime() {    
        // The time comes from the progress bar, not from the player.
        return mProgressBar.getCurrentlyPlayingTime();     
    }
    
    public int getNumberOfSegments() {   
        return number_of_segments;
    }
    
}
