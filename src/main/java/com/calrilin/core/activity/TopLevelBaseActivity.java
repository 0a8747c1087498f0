/*
 * Base activity for top-level screens that wraps each screen in a lockable left drawer menu driven
 * by the action bar. onCreate sets the layout, then the action bar, then the drawer, then fills
 * the drawer's fixed rows, in that order because each step uses fields set by the previous one.
 * Between onResume and onPause, a content observer on the User table calls updateDrawerMenuList.
 * That method adds a leaderboard row while the logged-in user has an organization name and removes
 * it otherwise, keeping a preference in step.
 */
package com.calrilin.core.activity;

import android.app.ActionBar;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrilin.R;
import com.calrilin.app.menudrawer.MenuDrawerItemFactory;
import com.calrilin.app.util.ToutUtil;
import com.calrilin.core.adapter.DynamicAdapter;
import com.calrilin.core.menudrawer.MenuDrawerItem;
import com.calrilin.core.util.Logger;
import com.calrilin.core.widget.LockableDrawerLayout;
import com.calrilin.provider.ToutContentProvider;

/**
 * This is a base fragment activity for all top level screens(i.e. below side menu or main menus)
 * These are all single fragments
 */

public abstract class TopLevelBaseActivity extends BaseActivity {

    /**
     * Log tag passed to Logger in updateDrawerMenuList.
     */
    private static final String TAG = TopLevelBaseActivity.class.getSimpleName();

    /**
     * Preference key that holds the organization name while the leaderboard row is shown; it is
     * deleted when that row is removed.
     */
    private static final String ORG_NAME = "orgName";

    /* Drawer */
    /** The action bar. */
    private ActionBar mActionBar                                    = null;

    /** The drawer layout. */
    private LockableDrawerLayout mDrawerLayout                                = null;

    /** The drawer toggle. */
    private ActionBarDrawerToggle mDrawerToggle                     = null;


    /**
     * Created lazily once and then reused, so the adapter's contains and remove calls always see
     * the same instance.
     */
    private MenuDrawerItem mLeaderboardMenuDrawerItem;
    /** The drawer list. */
    private ListView mDrawerList                                    = null;

    /** The drawer menu dynamic adapter. */
    private DynamicAdapter<MenuDrawerItem> mDrawerMenuDynamicAdapter  = null;

    /* End Drawer */

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Built on a main-looper Handler, so change callbacks that touch the adapter run on the UI
     * thread.
     */
    private ContentObserver mLoggedInUserContentObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            // Routes the one-argument callback into the two-argument one, so either path refreshes
            // the drawer exactly once.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            updateDrawerMenuList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain the drawer_layout and drawer_menu ids that initDrawerMenu looks
        // up.
        setContentView(R.layout.base_toplevel_fragment_activity_screen);

        // initActionBar must run first because initDrawerMenu passes mActionBar to setupDrawer and
        // reads its custom view; populateDrawerMenu then needs mDrawerList from initDrawerMenu.
        initActionBar();
        initDrawerMenu();
        populateDrawerMenu();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();

        // Starts with the drawer closed unless the layout reports it is locked.
        if(!mDrawerLayout.shouldLockDrawer())
         mDrawerLayout.closeDrawer(Gravity.START);

    }

    @Override
    public void onResume() {
        super.onResume();

        // With notifyForDescendants set to false, only changes reported on exactly this table URI
        // wake the observer.
        getContentResolver().registerContentObserver(ToutContentProvider.getTableUri("User"),
                false,
                mLoggedInUserContentObserver);

        // Refreshes on every resume because changes made while the activity was paused were not
        // observed.
        updateDrawerMenuList();
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so the observer never
        // outlives the visible period.
        getContentResolver().unregisterContentObserver(mLoggedInUserContentObserver);

        super.onPause();
    }

    //region init methods
    private void initActionBar() {
        showActionBar();

        mActionBar = getActionBar();
        if (mActionBar != null) {
            // Look up the (custom) badge icon
            mActionBar.getCustomView().findViewById(R.id.iv_action_bar_badge);
        }
    }

    @Override
    protected boolean onUpNavigationClick() {
        return true;
    }

    private void initDrawerMenu() {
        mDrawerLayout = (LockableDrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_menu);

        mDrawerToggle = new ActionBarDrawerToggle(
                this,                   /* host Activity */
                mDrawerLayout,          /* instance of DrawableLayout */
                R.drawable.ic_drawer, /* nav drawer icon used as drawer open/close indicator */
                R.string.drawer_open,   /* accessibility "open drawer" description in case of accessibility */
                R.string.drawer_closed  /* accessibility "close drawer" description in case of accessibility */){

            /**
             * this method gets invoked whenever drawer is closed
             * @param   view  View object which equals to drawer
             */
            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            /**
             * this method gets invoked whenever drawer is opened
             * @param   drawerView  View object which equals to drawer
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                // Rebinding when the drawer opens shows current badge counts.
                mDrawerMenuDynamicAdapter.notifyDataSetChanged();
            }
        };

        mDrawerLayout.setupDrawer(mActionBar, mDrawerToggle, R.drawable.drawer_shadow, Gravity.START);

        // Tapping the custom action bar area toggles the drawer; the tap is ignored while the
        // drawer is locked.
        RelativeLayout actionLayout = (RelativeLayout) mActionBar.getCustomView().findViewById(R.id.view_action_bar);
        actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!mDrawerLayout.shouldLockDrawer()) {

                    // isDrawerVisible is also true while the drawer is partly open, so a tap
                    // during a slide closes it.
                    if (mDrawerLayout.isDrawerVisible(Gravity.START)) {
                        mDrawerLayout.closeDrawer(Gravity.START);
                    } else {
                        mDrawerLayout.openDrawer(Gravity.START);
                    }

                }
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Because && binds tighter than ||, this means (toggle handled it and the drawer is not
        // locked) or super. The toggle is always asked first, and super runs whenever that
        // conjunction is false.
        return mDrawerToggle.onOptionsItemSelected(item) && !mDrawerLayout.shouldLockDrawer() ||
                super.onOptionsItemSelected(item);

    }

    /**
     * Populate drawer menu.
     */
    private void populateDrawerMenu() {

        // The null guard adds the fixed rows and the click listener only once per activity
        // instance.
        if(mDrawerMenuDynamicAdapter == null){
            mDrawerMenuDynamicAdapter = new DynamicAdapter<MenuDrawerItem>(this, R.layout.drawer_list_item);
            mDrawerMenuDynamicAdapter.setViewBinder(mLeftDrawerViewBinder);
            mDrawerList.setAdapter(mDrawerMenuDynamicAdapter);

            /**
             * Populated the Drawer items
             */
            mDrawerMenuDynamicAdapter.add(MenuDrawerItemFactory.createProfileItem(this));
            // Fixed row order is profile, upload queue, notifications; the leaderboard row, when
            // present, is appended after them at position 3.
            mDrawerMenuDynamicAdapter.add(MenuDrawerItemFactory.createUploadQueueItem(this));
            mDrawerMenuDynamicAdapter.add(MenuDrawerItemFactory.createNotificationsItem(this));

            mDrawerList
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            // Stays true unless a fragment is switched in. An activity row, or a
                            // row with no intent and no fragment, clears the list's checked state.
                            boolean clearChoicesOnly = true;

                            final MenuDrawerItem menuDrawerItem = mDrawerMenuDynamicAdapter.getItem(position);

                            // Activity rows start their intent and leave no row checked; fragment
                            // rows swap the fragment and keep that row checked as the current
                            // screen.
                            if (menuDrawerItem.isActivity()) {
                                if (menuDrawerItem.getActivityIntent() != null) {
                                    startActivity(menuDrawerItem.getActivityIntent());
                                }

                            } else {
                                if (menuDrawerItem.getFragment() != null) {

                                    switchFragment(menuDrawerItem.getFragment());
                                    mDrawerList.setItemChecked(position, true);
                                    clearChoicesOnly = false;
                                }
                            }

                            if (clearChoicesOnly) {
                                mDrawerList.clearChoices();
                            }

                            // Runs after every tap, including taps on rows that had nothing to
                            // launch.
                            mDrawerLayout.closeDrawer(Gravity.START);
                        }
                    });
        }

    }

    private void updateDrawerMenuList(){
        // Selects the organization name of the user whose is_logged_in is 1; only the first row is
        // read.
        final Cursor userCursor = this.getContentResolver().query(ToutContentProvider.getTableUri("User"),
                new String[]{"organization_name"},
                "is_logged_in=?",
                new String[]{"1"},
                null);

        // If there is no logged-in row, neither branch runs and the leaderboard row stays as it
        // was.
        if(userCursor!=null && userCursor.moveToFirst()){
            final String orgName = userCursor.getString(userCursor.getColumnIndex("organization_name"));

            if(!TextUtils.isEmpty(orgName)){
                Logger.i(TAG, "User is part of an organization");

                // Uses the application context, so the cached item does not hold this activity.
                if(mLeaderboardMenuDrawerItem==null)
                    mLeaderboardMenuDrawerItem = MenuDrawerItemFactory.createLeaderboardItem(getApplicationContext());

                // The contains check stops repeated observer callbacks from adding duplicates. The
                // preference is written only when the row is newly added, so a changed
                // organization name is not rewritten while the row is already present.
                if(!mDrawerMenuDynamicAdapter.contains(mLeaderboardMenuDrawerItem)){
                    mDrawerMenuDynamicAdapter.add(mLeaderboardMenuDrawerItem);
                    mDrawerMenuDynamicAdapter.notifyDataSetChanged();

                    ToutUtil.writeToPreferences(ORG_NAME, orgName);
                }

            }else {

                Logger.i(TAG, "User is not in an organization");

                // Non-null only means the item was once created; remove is still called when the
                // row is not in the adapter.
                if(mLeaderboardMenuDrawerItem!=null){
                    mDrawerMenuDynamicAdapter.remove(mLeaderboardMenuDrawerItem);
                    mDrawerMenuDynamicAdapter.notifyDataSetChanged();

                    ToutUtil.deleteFromPreferences(ORG_NAME);

                }
            }

        }

        // Closes the cursor whether or not it had a row.
        if(userCursor!=null){
            userCursor.close();
        }

    }

    /* View binders */
    private DynamicAdapter.ViewBinder<MenuDrawerItem> mLeftDrawerViewBinder = new DynamicAdapter.ViewBinder<MenuDrawerItem>() {
        // Reuses the ViewHolder stored in the view's tag, so findViewById runs only the first time
        // a row view is bound.
        public boolean onBind(MenuDrawerItem item, View view) {
            boolean bound = true;

            try {
                /* Set up view holder */
                ViewHolder viewHolder = (ViewHolder) view.getTag();

                if (viewHolder == null) {
                    viewHolder = new ViewHolder();
                    viewHolder.tvItemTitle = (TextView) view.findViewById(R.id.tv_menu_item_title);
                    viewHolder.tvBadgeCount = (TextView) view.findViewById(R.id.tv_menu_item_counter);
                    view.setTag(viewHolder);
                }

                /* Bind each view to the menu item */
                viewHolder.tvItemTitle.setText(item.getTitle());
                // A positive id sets a left icon. Otherwise the drawables are cleared, because a
                // recycled row view would otherwise keep the previous item's icon.
                if (item.getIconResourceId() > 0) {
                    viewHolder.tvItemTitle.setCompoundDrawablesWithIntrinsicBounds(item.getIconResourceId(), 0, 0, 0);
                } else {
                    viewHolder.tvItemTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                viewHolder.tvBadgeCount.setText(Integer.toString(item.getBadgeCount()));
                Resources res = getResources();
                // The badge is blue when the count is above zero and dark gray at zero, for
                // example 3 gives blue and 0 gives gray. It is shown only when the item reports a
                // badge.
                viewHolder.tvBadgeCount.setBackgroundColor(item.getBadgeCount() > 0 ? res.getColor(R.color.tout_blue) : res.getColor(R.color.dark_gray_2));
                viewHolder.tvBadgeCount.setVisibility(item.isBadgeAvailable() ? View.VISIBLE : View.GONE);

            } catch (Exception e) {
                Logger.e(getClass().getSimpleName(), "Failed binding views!");
                e.printStackTrace();
                // Any exception during binding is logged and reported to the adapter by returning
                // false.
                bound = false;
            }

            return bound;
        }

        // Caches the title and counter views of one row.
        class ViewHolder {
            TextView tvItemTitle = null;
            TextView tvBadgeCount = null;
        }
    };
    //endregion
}
