/*
 * Draws a horizontal strip of clip segments with a round scrubber and keeps the scrubber in step
 * with a shared player state singleton. Segments are added one at a time or as a whole list, each
 * holding pixel start and end plus its length and running length, and multiplier converts a length
 * into pixels. During playback setProgress moves the scrubber within the current segment. Touches
 * drag the scrubber, pause playback through Listener and step the current index, which is
 * published to the shared state after a short delay. The view observes the state only while
 * attached and ignores notifications that carry its own sender id.
 */
package com.calrilin.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.calrilin.R;
import com.calrilin.composition.MediaPlayerPlaybackObserver;
import com.calrilin.composition.MediaPlayerState;
import com.calrilin.composition.model.ProgressbarSegment;

import java.util.ArrayList;

public class MultiVideoProgressbar extends View implements MediaPlayerPlaybackObserver {

    /**
     * Tags index changes published by this view so updateCurrentlyPlayingVideoIndex can skip its
     * own echoes.
     */
    private static final int SENDER_ID = 4;
    private static final int DELAY_TO_WRITE_TO_DATABASE = 200;
    private static final int DIVIDER_HEIGHT_IN_DPI = 3;
    private static final int SCRUBBER_RADIUS_IN_DPI = 8;
    private static final int SCRUBBER_HEIGHT_IN_DPI = 24;

    private int heightDividedByTwo;
    private int dividerHeightInPixels;
    private int getDividerHeightInPixelsByTwo;
    private int height;
    private int scrubberRadiusInPixels;
    private int scrubberHeight;

    private int number_of_segments = 0, currentlyPlayingVideoIndex = 0;
    /**
     * multiplier is pixels per unit of segment length, and scrubberLeft is the x used as the
     * scrubber circle's centre.
     */
    private float width, multiplier, scrubberLeft = 0;
    private long totalTime = 0, currentlyPlayingTime = 0;

    private final Handler handler = new Handler();
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scrubberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ArrayList<ProgressbarSegment> progressbarSegments = new ArrayList<>();
    private Listener listener;

    public MultiVideoProgressbar(Context context) {
        super(context);
        init();
    }

    public MultiVideoProgressbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MultiVideoProgressbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void init() {
        bgPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        bgPaint.setStrokeWidth(2);
        bgPaint.setColor(getResources().getColor(R.color.tout_blue));

        scrubberPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        scrubberPaint.setColor(getResources().getColor(R.color.white));

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        dividerHeightInPixels = (int) (DIVIDER_HEIGHT_IN_DPI * displayMetrics.density);
        getDividerHeightInPixelsByTwo = dividerHeightInPixels / 2;
        scrubberHeight = (int) (SCRUBBER_HEIGHT_IN_DPI * displayMetrics.density);
        scrubberRadiusInPixels = (int) (SCRUBBER_RADIUS_IN_DPI * displayMetrics.density);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MediaPlayerState.getInstance().registerObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MediaPlayerState.getInstance().unregisterObserver(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is always the spec's size. Height is the scrubber height, capped only under an
        // AT_MOST limit, so an EXACTLY height from the parent is overridden.
        height = 0;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (heightMode == MeasureSpec.EXACTLY) {
            height = scrubberHeight;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(scrubberHeight, heightSize);
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            height = scrubberHeight;
        }
        setMeasuredDimension(widthSize, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Width is cached here for the multiplier in addSegment, so segments added before the
        // first layout get a multiplier of 0.
        width = getWidth();
        height = getHeight();
        heightDividedByTwo = height / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each segment is a bar dividerHeightInPixels thick, centred vertically.
        int ht = heightDividedByTwo - getDividerHeightInPixelsByTwo;
        for (int i = 0; i < number_of_segments; i++) {
            canvas.drawRect(progressbarSegments.get(i).getStart(), ht,
                    progressbarSegments.get(i).getEnd(), ht + dividerHeightInPixels, bgPaint);
        }

        if (number_of_segments > 0) {
            canvas.drawCircle(scrubberLeft, heightDividedByTwo, scrubberRadiusInPixels, scrubberPaint);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        //When user moves scrubber, pause video if it's playing
        pauseVideoIfPlaying();

        final float right_side = event.getX();
        // Subtracting the radius here and adding it back in the checks below means the segment
        // tests compare the raw touch x with segment bounds.
        scrubberLeft = right_side - scrubberRadiusInPixels;

        if (currentlyPlayingVideoIndex > -1 && progressbarSegments != null && currentlyPlayingVideoIndex < progressbarSegments.size()) {
            // One event moves the index by at most one segment and never past the last. The
            // runnable is rescheduled each time, so a fast drag publishes only the index reached
            // 200 ms after the last step.
            if (scrubberLeft + scrubberRadiusInPixels > progressbarSegments.get(currentlyPlayingVideoIndex).getEnd()
                    && currentlyPlayingVideoIndex < progressbarSegments.size() - 1) {
                currentlyPlayingVideoIndex++;
                handler.removeCallbacks(UpdateRunnable);
                handler.postDelayed(UpdateRunnable, DELAY_TO_WRITE_TO_DATABASE);
            } else if (scrubberLeft + scrubberRadiusInPixels < progressbarSegments.get(currentlyPlayingVideoIndex).getStart()) {
                currentlyPlayingVideoIndex--;
                handler.removeCallbacks(UpdateRunnable);
                handler.postDelayed(UpdateRunnable, DELAY_TO_WRITE_TO_DATABASE);
            }
        }
        postInvalidate();
        return true;
    }

    /**
     * Add segment to actual rendering list
     */
    public void addSegment(long length, long runningLength, long videoStartTime) {
        if (getVisibility() == View.INVISIBLE) {
            setVisibility(View.VISIBLE);
        }
        progressbarSegments.add(new ProgressbarSegment(length, runningLength, videoStartTime));
        totalTime += length;
        number_of_segments++;
        // Pixels per unit of length across all segments, e.g. width 1000 and totalTime 20000 give
        // 0.05.
        multiplier = width / totalTime;
        postInvalidate();
    }

    public void removeSegment(int selectedIndex) {
        if (selectedIndex < progressbarSegments.size()) {
            // totalTime drops by the stored length of the removed segment before it leaves the
            // list.
            long length = progressbarSegments.get(selectedIndex).length;
            totalTime -= length;
            number_of_segments--;
            progressbarSegments.remove(selectedIndex);
            postInvalidate();
        }
    }

    private void setSelectedSegment(int index) {
        if (progressbarSegments != null) {
            if (progressbarSegments.size() > index && index > -1) {
                ProgressbarSegment progressbarSegment = progressbarSegments.get(index);
                // Puts the scrubber at the segment start less the radius, clamped at 0. Playing
                // time is reset only for the first segment; otherwise the next setProgress
                // recomputes it.
                scrubberLeft = progressbarSegment.getStart() - scrubberRadiusInPixels;
                scrubberLeft = scrubberLeft < 0 ? 0 : scrubberLeft;
                currentlyPlayingVideoIndex = index;
                if (currentlyPlayingVideoIndex == 0) {
                    currentlyPlayingTime = 0;
                }
                postInvalidate();
            }
        }
    }

    public void setProgress(int progress) {
        if (progress >= 0 && progressbarSegments != null && currentlyPlayingVideoIndex >= 0 && currentlyPlayingVideoIndex < progressbarSegments.size()) {

            ProgressbarSegment segment_at_view = progressbarSegments.get(currentlyPlayingVideoIndex);

            //For trimmed videos, relative seek has to be done. So, subtract start time of trim and then move the slider
            if (segment_at_view.isSegmentTrimmed) {
                // For a trimmed segment starting at 3000, progress 5000 becomes 2000, and progress
                // before the trim start clamps to 0.
                progress = (int) (progress - segment_at_view.getVideoStartTime());
                if (progress < 0) {
                    progress = 0;
                }
            }

            if (progressbarSegments.size() > 0) {
                // With start 250, progress 2000 and multiplier 0.05, the scrubber goes to 350.
                scrubberLeft = segment_at_view.getStart() + (progress * multiplier);
                postInvalidate();
            }

            // Overall time is the previous segment's running length plus the progress in the
            // current one, and the first segment uses progress alone.
            int prev_index = currentlyPlayingVideoIndex - 1;

            if (prev_index < 0) {
                currentlyPlayingTime = progress;
            } else {
                currentlyPlayingTime = progressbarSegments.get(prev_index).runningLength + progress;
            }
        }
    }

    // Publishes the selected segment index to the shared player state
    private final Runnable UpdateRunnable = new Runnable() {
        @Override
        public void run() {
            MediaPlayerState.getInstance().setCurrentlyPlayingVideo(currentlyPlayingVideoIndex, SENDER_ID);
        }
    };

    public void clearAllSegments() {
        if (progressbarSegments != null) {
            progressbarSegments.clear();
            number_of_segments = 0;
            totalTime = 0L;
            setVisibility(View.INVISIBLE);
        }
    }

    private void pauseVideoIfPlaying() {
        // A drag pauses playback through the listener; with no listener set, playback is left
        // alone.
        if (listener != null && listener.isVideoPlaying()) listener.pauseVideo();
    }

    @Override
    public void updateCurrentlyPlayingVideoIndex(int senderId) {
        if (senderId != SENDER_ID) {
            // Only changes made elsewhere move the scrubber, because this view's own posts come
            // back tagged with SENDER_ID.
            setSelectedSegment(MediaPlayerState.getInstance().getCurrentlyPlayingVideo());
        }
    }

    public void addSegment(ArrayList<ProgressbarSegment> progressbarSegments, float mutliplier) {
        if (getVisibility() == View.INVISIBLE) {
            setVisibility(View.VISIBLE);
        }

        this.multiplier = mutliplier;
        // Keeps the caller's list itself, so later add and remove calls change it. totalTime is
        // recomputed from the list.
        this.progressbarSegments = progressbarSegments;
        totalTime = 0;
        for (ProgressbarSegment segment : progressbarSegments) {
            totalTime += segment.length;
        }
        this.number_of_segments = progressbarSegments.size();
        postInvalidate();
    }

    public long getCurrentlyPlayingTime() {
        return this.currentlyPlayingTime;
    }

    public interface Listener {
        boolean isVideoPlaying();

        void pauseVideo();
    }
}
