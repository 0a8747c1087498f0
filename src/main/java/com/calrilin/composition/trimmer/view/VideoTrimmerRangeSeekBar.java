/*
 * Keeps the absolute bounds and both selected ends as doubles, and after construction changes the
 * selection only through moveMin and moveMax, so the length limits hold after every step. Values
 * go back out in the caller's Number type. A touch sequence picks a thumb on down, moves it on
 * each move, and reports on release or cancel, and also on each move when notifying while dragging
 * is on. The setters never notify.
 */
package com.calrilin.composition.trimmer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.calrilin.R;

/**
 * Two-thumb seek bar over the range absoluteMin..absoluteMax. The selection stays at least
 * minRange and at most maxRange long: a thumb that is moved pushes the other one along. The thumbs
 * are drawn outside the track, one scrubber width on each side, so the track lines up with the
 * thumbnails that TrimInputControl places with that width as side margins.
 */
public class VideoTrimmerRangeSeekBar<T extends Number> extends View {

    /**
     * In every call made here exactly one of the two flags is true, telling which thumb the
     * gesture moved.
     */
    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValueChanged(VideoTrimmerRangeSeekBar<?> bar, T minValue, T maxValue,
                                        boolean isMinValueChanged, boolean isMaxValueChanged);
    }

    private static final int NO_THUMB = 0, MIN_THUMB = 1, MAX_THUMB = 2;

    /**
     * Kept only for its runtime type, which decides the boxed type toValue returns.
     */
    private final T mAbsoluteMinValue;
    private final double mAbsoluteMin, mAbsoluteMax, mMinRange, mMaxRange;
    private double mSelectedMin, mSelectedMax;

    private final Bitmap mThumb;
    private final Paint mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mPressedThumb = NO_THUMB;
    private boolean mNotifyWhileDragging = false;
    private OnRangeSeekBarChangeListener<T> mListener;

    public VideoTrimmerRangeSeekBar(T absoluteMinValue, T absoluteMaxValue, T minRange, T maxRange,
                                    Context context) {
        super(context);
        mAbsoluteMinValue = absoluteMinValue;
        mAbsoluteMin = absoluteMinValue.doubleValue();
        mAbsoluteMax = absoluteMaxValue.doubleValue();
        mMinRange = minRange.doubleValue();
        mMaxRange = maxRange.doubleValue();
        mSelectedMin = mAbsoluteMin;
        // For bounds 0..60000 and a maxRange of 15000 the first selection is 0..15000; a shorter
        // absolute range ends it at absoluteMax.
        mSelectedMax = Math.min(mAbsoluteMax, mAbsoluteMin + mMaxRange);
        // The one bitmap serves both thumbs; its width is the side padding of the track and its
        // height the view's preferred height.
        mThumb = BitmapFactory.decodeResource(getResources(), R.drawable.left_scrubber);
        mRangePaint.setColor(getResources().getColor(R.color.tout_blue));
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        mNotifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        mListener = listener;
    }

    public T getSelectedMinValue() {
        return toValue(mSelectedMin);
    }

    /**
     * Clamped like a drag, and the other end may be pushed, but no listener is called.
     */
    public void setSelectedMinValue(T value) {
        moveMin(value.doubleValue());
    }

    public T getSelectedMaxValue() {
        return toValue(mSelectedMax);
    }

    public void setSelectedMaxValue(T value) {
        moveMax(value.doubleValue());
    }

    private void moveMin(double value) {
        mSelectedMin = clamp(value, mAbsoluteMin, mAbsoluteMax - mMinRange);
        // With bounds 0..60000, minRange 3000, maxRange 15000 and a selection of 0..15000,
        // moveMin(20000) keeps 20000 and pushes the max from 15000 up to 23000.
        mSelectedMax = clamp(mSelectedMax, mSelectedMin + mMinRange,
                Math.min(mAbsoluteMax, mSelectedMin + mMaxRange));
        invalidate();
    }

    private void moveMax(double value) {
        mSelectedMax = clamp(value, mAbsoluteMin + mMinRange, mAbsoluteMax);
        // Mirrors moveMin: from 20000..23000, moveMax(5000) keeps 5000 and pulls the min down to
        // 2000, so the selection is still minRange long.
        mSelectedMin = clamp(mSelectedMin, Math.max(mAbsoluteMin, mSelectedMax - mMaxRange),
                mSelectedMax - mMinRange);
        invalidate();
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double value) {
        // Values are handed out in the type of the bounds given to the constructor.
        if (mAbsoluteMinValue instanceof Long) {
            return (T) Long.valueOf(Math.round(value));
        } else if (mAbsoluteMinValue instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        }
        return (T) Double.valueOf(value);
    }

    private float valueToX(double value) {
        int padding = mThumb.getWidth();
        // With width 500, a 50-pixel thumb and bounds 0..60000, the value 30000 lands at 50 + 0.5
        // * 400 = 250.
        return (float) (padding + (value - mAbsoluteMin) / (mAbsoluteMax - mAbsoluteMin)
                * (getWidth() - 2 * padding));
    }

    private double xToValue(float x) {
        int padding = mThumb.getWidth();
        // Inverse of valueToX; a finger beyond either end of the track gives that end's bound.
        double ratio = (x - padding) / (getWidth() - 2 * padding);
        return mAbsoluteMin + clamp(ratio, 0, 1) * (mAbsoluteMax - mAbsoluteMin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width comes from the parent; height asks for the thumb's height, within what the height
        // spec allows.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(mThumb.getHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float minX = valueToX(mSelectedMin);
        float maxX = valueToX(mSelectedMax);
        int height = getHeight();
        // The selected range is a band across the middle, between the two thumbs.
        canvas.drawRect(minX, height / 3, maxX, height * 2 / 3, mRangePaint);
        // The min thumb lies wholly left of minX and the max thumb wholly right of maxX, so
        // neither covers the band.
        canvas.drawBitmap(mThumb, minX - mThumb.getWidth(), 0, null);
        canvas.drawBitmap(mThumb, maxX, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The finger holds a thumb by its middle, half a thumb outside the value it sets.
        float halfThumb = mThumb.getWidth() / 2f;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb takes the gesture.
                float minDistance = Math.abs(x - (valueToX(mSelectedMin) - halfThumb));
                // Distances go to each thumb's centre; on a tie the min thumb wins.
                float maxDistance = Math.abs(x - (valueToX(mSelectedMax) + halfThumb));
                mPressedThumb = minDistance <= maxDistance ? MIN_THUMB : MAX_THUMB;
                setPressed(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPressedThumb != NO_THUMB) {
                    moveThumb(x, halfThumb);
                    if (mNotifyWhileDragging) {
                        notifyListener();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPressedThumb != NO_THUMB) {
                    notifyListener();
                    // Cleared only after notifying, since notifyListener reads it to set the
                    // flags.
                    mPressedThumb = NO_THUMB;
                }
                setPressed(false);
                break;
        }
        // Consuming the down event is what makes the move, up and cancel events of the gesture
        // arrive here.
        return true;
    }

    private void moveThumb(float x, float halfThumb) {
        if (mPressedThumb == MIN_THUMB) {
            moveMin(xToValue(x + halfThumb));
        } else {
            // The max thumb's inner edge is on its left, so the offset is subtracted instead of
            // added.
            moveMax(xToValue(x - halfThumb));
        }
    }

    private void notifyListener() {
        if (mListener != null) {
            mListener.onRangeSeekBarValueChanged(this, getSelectedMinValue(), getSelectedMaxValue(),
                    mPressedThumb == MIN_THUMB, mPressedThumb == MAX_THUMB);
        }
    }
}
