package com.calrilin.core.menudrawer;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.calrilin.core.fragment.BaseFragment;

/**
 * The MenuDrawerItem links a custom item to the MenuDrawer,
 * and holds either a fragment or an intent to launch for the item.
 * Optionally, a cursor can be attached to give the MenuDrawerItem a badge count, and
 * that count is updated from the cursor whenever a content change is observed.
 */
public class MenuDrawerItem extends ContentObserver {
	/**
	 * Callbacks are delivered on the main looper, so onChange and the badge update always run on
	 * the UI thread.
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private String menuTitle;
	private int mIconResId = -1, mBadgeCount = 0;
	private boolean mIsBadgeAvailable = false, mIsActivity = false;
	private Intent mActivityIntent = null;
	private BaseFragment mActionFragment = null;
	private Cursor mCountCursor = null;
	
	/**
	 * @param title
	 * - The title that appears in the MenuDrawer list view
	 * @param countCursor
	 * - The cursor which will provide the badge count
	 */
	public MenuDrawerItem(String title, Cursor countCursor) {
		super(sHandler);
		menuTitle = null;
		menuTitle = title;
		
		if(countCursor != null) {
			// Only items built with a non-null cursor report a badge; the starting count is the
			// cursor's current row count.
			mIsBadgeAvailable = true;
			mCountCursor = countCursor;
			setBadgeCount(mCountCursor.getCount());
		}
	}
	
	public MenuDrawerItem(String title) {
		this(title, null);
	}
	
	public String getTitle() {
		return menuTitle;
	}
	
	public int getIconResourceId() {
		return mIconResId;
	}
	
	public void setIconResourceId(int resourceId) {
		mIconResId = resourceId;
	}
	
	public boolean isBadgeAvailable() {
		return mIsBadgeAvailable;
	}
	
	public void setBadgeCount(int count) {
		mBadgeCount = count;
	}
	
	public int getBadgeCount() {
		return mBadgeCount;
	}
	
	public boolean isActivity() {
		return mIsActivity;
	}
	
	public void setActivityIntent(Intent intent) {
		// The last of setActivityIntent or setFragment decides what isActivity reports; the other
		// field keeps its old value.
		mIsActivity = true;
		mActivityIntent = intent;
	}
	
	public Intent getActivityIntent() {
		return mActivityIntent;
	}
	
	public void setFragment(BaseFragment fragment) {
		mIsActivity = false;
		mActionFragment = fragment;
	}
	
	public BaseFragment getFragment() {
		return mActionFragment;
	}
	
	@Override
	public void onChange(boolean selfChange) {
		// Routes the older callback to the Uri variant so both paths refresh the badge the same
		// way.
		this.onChange(selfChange, null);
	}
	
	@Override
	public void onChange(boolean selfChange, Uri uri) {		
		// The badge is refreshed only when requery succeeds; otherwise it keeps its previous
		// count.
		if(mCountCursor != null && mCountCursor.requery()) {
			setBadgeCount(mCountCursor.getCount());
		}
	}
}
