package com.calrilin.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.calrilin.R;

/**
 * The bar of a text overlay on the timeline. It is as wide as the overlay's span in pixels
 * unless its layout params give a width, and its colour shows whether it is selected.
 */
public class Overlay extends View {

    /**
     * In dp, the height of OverlayDragControl.
     */
    private static final int DESIRED_HEIGHT = 48;

    private final Paint mPaint = new Paint();
    private int mStartPx, mEndPx;

    public Overlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInfo(int startPx, int endPx) {
        mStartPx = startPx;
        mEndPx = endPx;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredHeight = (int) (DESIRED_HEIGHT * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(mEndPx - mStartPx, widthMeasureSpec),
                resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(getResources().getColor(isSelected() ? R.color.tout_blue : R.color.light_gray));
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
    }
}
