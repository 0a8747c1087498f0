/*
 * Extends a ListView with three behaviors: vertical overscroll capped at a distance scaled by
 * screen density, a pending "centered position" that the next layout pass scrolls to so that the
 * row sits in the middle of the view, and a listener that is told on finger release whether the
 * list was last pulled past its top or its bottom. setCenteredPosition and
 * smoothScrollToCenteredPosition store the request, and onLayout consumes it. overScrollBy and
 * onOverScrolled feed mLastScrollY, which onTouchEvent reads on ACTION_UP. Child layout can also
 * be switched off through setBlockLayoutChildren.
 */
package com.calrilin.core.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.calrilin.core.util.Logger;

public class OverscrollListView extends ListView {
    private static final String TAG = OverscrollListView.class.getSimpleName();
    private static final int NO_POSITION = -1;
    /**
     * Overscroll cap in dp. init multiplies it by the screen density, so a density of 2.0 gives 40
     * pixels.
     */
    private static final int MAX_Y_OVERSCROLL_DISTANCE = 20;

    /**
     * Stays 0 if getResources returns null in init.
     */
    private int mMaxYOverscrollDistance;
    private boolean mBlockLayoutChildren;

    /**
     * Row to center on the next layout. NO_POSITION (-1) means no request is pending, and onLayout
     * resets it to that value after use.
     */
    private int mCenteredPosition = NO_POSITION;
    private boolean mSmoothScroll = false;

    private boolean mOverscrollVertically;
    /**
     * scrollY from the last onOverScrolled call. It is below 0 after pulling past the top and
     * above 0 after pulling past the bottom.
     */
    private int mLastScrollY;
    private OnOverScrolledListener mOnOverScrolledListener;

    public interface OnOverScrolledListener {
        void onOverScrolledUp();
        void onOverScrolledDown();
    }

    public OverscrollListView(final Context context) {
        this(context, null);
    }

    public OverscrollListView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverscrollListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        final Resources res = getResources();
        if (res != null) {
            final DisplayMetrics metrics = res.getDisplayMetrics();
            final float density = metrics.density;
            mMaxYOverscrollDistance = (int) (density * MAX_Y_OVERSCROLL_DISTANCE);
        }
        mBlockLayoutChildren = false;
        mOverscrollVertically = true;
    }

    public void setBlockLayoutChildren(final boolean blockLayoutChildren) {
        mBlockLayoutChildren = blockLayoutChildren;
    }

    public void setOverscrollVertically(final boolean overscrollVertically) {
        mOverscrollVertically = overscrollVertically;
    }

    public void setOnOverScrolledListener(final OnOverScrolledListener onOverScrolledListener) {
        this.mOnOverScrolledListener = onOverScrolledListener;
    }

    /**
     * Negative positions are ignored. A layout is requested only once the view has been measured;
     * before that, the first layout pass picks up the stored position anyway.
     */
    public void setCenteredPosition(final int position) {
        if (position >= 0) {
            mCenteredPosition = position;
            mSmoothScroll = false;

            if (getMeasuredHeight() != 0) {
                requestLayout();
            }
        }
    }

    /**
     * Same as setCenteredPosition, but onLayout animates with smoothScrollToPositionFromTop
     * instead of jumping.
     */
    public void smoothScrollToCenteredPosition(final int position) {
        if (position >= 0) {
            mCenteredPosition = position;
            mSmoothScroll = true;

            if (getMeasuredHeight() != 0) {
                requestLayout();
            }
        }
    }

    @Override
    protected void layoutChildren() {
        // While blocked, the framework's child layout is skipped, so rows stay where they are
        // during layout passes.
        if (!mBlockLayoutChildren) {
            super.layoutChildren();
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);

        // The request stays pending when there is no adapter or the position is past the adapter's
        // count, and a later layout tries it again.
        if (mCenteredPosition != -1 && getAdapter() != null && mCenteredPosition < getAdapter().getCount()) {
            final View childView = getChildAt(0);
            // With no child laid out yet, the request is kept for the next pass.
            if (childView != null) {
                // The first visible row's height stands in for the target row's height. Example:
                // for a view 800 px tall and a row 200 px tall, top = 400 - 100 = 300.
                final int childHeight = View.MeasureSpec.getSize(childView.getMeasuredHeight()) / 2;
                final int height = (b - t) / 2;
                final int top = height - childHeight;

                if (mSmoothScroll) {
                    smoothScrollToPositionFromTop(mCenteredPosition, top);
                } else {
                    setSelectionFromTop(mCenteredPosition, top);
                }
                // Cleared so later layouts do not scroll back to this row.
                mCenteredPosition = -1;
            }
        }
    }

    /**
     * Only maxOverScrollY is replaced; the horizontal limits and the other arguments pass through
     * unchanged in both branches.
     */
    @SuppressLint("NewApi")
    @Override
    protected boolean overScrollBy(final int deltaX, final int deltaY, final int scrollX, final int scrollY,
                                   final int scrollRangeX, final int scrollRangeY, final int maxOverScrollX,
                                   final int maxOverScrollY, final boolean isTouchEvent) {
        // Use the custom vertical overscroll distance when vertical overscroll is enabled
        return mOverscrollVertically ? super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, mMaxYOverscrollDistance, isTouchEvent) :
                super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                        maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    protected void onOverScrolled(final int scrollX, final int scrollY, final boolean clampedX, final boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        mLastScrollY = scrollY;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                if (mOnOverScrolledListener != null) {
                    // Uses the last recorded scrollY, and a value of 0 calls neither callback. The
                    // event always goes on to the ListView afterwards.
                    if (mLastScrollY < 0) {
                        Logger.i(TAG, "onOverScrolledUp");
                        mOnOverScrolledListener.onOverScrolledUp();
                    } else if (mLastScrollY > 0) {
                        Logger.i(TAG, "onOverScrolledDown");
                        mOnOverScrolledListener.onOverScrolledDown();
                    }
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
