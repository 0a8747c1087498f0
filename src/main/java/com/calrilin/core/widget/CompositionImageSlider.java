/*
 * An image view that loads like AsyncImageView and can also take a bitmap directly, with a width
 * set in code from a content size plus fixed padding.
 */
package com.calrilin.core.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class CompositionImageSlider extends AsyncImageView {

    private int mSize;

    public CompositionImageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompositionImageSlider(Context context) {
        super(context);
    }

    public CompositionImageSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Width becomes size plus 16dp in pixels, e.g. size 200 at density 2 gives 232; layout params
     * must already exist.
     */
    public void setSize(int size) {
        mSize = size;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        getLayoutParams().width = mSize + (int)(16 * displayMetrics.density);
        requestLayout();
    }

    public void setImage(Bitmap image) {
        setImageBitmap(image);
    }
}
