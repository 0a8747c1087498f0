/*
 * Watches global layout passes to tell whether the soft keyboard is showing, then slides a chosen
 * descendant view up out of sight while it is and back down when it is not. The view is named by a
 * styled XML attribute read in the constructor, and only when one is given is a layout listener
 * built; that listener is re-registered on attach and removed on detach. Each animation carries a
 * listener that sets visibility at its start or end and drops the shared duration from the first
 * 500 ms to 200 ms once any animation ends.
 */
package com.calrilin.core.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.calrilin.R;

public class KeyboardDetectLinearLayout extends LinearLayout {

    private static final int ANIMATION_DURATION = 200;
    private static final int FIRST_ANIMATION_DURATION = 500;
    private static final int KEYBOARD_HEIGHT_MIN = 100;

    private int mAnimationDuration = FIRST_ANIMATION_DURATION;
    /**
     * -1 means no view was configured; the layout listener is installed only when the attribute
     * replaced it.
     */
    private int mViewToHideResourceId = -1;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    public KeyboardDetectLinearLayout(Context context) {
        this(context, null, 0);
    }

    public KeyboardDetectLinearLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KeyboardDetectLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Styled attributes are skipped in the layout editor, so no listener is installed there.
        if(!isInEditMode()) {
            TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.KeyboardDetectLinearLayout);
            if (attrsArray != null) {
                final int N = attrsArray.getIndexCount();
                int attr;
                for (int i = 0; i < N; i++) {
                    attr = attrsArray.getIndex(i);
                    switch (attr) {
                        // Attribute index 0: the view to hide while the keyboard is shown
                        case 0:
                            mViewToHideResourceId = attrsArray.getResourceId(attr, 0);
                            break;
                    }
                }
                attrsArray.recycle();
            }
            if (mViewToHideResourceId != -1) {
                setupViewTreeObserver();
            }
        }
    }

    /**
     * Non-static so that a finished animation can shorten the enclosing layout's
     * mAnimationDuration.
     */
    public class VisibilityAnimationListener implements Animator.AnimatorListener {

        private View mViewToHide;
        private boolean mShowView = false;

        public VisibilityAnimationListener(View viewToHide, boolean isShown) {
            mViewToHide = viewToHide;
            mShowView = isShown;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            // Showing makes the view visible before it slides back in, while hiding sets GONE only
            // after the slide ends, so the view stays visible while it moves.
            if(mShowView) {
                mViewToHide.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            mAnimationDuration = ANIMATION_DURATION;
            if(!mShowView) {
                mViewToHide.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // Do Nothing
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
            // Do Nothing
        }
    }

    private void setupViewTreeObserver() {
        ViewTreeObserver v = getViewTreeObserver();
        if (v != null) {
            mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();

                    getWindowVisibleDisplayFrame(r);

                    View rootView = getRootView();
                    // findViewById searches only this layout and its descendants, so the view to
                    // hide must sit inside it; if it is not found, nothing is animated.
                    final View viewToHide = findViewById(mViewToHideResourceId);

                    if(rootView != null && viewToHide != null) {
                        // Root height minus the visible frame height, e.g. a 1920px root with an
                        // 1100px visible frame gives 820, above the 100px threshold, so the
                        // keyboard counts as shown.
                        int heightDiff = rootView.getHeight() - (r.bottom - r.top);
                        boolean isKeyboardVisible = heightDiff > KEYBOARD_HEIGHT_MIN;

                        // An animation starts on every layout pass, not only when the keyboard
                        // state changes, so repeated passes restart the slide toward the same
                        // target.
                        if (isKeyboardVisible) {
                            ValueAnimator hideAnimation = ObjectAnimator.ofFloat(viewToHide, "y", -700.f);
                            hideAnimation.setDuration(mAnimationDuration);
                            hideAnimation.setInterpolator(new LinearInterpolator());
                            hideAnimation.addListener(new VisibilityAnimationListener(viewToHide, false));
                            hideAnimation.start();
                        } else {
                            ValueAnimator showAnimation = ObjectAnimator.ofFloat(viewToHide, "y", 0.f);
                            showAnimation.setDuration(mAnimationDuration);
                            showAnimation.setInterpolator(new LinearInterpolator());
                            showAnimation.addListener(new VisibilityAnimationListener(viewToHide, true));
                            showAnimation.start();
                        }
                    }
                }
            };
            v.addOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing before adding keeps the listener from being registered twice when the view is
        // attached again.
        if (mGlobalLayoutListener != null) {
            ViewTreeObserver v = getViewTreeObserver();
            v.removeGlobalOnLayoutListener(mGlobalLayoutListener);
            v.addOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mGlobalLayoutListener != null) {
            getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
        }
        super.onDetachedFromWindow();
    }
}
