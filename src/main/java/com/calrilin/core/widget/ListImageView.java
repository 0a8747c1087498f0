package com.calrilin.core.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * This is a variant of AsyncImageView which blocks the relayout requested while an image drawable is set,
 * as long as the view is fixed in size (see setFixedSized()). So images are always set fixed in size and
 * the content size can change inside a fixed size.
 */
public class ListImageView extends AsyncImageView {

    private boolean mIsDrawableSet = false;
    /**
     * True by default, so layout blocking is on unless setFixedSized(false) is called.
     */
    private boolean mIsFixedSize = true;
    private boolean mBlockLayout = false;

    public ListImageView(Context context) {
        this(context, null);
    }

    public ListImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFixedSized(boolean fixedSized) {
        mIsFixedSize = fixedSized;
    }

    public boolean isDrawableSet() {
        return mIsDrawableSet;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Never set back to false in this class, even when a null drawable is set.
        mIsDrawableSet = true;
        // The block must be set before super.setImageDrawable so the layout request it makes is
        // dropped. It is cleared right after, so later requests go through.
        blockLayoutIfPossible();
        super.setImageDrawable(drawable);
        mBlockLayout = false;
    }

    @Override
    public void requestLayout() {
        // Only requests made during setImageDrawable on a fixed-size view are dropped.
        if (!mBlockLayout) {
            super.requestLayout();
        }
    }

    private void blockLayoutIfPossible() {
        if (mIsFixedSize) {
            mBlockLayout = true;
        }
    }

}
