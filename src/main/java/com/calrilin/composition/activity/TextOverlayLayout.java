/*
 * Shows one text overlay's time span as a strip on a timeline, mapping the clip's totalTime
 * milliseconds linearly onto the screen width. init inflates a body and two drag handles, turns
 * the TextOverlay's start and end times into pixels and places the strip with translationX.
 * Dragging the body slides the strip, and dragging a handle resizes it. On release, the pixel
 * edges are turned back into milliseconds and a TextOverlayEvent goes out on the default EventBus.
 * onInterceptTouchEvent only watches events: it feeds the tap detector and sets the drag flag that
 * body moves depend on.
 */
package com.calrilin.composition.activity;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calrilin.R;
import com.calrilin.app.bus.TextOverlayEvent;
import com.calrilin.core.widget.Overlay;
import com.calrilin.core.widget.OverlayDragControl;
import com.calrilin.provider.model.TextOverlay;

import de.greenrobot.event.EventBus;

public class TextOverlayLayout extends FrameLayout implements View.OnTouchListener {
    private Overlay mOverlay;
    private OverlayDragControl mLeft;
    private OverlayDragControl mRight;
    private float screenWidth;
    private long startTime = 0;
    /**
     * Pixels per millisecond of clip time; for example, a 1080 px screen and a 60000 ms clip give
     * 0.018.
     */
    private float  multiplier = 0;
    private long totalTime;
    private int minimum_text_overlay_size;
    /**
     * Index of the pointer that began the current gesture, or -1 when none. The body and both
     * handles share it, so only one of them tracks a gesture at a time.
     */
    private int activePointerIndex = -1;

    private boolean mIsBeingDragged = false;
    private float mLastX = -1;
    private int touchSlop;

    private TextOverlay textOverlay;

    private GestureDetectorCompat gestureDetectorCompat;

    private OnOverlayClickListener overlayClickListener;

    /**
     * Every single tap anywhere in the strip reports position 0 to the listener, and the tap is
     * not consumed because the superclass result is returned.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if(overlayClickListener != null){
                overlayClickListener.onOverlayClicked(0);
            }
            return super.onSingleTapUp(e);
        }
    };

    public TextOverlayLayout(Context context) {
        super(context);
        init();
    }

    /**
     * Fields are set before init because init reads startTime and totalTime to build the default
     * overlay and the scale.
     */
    public TextOverlayLayout(Context context,long _startTime){
        super(context);
        this.startTime = _startTime;
        init();
    }

    public TextOverlayLayout(Context context,long _startTime, long _totalTime){
        super(context);
        this.startTime = _startTime;
        this.totalTime = _totalTime;
        init();
    }

    public TextOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public TextOverlayLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Supplying an existing overlay makes init skip creating a default one and only position it.
     */
    public TextOverlayLayout(Context context,TextOverlay overlay, long _totalTime){
        super(context);
        this.textOverlay = overlay;
        this.totalTime = _totalTime;
        init();
    }

    public TextOverlay getTextOverlay() {
        return textOverlay;
    }

    public void setTextOverlay(TextOverlay textOverlay) {
        this.textOverlay = textOverlay;
    }

    private void init() {
        inflate(getContext(), R.layout.overlay_layout, this);
        mOverlay = (Overlay) findViewById(R.id.overlay);
        mLeft = (OverlayDragControl) findViewById(R.id.left);
        mRight = (OverlayDragControl) findViewById(R.id.right);
        mOverlay.setOnTouchListener(this);
        mLeft.setOnTouchListener(this);
        mRight.setOnTouchListener(this);

        screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        // Must be computed before calculateScreenTime and the minimum size, which both scale by
        // it.
        multiplier = screenWidth / (float)totalTime;
        // A new overlay defaults to 5000 ms, capped at the clip end. With start 58000 and total
        // 60000, the end would be 63000, so the overlay ends at 60000 instead.
        if(textOverlay == null){
            long endTime = startTime + 5000;
            if (endTime > totalTime)
                textOverlay = new TextOverlay(startTime, totalTime);
            else
                textOverlay = new TextOverlay(startTime);
        }
        // Screen positions must exist before the translation and the body's info are set from
        // them.
        calculateScreenTime();
        setTextOverlayInfo();
        mOverlay.setInfo(textOverlay.getScreenStartTime(), textOverlay.getScreenEndTime());
        // Posting the initial state lets subscribers learn of the overlay before any drag.
        EventBus.getDefault().post(new TextOverlayEvent(textOverlay));
        // Smallest width a handle drag may leave, about 54 px with the scale above.
        minimum_text_overlay_size = (int) (3000 * multiplier);//3 sec

        ViewConfiguration config = ViewConfiguration.get(getContext());
        touchSlop = config.getScaledTouchSlop();
        gestureDetectorCompat = new GestureDetectorCompat(getContext(), gestureListener);
    }

    /**
     * Each time is scaled to pixels and truncated to int; 10000 ms at 0.018 px/ms gives 180 px.
     */
    private void calculateScreenTime(){
        textOverlay.setScreenStartTime((int) (textOverlay.getStartTime() * multiplier));
        textOverlay.setScreenEndTime((int) (textOverlay.getEndTime() * multiplier));
    }

    private void setTextOverlayInfo(){
        setTranslationX(textOverlay.getScreenStartTime());
        postInvalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        gestureDetectorCompat.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mLastX = event.getX();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final float x = event.getX();
                final float xDelta = Math.abs(x - mLastX);

                if (Math.abs(xDelta) > touchSlop) {
                    mIsBeingDragged = true;
                }

                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mIsBeingDragged = false;
                break;
            }
        }
        return false;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Dispatches by the id of the touched child, and consumes the event in every case so later
        // moves keep arriving.
        if (v.getId() == R.id.overlay) {
            handleOverlayTouch(event);
        } else if (v.getId() == R.id.left) {
            handleLeftTouch(event);
        } else if (v.getId() == R.id.right) {
            handleRightTouch(event);
        }
        postInvalidate();
        return true;
    }

    /**
     * Centres the strip under the finger's raw X, kept within 0 and screenWidth minus width. With
     * width 200 and a 1080 px screen, a finger at 1050 gives left 950, which overflows, so the
     * strip is set to 880.
     */
    private void handleOverlayTouch(MotionEvent event){
        int currentPointerIndex = event.getActionIndex();
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && currentPointerIndex == activePointerIndex) {
            // Moves below touch slop are ignored, so a tap does not shift the strip.
            if (!mIsBeingDragged) {
                return;
            }else{
                int width = getWidth();
                float left = event.getRawX() - width/2;
                if (left < 0) {
                    setTranslationX(0);
                } else if (left >= 0 && getTranslationX() + width <= screenWidth) {
                    if (left + width > screenWidth) {
                        setTranslationX(screenWidth - width);
                    } else {
                        setTranslationX(left);
                    }
                } else {
                    setTranslationX(screenWidth - width);
                }
                // Times are refreshed on every move, so an event is posted for each drag step.
                updateCurrentTextoverlayInfo();
            }
        }else if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
            activePointerIndex = event.getActionIndex();
        } else if(event.getActionMasked() == MotionEvent.ACTION_UP && currentPointerIndex == activePointerIndex){
            updateCurrentTextoverlayInfo();
            activePointerIndex = -1;
        }
    }

    /**
     * The right edge follows the finger, so the new width is raw X minus the strip's left edge.
     * With translation 100, width 200 and a finger at 400, right is 100 and the new width is 300.
     */
    private void handleRightTouch(MotionEvent event){
        int currentPointerIndex = event.getActionIndex();
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && currentPointerIndex == activePointerIndex) {
            int width = getWidth();
            float right = event.getRawX() - (width + getTranslationX());
            int newWidth = (int) (width + right);
            ViewGroup.LayoutParams params = mOverlay.getLayoutParams();
            // A width that would cross the screen edge is cut to reach exactly the edge. A width
            // at or below the minimum leaves the params unchanged.
            if(newWidth > minimum_text_overlay_size && (getTranslationX() + newWidth) < screenWidth){
                params.width = newWidth;
            }else if(newWidth > minimum_text_overlay_size){
                params.width = (int) (screenWidth - getTranslationX());
            }
            mOverlay.setLayoutParams(params);
            mOverlay.invalidate();
        }else if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
            activePointerIndex = event.getActionIndex();
        } else if(event.getActionMasked() == MotionEvent.ACTION_UP && currentPointerIndex == activePointerIndex){
            // The right handle converts pixels to times only on release, not while dragging.
            updateCurrentTextoverlayInfo();
            activePointerIndex = -1;
        }
    }

    /**
     * The left edge follows the finger while the right edge stays put, so newLeft works out to the
     * raw X. With translation 300, width 200 and a finger at 250, the new width is 250 and newLeft
     * is 250.
     */
    private void handleLeftTouch(MotionEvent event){
        int currentPointerIndex = event.getActionIndex();
        float left = getTranslationX();
        int width = getWidth();
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && currentPointerIndex == activePointerIndex) {
            left = left - event.getRawX();
            int newWidth = (int) (width + left);
            float newLeft = getTranslationX() + (width - newWidth);
            ViewGroup.LayoutParams params = mOverlay.getLayoutParams();
            // Position and width change together, and only when the width stays above the minimum,
            // so the right edge never moves.
            if (newWidth > minimum_text_overlay_size){
                params.width = newWidth;
                mOverlay.setLayoutParams(params);
                setTranslationX(newLeft);
            }
            mOverlay.invalidate();
        }else if(event.getActionMasked() == MotionEvent.ACTION_DOWN){
            activePointerIndex = event.getActionIndex();
        } else if(event.getActionMasked() == MotionEvent.ACTION_UP && currentPointerIndex == activePointerIndex){
            updateCurrentTextoverlayInfo();
            activePointerIndex = -1;
        }
    }

    /**
     * Reads the strip's pixel span back as times. With left 180, width 270, a 1080 px screen and a
     * 60000 ms clip, the span becomes 10000 to 25000 ms.
     */
    private void updateCurrentTextoverlayInfo(){
        float left = getTranslationX();
        float width = getWidth();
        float right = left + width;
        textOverlay.setStartTime(convertPixelsToTimeInMs(left));
        textOverlay.setEndTime(convertPixelsToTimeInMs(right));
        EventBus.getDefault().post(new TextOverlayEvent(textOverlay));
    }

    private long convertPixelsToTimeInMs(float pixel_time){
        // Inverse of multiplier; the product is truncated toward zero when cast to long.
        return (long) (((float) totalTime/(float)screenWidth)*pixel_time);
    }


    public void setOnOverlayClickListener(OnOverlayClickListener overlayClickListener){
        this.overlayClickListener = overlayClickListener;
    }



    public void setOverlaySelectedState(boolean isOverlaySelected){
        // Both selection methods guard against mOverlay being null.
        if(this.mOverlay != null){
            this.mOverlay.setSelected(isOverlaySelected);
        }
    }

    public boolean isOverlaySelected(){
        return this.mOverlay != null ? this.mOverlay.isSelected() : false;
    }

    /**
     * Implementations receive the overlay's position, which this layout always reports as 0.
     */
    public interface OnOverlayClickListener{
        void onOverlayClicked(int overlayPosition);
    }
}
