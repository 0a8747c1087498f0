/*
 * Sizes an image view to a 16:9 box from the width it is offered, ignoring the height spec, and
 * scales its image with center-crop to fill that box.
 */
package com.calrilin.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class WideScreenImage extends AsyncImageView {

    public WideScreenImage(final Context context) {
        this(context, null);
    }

    public WideScreenImage(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WideScreenImage(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // The division comes first, so the height is rounded down to a multiple of 9. For example,
        // a width of 1080 gives 67 * 9 = 603, not 607.
        final int height = (width / 16) * 9;

        setMeasuredDimension(width, height);

        // The layout params get the same size, and the parent class is then measured with EXACTLY
        // specs of that size.
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = height;
            layoutParams.width = width;
            setLayoutParams(layoutParams);
        }

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
