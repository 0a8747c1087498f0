package com.calrilin.core.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton for list rows. It takes no focus, so the row around it still receives item clicks,
 * and like ListImageView it drops the relayout requested while its drawable is set.
 */
public class ListImageButton extends ImageButton {

    private boolean mBlockLayout = false;

    public ListImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(false);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        mBlockLayout = true;
        super.setImageDrawable(drawable);
        mBlockLayout = false;
    }

    @Override
    public void requestLayout() {
        if (!mBlockLayout) {
            super.requestLayout();
        }
    }
}
