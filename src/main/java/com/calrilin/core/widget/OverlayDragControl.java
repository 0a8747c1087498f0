/*
 * A small drag handle drawn as two parallel vertical white lines, 10dp by 48dp by default. Density
 * read in init drives both the default size and the line positions worked out in onMeasure, which
 * onDraw then uses. It consumes every touch and reports a hit rectangle larger than its bounds.
 */
package com.calrilin.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.calrilin.R;

public class OverlayDragControl extends View {

    /**
     * Stroke width is in raw pixels, unlike the other sizes, which are scaled by density.
     */
    private static final int STROKE_WIDTH = 2;
    private static final int INCREASED_TAP_TARGET = 20;
    private static final int DESIRED_HEIGHT = 48;
    private static final int DESIRED_WIDTH = 10;
    private float firstX;
    private float secondX;
    private float firstStartY;
    private float secondStartY;
    private float firstEndY;
    private float secondEndY;
    private Rect mRect = new Rect();
    private Paint mLinePaint;
    private float displayDensity;

    public OverlayDragControl(Context context) {
        super(context);
        init();
    }

    public OverlayDragControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OverlayDragControl(Context context, AttributeSet attrs, int defStyleRes) {
        super(context, attrs, defStyleRes);
        init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Try for a width based on our minimum
        int desiredWidth = (int) (DESIRED_WIDTH * displayDensity);
        // At density 3 the defaults are 30 by 144 pixels, used unless the parent fixes the size or
        // caps it lower.
        int desiredHeight = (int) (DESIRED_HEIGHT * displayDensity);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        //Measure Width
        int width, height;
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }
        mRect.set(0, 0, width, height);

        // Lines sit 4dp and 6dp from the left edge and run from 8dp below the top to 8dp above the
        // bottom. At density 3 and height 144 that gives x 12 and 18 and y from 24 to 120.
        firstX = 4 * displayDensity;
        secondX = 6 * displayDensity;
        firstStartY = firstX * 2; //Starting padding
        secondStartY = firstStartY;
        firstEndY = height - firstStartY;
        secondEndY = firstEndY;
        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }


    private void init() {

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(getResources().getColor(R.color.white));
        mLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mLinePaint.setStrokeWidth(STROKE_WIDTH);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Density must be set before the first measure, which is why every constructor calls init.
        displayDensity = displayMetrics.density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLine(firstX, firstStartY, firstX, firstEndY, mLinePaint);
        canvas.drawLine(secondX, secondStartY, secondX, secondEndY, mLinePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //re draw
        postInvalidate();
        // Returning true keeps the whole gesture with this view; the event changes nothing and
        // only triggers a redraw.
        return true;
    }


    @Override
    public void getHitRect(Rect outRect) {
        super.getHitRect(outRect);
        // Extends the rectangle 20dp to the left and 20dp below the real bounds, e.g. 60 pixels at
        // density 3. Top and right stay unchanged, and the rectangle filled by the super call is
        // overwritten.
        outRect.set((int) (getLeft() - (INCREASED_TAP_TARGET * displayDensity)),
                getTop(),
                getRight(),
                (int) (getBottom() + (INCREASED_TAP_TARGET * displayDensity)));
    }
}
