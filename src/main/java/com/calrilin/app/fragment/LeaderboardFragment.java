/*
 * Shows a ranked list of users read from the content provider's User table through a CursorLoader,
 * and fills that table from one reusable network request. The request fetches either a page
 * centred on rank or a page before the first row or after the last row. A successful request stops
 * the loader, writes the response through MeLeaderboardDataSync, then restarts the loader. The new
 * cursor arrives in onLoadFinished, which swaps it in without moving the visible rows and may
 * centre the logged-in user. Scroll callbacks mark which paging requests to make and show a pinned
 * copy of the logged-in user's row when that row is off screen. REQUEST_LOCK and mIsRequesting
 * allow only one request in flight.
 */
package com.calrilin.app.fragment;

import android.app.Activity;
import android.app.LoaderManager;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.calrilin.R;
import com.calrilin.app.activity.UserProfileActivity;
import com.calrilin.app.adapter.LeaderboardUserAdapter;
import com.calrilin.app.widget.LeaderboardUserView;
import com.calrilin.auth.SessionManager;
import com.calrilin.core.fragment.BaseListFragment;
import com.calrilin.core.widget.OverscrollListView;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.cursor.HybridCursor;
import com.calrilin.provider.model.User;
import com.calrilin.provider.sync.MeLeaderboardDataSync;
import com.calrilin.toutapiclient.client.request.DirectionalRequest;
import com.calrilin.toutapiclient.client.request.DirectionalRequest.DirectionType;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;
import com.calrilin.toutapiclient.util.Logger;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class LeaderboardFragment extends BaseListFragment
        implements LoaderCallbacks<Cursor>, IToutBaseRequestCallback, OnScrollListener {

    private static final String TAG = LeaderboardFragment.class.getSimpleName();

    /**
     * Page size for the initial RANK request.
     */
    private static final int REFRESH_PER_PAGE = 40;
    private static final int UNKNOWN_POSITION = -1;
    /**
     * Page size for BEFORE_UID and AFTER_UID requests. onScroll also uses it as the distance from
     * either end of the list at which another page is wanted.
     */
    private static final int PAGINATION_PER_PAGE = 40;

    private static final int LOADER_LEADERBOARD = 0;

    /**
     * Rows whose rank is -1 are left out of the list. Rows are ordered by rank, and ties are
     * broken by rank_second.
     */
    public static final String SELECTION = "rank != ?";
    public static final String[] SELECTION_ARGS = new String[] { "-1" };
    public static final String SORT_ORDER = "rank ASC, rank_second ASC";

    private LeaderboardUserAdapter mAdapter;

    private OverscrollListView mListView;
    private LeaderboardUserView mTopUserView;
    private LeaderboardUserView mBotUserView;

    /**
     * One request object serves every direction. tryRequesting resets its direction, anchor uid
     * and page size before each submit.
     */
    private DirectionalRequest mRequest;

    /**
     * Both flags are set back to true by every RANK request. Each flag goes false once a page in
     * its direction adds zero rows, which stops further paging that way.
     */
    private boolean mHasMoreAfter;
    private boolean mHasMoreBefore;

    /**
     * Guarded by REQUEST_LOCK. It is set only after a successful submit and cleared only by
     * SET_REFRESHING_FALSE on the UI thread.
     */
    private boolean mIsRequesting;

    /**
     * Set by refreshCollection and by a successful RANK response, and consumed by the next
     * non-empty load.
     */
    private boolean mCenterLoggedInUser;

    /**
     * Number of rows the last BEFORE_UID sync inserted above the current ones. The next load adds
     * it to the first visible position and then resets it to 0.
     */
    private int mItemsAddedBefore;

    /**
     * Cursor position of the logged-in user's row, or UNKNOWN_POSITION when the row has not been
     * found in the current cursor.
     */
    private int mLoggedInPosition = -1;

    private final MeLeaderboardDataSync mDataSync = new MeLeaderboardDataSync();

    /**
     * Set by onScroll when the list nears an end, and cleared in onScrollStateChanged once that
     * request is tried.
     */
    private boolean mTryRequestingUp = false;
    private boolean mTryRequestingDown = false;

    /**
     * The pinned-view state last applied. onScroll changes visibility only when this state
     * changes. NONE forces the next onScroll to apply a state.
     */
    private UserPosition mUserPosition;

    private final Object REQUEST_LOCK = new Object();

    /**
     * Click handler for both pinned views. It acts only while the clicked view is shown, and
     * scrolls the list so the logged-in row is centred.
     */
    private final OnClickListener USER_CLICK = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getVisibility() == LinearLayout.VISIBLE) {
                mListView.smoothScrollToCenteredPosition(mLoggedInPosition);
            }
        }
    };

    /**
     * A click on the logged-in user's own row centres that row. Any other row opens the profile
     * screen with the row's uid as "user_id". If building the User throws the encoding or hash
     * exception, the trace is printed and nothing opens.
     */
    private final AdapterView.OnItemClickListener ITEM_CLICK = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent,
                View view,
                int position,
                long id) {
            Logger.i(TAG, "onItemClick: " + String.valueOf(position));

            final Cursor cursor = (Cursor) parent.getItemAtPosition(position);

            try {
                final User user = new User().inflateFromCursor(cursor);

                if (user.isLoggedIn()) {
                    Logger.i(TAG, "smoothScrollToCenteredPosition: "
                            + String.valueOf(mLoggedInPosition));
                    mListView.smoothScrollToCenteredPosition(mLoggedInPosition);
                } else {
                    final Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                    intent.putExtra("user_id", user.getUid());
                    startActivity(intent);
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Clearing the in-flight flag and the refresh indicator together, under the same lock
     * tryRequesting takes, is what lets the next request be submitted.
     */
    private final Runnable SET_REFRESHING_FALSE = new Runnable() {

        @Override
        public void run() {
            synchronized (REQUEST_LOCK) {
                LeaderboardFragment.this.mIsRequesting = false;
                LeaderboardFragment.this.setCollectionRefreshing(false);
            }
        }
    };

    private final Runnable SET_REFRESHING_TRUE = new Runnable() {

        @Override
        public void run() {
            synchronized (REQUEST_LOCK) {
                LeaderboardFragment.this.setCollectionRefreshing(true);
            }
        }
    };

    public LeaderboardFragment() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_leaderboard;
    }

    /**
     * Both pinned views start hidden until a load finds the logged-in row and onScroll picks a
     * state. The request is created with this fragment as its callback, and the first RANK fetch
     * starts here.
     */
    @Override
    public ViewGroup init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup viewGroup = super.init(inflater, container, savedInstanceState);

        mListView = (OverscrollListView) getListView();
        mListView.setOverscrollVertically(false);
        mListView.setOnItemClickListener(ITEM_CLICK);

        mTopUserView = (LeaderboardUserView) viewGroup.findViewById(R.id.item_top);
        mBotUserView = (LeaderboardUserView) viewGroup.findViewById(R.id.item_bottom);

        mBotUserView.setVisibility(LinearLayout.INVISIBLE);
        mTopUserView.setVisibility(LinearLayout.INVISIBLE);

        mBotUserView.setOnClickListener(USER_CLICK);
        mTopUserView.setOnClickListener(USER_CLICK);

        mIsRequesting = false;
        mRequest = ToutBaseRequestFactory.getInstance().createGetLeaderboardRequest(this);

        refreshCollection();

        return viewGroup;
    }

    @Override
    protected boolean refreshCollection() {
        // Centring is requested even if tryRequesting returns early because a request is already
        // in flight. The flag then waits for the next non-empty load.
        mCenterLoggedInUser = true;

        tryRequesting(DirectionType.RANK);

        return false; // Data will be populated async, so just return false here
    }

    @Override
    public void onFragmentRunning() {
        // Restarting the loader delivers a fresh cursor each time the fragment runs. The scroll
        // listener is registered only while running and removed in onFragmentPausing.
        final LoaderManager manager = getLoaderManager();

        if (manager != null) {
            mLoggedInPosition = UNKNOWN_POSITION;

            manager.restartLoader(LOADER_LEADERBOARD, null, this);
        }

        if (mListView != null) {
            // NONE makes the first onScroll after resuming apply a pinned-view state whatever was
            // shown before.
            mUserPosition = UserPosition.NONE;

            mListView.setOnScrollListener(this);
        }
    }

    @Override
    public void onFragmentPausing() {
        if (mListView != null) {
            mListView.setOnScrollListener(null);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null when there is no activity or the id is not LOADER_LEADERBOARD.
        CursorLoader ret = null;

        final Activity activity = getActivity();

        if (activity != null) {
            switch (id) {
                case LOADER_LEADERBOARD:
                    Logger.i(TAG, "onCreateLoader: LOADER_LEADERBOARD");
                    ret = new CursorLoader(activity,
                            ToutContentProvider.getTableUri("User"),
                            null,
                            SELECTION,
                            SELECTION_ARGS,
                            SORT_ORDER);
                    break;
            }
        }

        return ret;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_LEADERBOARD: {
                Logger.i(TAG, "onLoadFinished: LOADER_LEADERBOARD");

                mLoggedInPosition = UNKNOWN_POSITION;

                // An empty cursor starts a RANK request instead of changing the list.
                if (data.getCount() > 0) {
                    findLoggedInUserPosition(data);

                    // The provider's cursor must be a CursorWrapper around a HybridCursor, or
                    // these casts throw. The adapter is built once from the first such cursor and
                    // is only swapped afterwards.
                    final CursorWrapper cw = (CursorWrapper) data;
                    final HybridCursor hc = (HybridCursor) cw.getWrappedCursor();

                    if (mAdapter == null) {
                        mAdapter = new LeaderboardUserAdapter(getActivity(), hc);
                        setAdapter(mAdapter);
                    }

                    // Keep the visible rows in place while the cursor is swapped,
                    // shifting by the rows inserted above them.
                    final int firstVisPos = mListView.getFirstVisiblePosition();
                    final View firstVisView = mListView.getChildAt(0);

                    int top = 0;

                    if (firstVisView != null) {
                        top = firstVisView.getTop();
                    }

                    // Child layout stays blocked from the swap until after the reposition and the
                    // reset of mItemsAddedBefore. For example, with row 5 first at top -12 and 40
                    // rows inserted above, the selection becomes row 45 at -12, so the same user
                    // stays in place.
                    mListView.setBlockLayoutChildren(true);
                    mAdapter.swapCursor(hc);
                    Logger.i(TAG,
                            "setSelectionFromTop: " + firstVisPos
                                    + " " + mItemsAddedBefore
                                    + " " + top);
                    mListView.setSelectionFromTop(firstVisPos + mItemsAddedBefore, top);
                    mItemsAddedBefore = 0;
                    mListView.setBlockLayoutChildren(false);

                    // setCenteredPosition receives whatever findLoggedInUserPosition stored, which
                    // is UNKNOWN_POSITION when the user is not in this cursor.
                    if (mCenterLoggedInUser) {
                        Logger.i(TAG, "smoothScrollToCenteredPosition: "
                                + String.valueOf(mLoggedInPosition));
                        mListView.setCenteredPosition(mLoggedInPosition);
                        mCenterLoggedInUser = false;
                    }
                } else {
                    Logger.i(TAG, "There were no items, so trying to refresh");
                    refreshCollection();
                }

                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor stops the adapter from reading a cursor the loader is about to
        // release.
        switch (loader.getId()) {
            case LOADER_LEADERBOARD:
                Logger.i(TAG, "onLoaderReset: LOADER_LEADERBOARD");
                if (mAdapter != null) {
                    mAdapter.swapCursor(null);
                }
                break;
        }
    }

    @Override
    public void onRequestSuccess(ToutBaseRequest request) {
        Logger.i(TAG, "onRequestSuccess");

        final Activity activity = getActivity();

        if (activity != null) {
            final DirectionalRequest directionalRequest = (DirectionalRequest) request;
            final String uid = directionalRequest.getUidParam();
            final JSONResponse jsonResponse = (JSONResponse) request.getResult();
            final Loader loader = getLoader(LOADER_LEADERBOARD);

            tryToStopLoader(loader);

            switch (directionalRequest.getDirectionType()) {
                case RANK:
                    mCenterLoggedInUser = true;
                    mDataSync.sync(jsonResponse, activity.getContentResolver());
                    break;
                // Only a zero-row page after uid ends downward paging. A non-empty page leaves
                // mHasMoreAfter as it was.
                case AFTER_UID:
                    final int itemsAddedAfter = mDataSync.syncAfter(uid, jsonResponse,
                            activity.getContentResolver());

                    if (itemsAddedAfter == 0 && mHasMoreAfter) {
                        Logger.i(TAG, "received zero items after: " + uid);
                        mHasMoreAfter = false;
                    }
                    break;
                case BEFORE_UID:
                    // The count is kept for the next onLoadFinished so the list can shift by
                    // exactly the rows added above.
                    mItemsAddedBefore = mDataSync.syncBefore(uid, jsonResponse,
                            activity.getContentResolver());

                    if (mItemsAddedBefore == 0 && mHasMoreBefore) {
                        Logger.i(TAG, "received zero items before: " + uid);
                        mHasMoreBefore = false;
                    }
                    break;
            }

            tryToStartLoader(loader);

            activity.runOnUiThread(SET_REFRESHING_FALSE);
        }
    }

    @Override
    public void onRequestFailed(ToutBaseRequest request) {
        // Clearing the in-flight flag lets a later scroll or refresh try again. Neither has-more
        // flag changes.
        Logger.i(TAG, "onRequestFailed");
        final Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(SET_REFRESHING_FALSE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Pages are fetched only when scrolling settles. Up wins over down while rows above may
        // still come, one request per idle; the down flag stays set and is tried at a later idle.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            if (mTryRequestingUp && mHasMoreBefore) {
                tryRequesting(DirectionType.BEFORE_UID);

                mTryRequestingUp = false;
            } else if (mTryRequestingDown) {
                tryRequesting(DirectionType.AFTER_UID);

                mTryRequestingDown = false;
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        final int lastVisibleItem = firstVisibleItem + visibleItemCount;

        if (lastVisibleItem + PAGINATION_PER_PAGE > totalItemCount) {
            mTryRequestingDown = true;
        }

        if (firstVisibleItem - PAGINATION_PER_PAGE < 0) {
            mTryRequestingUp = true;
        }

        if (mLoggedInPosition != UNKNOWN_POSITION && mLoggedInPosition <= firstVisibleItem) {
            if (mUserPosition != UserPosition.ABOVE) {
                mTopUserView.setVisibility(LinearLayout.VISIBLE);
                mBotUserView.setVisibility(LinearLayout.INVISIBLE);

                mUserPosition = UserPosition.ABOVE;
            }
        } else if (mLoggedInPosition != UNKNOWN_POSITION
                && mLoggedInPosition >= firstVisibleItem + visibleItemCount - 1) {
            if (mUserPosition != UserPosition.BELOW) {
                mTopUserView.setVisibility(LinearLayout.INVISIBLE);
                mBotUserView.setVisibility(LinearLayout.VISIBLE);

                mUserPosition = UserPosition.BELOW;
            }
        } else if (mUserPosition != UserPosition.INSIDE) {
            mTopUserView.setVisibility(LinearLayout.INVISIBLE);
            mBotUserView.setVisibility(LinearLayout.INVISIBLE);

            mUserPosition = UserPosition.INSIDE;
        }
    }

    /**
     * Returns null without an activity or a LoaderManager. The stop and start helpers then do
     * nothing.
     */
    private Loader getLoader(int id) {
        Loader ret = null;

        final Activity activity = getActivity();

        if (activity != null) {
            final LoaderManager manager = getLoaderManager();

            if (manager != null) {
                ret = manager.getLoader(id);
            }
        }

        return ret;
    }

    private void tryToStopLoader(Loader loader) {
        if (loader != null) {
            loader.stopLoading();
        }
    }

    private void tryToStartLoader(Loader loader) {
        if (loader != null) {
            loader.startLoading();
        }
    }

    /**
     * Returns at once while a request is in flight. Paging requests are prepared only when their
     * has-more flag is set, the adapter has rows, and the end row has a non-empty uid. The
     * in-flight flag and the indicator are set only if submit reports true.
     */
    private void tryRequesting(DirectionType directionType) {
        synchronized (REQUEST_LOCK) {
            if (mIsRequesting) {
                return;
            }

            boolean isRequestReady = false;

            switch (directionType) {
                case RANK:
                    Logger.i(TAG, "Request RANK");
                    mRequest.setPerPage(REFRESH_PER_PAGE);
                    mRequest.setDirectionType(DirectionType.RANK, null);
                    mHasMoreBefore = true;
                    mHasMoreAfter = true;
                    isRequestReady = true;
                    break;
                case BEFORE_UID:
                    if (mHasMoreBefore && mAdapter != null && mAdapter.getCount() > 0) {
                        // The first adapter row is the anchor, so this page holds users ranked
                        // before everything currently loaded.
                        final Cursor item = (Cursor) mAdapter.getItem(0);
                        String firstUserId = null;

                        if (item != null) {
                            firstUserId = item.getString(
                                    item.getColumnIndex("uid"));
                        }

                        if (!TextUtils.isEmpty(firstUserId)) {
                            Logger.i(TAG, "Request BEFORE_UID: " + firstUserId);
                            mRequest.setPerPage(PAGINATION_PER_PAGE);
                            mRequest.setDirectionType(DirectionType.BEFORE_UID, firstUserId);
                            isRequestReady = true;
                        }
                    }
                    break;
                case AFTER_UID:
                    if (mHasMoreAfter && mAdapter != null) {
                        final int lastPosition = mAdapter.getCount() - 1;

                        // NOTE: could be empty
                        if (lastPosition >= 0) {
                            // The last adapter row is the anchor, so this page holds users ranked
                            // after everything currently loaded.
                            final Cursor item = mAdapter.getItem(lastPosition);
                            String lastUserId = null;

                            if (item != null) {
                                lastUserId = item.getString(
                                        item.getColumnIndex("uid"));
                            }

                            if (!TextUtils.isEmpty(lastUserId)) {
                                Logger.i(TAG, "Request AFTER_UID: " + lastUserId);
                                mRequest.setPerPage(PAGINATION_PER_PAGE);
                                mRequest.setDirectionType(DirectionType.AFTER_UID, lastUserId);
                                isRequestReady = true;
                            }
                        }
                    }
                    break;
            }

            if (isRequestReady && mRequest.submit(false)) {
                mIsRequesting = true;

                final Activity activity = getActivity();

                if (activity != null) {
                    getActivity().runOnUiThread(SET_REFRESHING_TRUE);
                }
            }
        }
    }

    /**
     * Scans from before the first row and keeps only the first row whose uid matches the session
     * user. Both pinned views bind to that row while the cursor is positioned on it. The cursor is
     * moved back to the first row afterwards, whether or not a match was found.
     */
    private void findLoggedInUserPosition(Cursor data) {
        data.moveToPosition(-1);

        while (data.moveToNext()) {
            final String uid = data.getString(data.getColumnIndex("uid"));

            if (!TextUtils.equals(uid, SessionManager.getInstance().getUserId())) {
                continue;
            }

            mLoggedInPosition = data.getPosition();

            mTopUserView.bindModel(data);
            mBotUserView.bindModel(data);

            Logger.i(TAG, "Found loggeInPosition: " + mLoggedInPosition);

            break;
        }

        data.moveToFirst();
    }

    /**
     * NONE means no pinned-view state has been applied since the fragment last started running.
     */
    private enum UserPosition {
        NONE,
        ABOVE,
        INSIDE,
        BELOW
    }
}
