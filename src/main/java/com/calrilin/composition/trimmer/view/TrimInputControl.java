/*
 * A video trimming control that stacks a row of nine thumbnail views above a range seek bar whose
 * values are milliseconds of the video. The constructor builds the thumbnail row, and each measure
 * pass sizes it to one ninth of the width. setVideoInfo stores the path and duration, creates the
 * seek bar and forwards its drag changes to the TrimControlListener. generateThumbnails needs
 * setVideoInfo first and fills mThumbnails with frames scaled to the measured thumbnail size.
 * setThumbnails then copies them into the views, so it should only follow a successful
 * generateThumbnails.
 */
package com.calrilin.composition.trimmer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrilin.R;

import java.util.ArrayList;

/**
 * <p>This class handles thumbnails of the source video and side marker bars to
 * construct a range seek bar for the video trimming activity.</p>
 */
public class TrimInputControl extends RelativeLayout {

    public interface VideoFrameLoaderListener {
        /**
         * Callback after a video thumbnail image is loaded.
         */
        void onVideoFrameLoaded(int numVideoFrames);
    }

    public interface TrimControlListener {

        /**
         * Called when the user selected a new time by dragging a thumb.
         */
        void onRangeSeekBarValueChanged(Long minValue, Long maxValue, boolean minThumb, boolean maxThumb);

    }

    /**
     * Count of thumbnails; it also divides the control width into the thumbnail size and the video
     * duration into evenly spaced frame times.
     */
    public static final int COUNT_PREVIEW_IMAGES = 9;

    // 1s minimum duration
    private static final long MIN_DURATION = 1000;

    private Context mContext = null;

    /**
     * Stays -1 until the first onMeasure, then holds width / COUNT_PREVIEW_IMAGES;
     * generateThumbnails leaves frames unscaled while it is not positive.
     */
    private int mThumbnailSquaredDimen = -1;

    private LinearLayout mLayoutThumbnails = null;
    private VideoTrimmerRangeSeekBar<Long> mVideoRangeSeekBar = null;

    /**
     * Views are in left-to-right order and share indexes with mThumbnails, which setThumbnails
     * relies on.
     */
    private final ArrayList<ImageView> mThumbnailImageViewsList = new ArrayList<ImageView>();
    private final ArrayList<Bitmap> mThumbnails = new ArrayList<Bitmap>();

    /**
     * -1 marks that setVideoInfo has not run yet; generateThumbnails checks for it.
     */
    private long mVideoDuration = -1;

    private String mVideoPath = null;

    private TrimControlListener mListener = null;

    public TrimInputControl(final Context context) {
        this(context, null);
    }

    public TrimInputControl(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrimInputControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        // the scrubber thumb width is used as side margin for the thumbnails
        final Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.left_scrubber);
        final int marginWidth = bm.getWidth();

        // init layout params for the thumbnails container
        final RelativeLayout.LayoutParams imagesLayoutParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        imagesLayoutParams.leftMargin = marginWidth;
        imagesLayoutParams.rightMargin = marginWidth;

        // create thumbnails container
        mLayoutThumbnails = new LinearLayout(context);
        mLayoutThumbnails.setId(R.id.trimmer_layout_thumbnails);
        // A weight sum of zero makes LinearLayout use the children's total weight (9 × 0.1), so
        // spare width is split equally among the nine views.
        mLayoutThumbnails.setWeightSum(0);
        mLayoutThumbnails.setOrientation(LinearLayout.HORIZONTAL);
        mLayoutThumbnails.setLayoutParams(imagesLayoutParams);
        addView(mLayoutThumbnails);

        //initialize image views
        initializeImageViews(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

        // calculate the images height
        final int previewImageHeight = availableWidth / COUNT_PREVIEW_IMAGES;
        mThumbnailSquaredDimen = previewImageHeight;

        // measure and align mLayoutThumbnails
        if(mLayoutThumbnails != null){
            final RelativeLayout.LayoutParams imagesLayoutParams = (RelativeLayout.LayoutParams) mLayoutThumbnails
                    .getLayoutParams();
            if(imagesLayoutParams != null){
                // The thumbnail row's height is set before super.onMeasure, so that pass measures
                // the children with the new square size.
                imagesLayoutParams.height = previewImageHeight;
                mLayoutThumbnails.setLayoutParams(imagesLayoutParams);
            }
        }

        setMeasuredDimension(availableWidth, availableHeight);

        // set the control dimensions
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if(layoutParams != null){
            layoutParams.width = availableWidth;
            layoutParams.height = availableHeight;
            setLayoutParams(layoutParams);
        }

        // RelativeLayout.onMeasure measures the children and records the final measured size
        // itself.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void initializeImageViews(final Context context){
        for(int resourceId = 0; resourceId < COUNT_PREVIEW_IMAGES; resourceId++){
            // This runs in the constructor before any measure, so the height is still -1, which is
            // MATCH_PARENT; each view then fills the row height set in onMeasure.
            final LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, mThumbnailSquaredDimen);
            params.weight = 0.1f;
            // Every view except the last gets a 5 px gap on its right.
            if (resourceId < COUNT_PREVIEW_IMAGES - 1) {
                params.rightMargin = 5;
            } else {
                params.rightMargin = 0;
            }
            final ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(params);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            mLayoutThumbnails.addView(imageView);
            mThumbnailImageViewsList.add(imageView);
        }
    }

    /**
     * Set the listener to get notified of events.
     * @param listener
     */
    public void setOnTrimControlListener(final TrimControlListener listener){
        mListener = listener;
    }

    /**
     * Set the video information.
     * @param absoluteFilePath   Absolute file path of the video.
     * @param videoDuration      Total duration of the video.
     * @param maxDuration        Maximum duration that can be selected.
     * @param startRemovedTime   Selected start time, or -1 to keep the default.
     * @param endRemovedTime     Selected end time.
     */
    public void setVideoInfo(final String absoluteFilePath,
                             final long videoDuration,
                             final long maxDuration,
                             final long startRemovedTime,
                             final long endRemovedTime) {

        mVideoPath = absoluteFilePath;
        mVideoDuration = videoDuration;

        // create range seek bar
        mVideoRangeSeekBar = new VideoTrimmerRangeSeekBar<>(
                0L,
                mVideoDuration,
                MIN_DURATION,
                maxDuration,
                mContext);
        mVideoRangeSeekBar.setId(R.id.trimmer_range_seekbar);
        // Notifying while dragging forwards each intermediate value, not just the value on
        // release.
        mVideoRangeSeekBar.setNotifyWhileDragging(true);
        mVideoRangeSeekBar.setOnRangeSeekBarChangeListener(
                new VideoTrimmerRangeSeekBar.OnRangeSeekBarChangeListener<Long>() {

                @Override
                public void onRangeSeekBarValueChanged(
                        final VideoTrimmerRangeSeekBar<?> bar,
                        final Long minValue,
                        final Long maxValue,
                        final boolean isMinValChanged,
                        final boolean isMaxValChanged) {
                    // Changes made before a listener is set are dropped.
                    if (mListener != null) {
                        mListener.onRangeSeekBarValueChanged(minValue, maxValue, isMinValChanged, isMaxValChanged);
                    }
                }
            });


        // -1 keeps the bar's default start of 0.
        if (startRemovedTime != -1) {
            mVideoRangeSeekBar.setSelectedMinValue(startRemovedTime);
        }

        // Integer.MAX_VALUE keeps the bar's default end.
        if (endRemovedTime != Integer.MAX_VALUE) {
            mVideoRangeSeekBar.setSelectedMaxValue(endRemovedTime);
        }

        // An end of 0 with a known duration is replaced by the full length, undoing the zero set
        // just above; for example, 0 with 12000 ms selects up to 12000.
        if (endRemovedTime == 0 && videoDuration > 0) {
            mVideoRangeSeekBar.setSelectedMaxValue(videoDuration);
        }

        final RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        // Placed below the thumbnail row by the row's id, so the row must already have its id.
        parms.addRule(RelativeLayout.BELOW, mLayoutThumbnails.getId());

        mVideoRangeSeekBar.setLayoutParams(parms);
        addView(mVideoRangeSeekBar);
    }

    /**
     * Extracts the preview frames of the video with a MediaMetadataRetriever.
     * @param videoFrameLoaderListener is notified after each video frame has been loaded
     */
    public boolean generateThumbnails(final VideoFrameLoaderListener videoFrameLoaderListener) {
        // Returns false without touching the retriever when setVideoInfo has not supplied a path
        // and duration.
        if ((mVideoPath != null) && (mVideoDuration != -1)) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(mVideoPath);
            } catch (final Exception e) {
                e.printStackTrace();
                return false;
            }
            try {
                for (int i = 0; i < COUNT_PREVIEW_IMAGES; i++) {
                    try {
                        // offset the thumbnail time bounds to skip the first frame
                        long frameTime = 500 + (mVideoDuration * i / COUNT_PREVIEW_IMAGES);
                        // For clips shorter than 500 ms the time is capped at the duration; for
                        // example, 300 ms gives 300.
                        if (frameTime > mVideoDuration) {
                            frameTime = mVideoDuration;
                        }
                        // getFrameAtTime takes microseconds, while the durations here are
                        // milliseconds.
                        final long frameTimeInMicroSec = frameTime * 1000;

                        Bitmap bmpOriginal = retriever.getFrameAtTime(frameTimeInMicroSec);
                        Bitmap bmpScaled = null;

                        if (bmpOriginal != null) {
                            if (mThumbnailSquaredDimen > 0) {
                                final int originalImageWidth = bmpOriginal.getWidth();
                                final int originalImageHeight = bmpOriginal.getHeight();
                                int scaledImageWidth, scaledImageHeight;
                                // The shorter side is scaled to the thumbnail size and the aspect
                                // ratio kept; 1920×1080 with size 100 gives 177×100, and the
                                // CENTER_CROP views then crop it square.
                                if (originalImageWidth > originalImageHeight) {
                                    scaledImageWidth = (mThumbnailSquaredDimen * originalImageWidth) / originalImageHeight;
                                    scaledImageHeight = mThumbnailSquaredDimen;
                                } else {
                                    scaledImageWidth = mThumbnailSquaredDimen;
                                    scaledImageHeight = (mThumbnailSquaredDimen * originalImageHeight) / originalImageWidth;
                                }
                                bmpScaled = Bitmap.createScaledBitmap(bmpOriginal, scaledImageWidth, scaledImageHeight, false);
                                // The full-size frame is recycled once a scaled copy is made, so
                                // that only the small bitmap is kept.
                                bmpOriginal.recycle();
                            } else {
                                bmpScaled = bmpOriginal;
                            }
                        }
                        // A frame that could not be read is stored as null, so the indexes still
                        // line up with the image views.
                        mThumbnails.add(i, bmpScaled);
                        // report the loading progress
                        if(videoFrameLoaderListener != null){
                            videoFrameLoaderListener.onVideoFrameLoaded(i + 1);
                        }
                    } catch (final Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            } finally {
                try {
                    retriever.release();
                } catch (final java.io.IOException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Set auto generated thumbnails.
     */
    public void setThumbnails() {
        // Reads all nine entries of mThumbnails, so the list must hold at least that many.
        for (int i = 0; i < COUNT_PREVIEW_IMAGES; i++) {
            final ImageView ivImageFrame = mThumbnailImageViewsList.get(i);
            if (ivImageFrame != null) {
                // A null frame leaves that view's current image in place.
                if (mThumbnails.get(i) != null) ivImageFrame.setImageBitmap(mThumbnails.get(i));
            }
        }
    }

    /**
     * Get the minimum selected time.
     * @return The time in milliseconds.
     */
    public long getSelectedMinTime() {
        if (mVideoRangeSeekBar != null) {
            return mVideoRangeSeekBar.getSelectedMinValue();
        }

        // -1 means no seek bar exists yet, because setVideoInfo has not run.
        return -1;
    }

    /**
     * Get the maximum selected time.
     * @return The time in milliseconds.
     */
    public long getSelectedMaxTime() {
        if (mVideoRangeSeekBar != null) {
            return mVideoRangeSeekBar.getSelectedMaxValue();
        }
        // -1 means no seek bar exists yet, because setVideoInfo has not run.
        return -1;
    }

    /**
     * Get the time difference between the start and the end marker.
     * @return The time in milliseconds.
     */
    public long getSelectTotalTime() {
        if (mVideoRangeSeekBar != null) {
            // For example, a selection from 2000 to 7000 returns 5000; -1 is returned before
            // setVideoInfo.
            return mVideoRangeSeekBar.getSelectedMaxValue() - mVideoRangeSeekBar.getSelectedMinValue();
        }
        return -1;
    }
}
