/*
 * A DrawerLayout that can be fixed open by a boolean XML attribute read at construction.
 * setupDrawer, called afterwards with the action bar and toggle, sets up either a locked-open
 * drawer with no scrim and no listener or a normal closable one. While locked, touch and key
 * events are refused.
 */
package com.calrilin.core.widget;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.calrilin.R;

public class LockableDrawerLayout extends DrawerLayout {

    /**
     * Assigned only in the constructor from the attribute, so it cannot change after inflation.
     */
    private boolean mShouldLockDrawer = false;
    private int mGravity = Gravity.START;

    public LockableDrawerLayout(Context context) {
        this(context, null, 0);
    }

    public LockableDrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LockableDrawerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if(!isInEditMode()) {
            TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.tout_drawer_layout);
            if (attrsArray != null) {
                final int N = attrsArray.getIndexCount();
                int attr;
                for (int i = 0; i < N; i++) {
                    attr = attrsArray.getIndex(i);
                    switch (attr) {
                        // Attribute index 0: whether the drawer is locked
                        case 0:
                            mShouldLockDrawer = attrsArray.getBoolean(attr, false);
                            break;
                    }
                }
                attrsArray.recycle();
            }
        }
    }

    public void setupDrawer(ActionBar actionBar, ActionBarDrawerToggle drawerToggle, int resId, int gravity) {
        // Gravity is used only in the unlocked branch, for the shadow and for closing the drawer.
        mGravity = gravity;

        if(mShouldLockDrawer) {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
            // When locked, the home-as-up button is hidden, the drawer stays open behind a
            // transparent scrim, and clearing the listener detaches the toggle.
            setDrawerLockMode(LOCK_MODE_LOCKED_OPEN);
            setScrimColor(Color.TRANSPARENT);
            setDrawerListener(null);
        } else {
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
            setDrawerLockMode(LOCK_MODE_UNLOCKED);
            setDrawerShadow(resId, mGravity);
            setDrawerListener(drawerToggle);
            closeDrawer(mGravity);
        }
    }

    public boolean shouldLockDrawer() {
        return mShouldLockDrawer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When locked, the short-circuit returns false without calling super, so the drawer
        // ignores the gesture and the touch is left unconsumed.
        return !mShouldLockDrawer && super.onTouchEvent(ev);
    }


    // Key events are not handled while the drawer is locked.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return !mShouldLockDrawer && super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return !mShouldLockDrawer && super.onKeyUp(keyCode, event);
    }
}
