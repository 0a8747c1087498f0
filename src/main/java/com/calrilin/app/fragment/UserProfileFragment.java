/*
 * Shows one user's profile (avatar, three stat counts, name, bio, location) above a list of that
 * user's touts. Both come from the local content provider through two loaders and are refreshed
 * from the server by paginated requests. onFragmentRunning picks the user (from the arguments,
 * else the session user), builds the requests and restarts both loaders, which read mUserId. An
 * empty load result starts a network fetch. The request callbacks then write the JSON into the
 * provider through DataSync classes and clear the refreshing indicator. The request fields are
 * shared between paging and pausing under LOCK, and pausing clears them.
 */
package com.calrilin.app.fragment;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrilin.R;
import com.calrilin.app.adapter.ToutListAdapter;
import com.calrilin.app.util.ToutUtil;
import com.calrilin.auth.SessionManager;
import com.calrilin.core.fragment.AsyncListFragment;
import com.calrilin.core.widget.AsyncImageView;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.cursor.HybridCursor;
import com.calrilin.provider.model.User;
import com.calrilin.provider.sync.DataSync;
import com.calrilin.provider.sync.MeToutsDataSync;
import com.calrilin.provider.sync.UserDataSync;
import com.calrilin.toutapiclient.client.request.PaginatedRequest;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;
import com.calrilin.toutapiclient.util.Logger;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class UserProfileFragment extends AsyncListFragment implements  LoaderManager.LoaderCallbacks<Cursor>  {
	/**
	 * Argument key holding the id of the profile to show. When it is missing, the session user's
	 * profile is shown.
	 */
	public static final String ARGUMENT_KEY_USER_ID = "user_id";
	/** LOGGER TAG **/
	private static final String TAG = UserProfileFragment.class.getSimpleName();
	
	/** LOADERS **/
	private static final int LOADER_USER = 0;
	/**
	 * Loader ids, used both to create each loader and to route its results.
	 */
	private static final int LOADER_USER_TOUTS = 1;
	
	/** SELECTION **/
	private static final String USER_SELECTION = "uid" + " = ?";
	/**
	 * Each selection has one placeholder, and mUserId fills it.
	 */
	private static final String TOUT_SELECTION = "USER_uid" + " = ?";

	/** SERVER REQUEST **/
	private static final int TOUTS_PER_PAGE = 10;
	
	/**
	 * Two request objects let a refresh from the top (always page 1) and paging from the bottom
	 * keep separate page settings. Both report to TOUT_CALLBACK.
	 */
	private PaginatedRequest mRequestUp;
	/**
	 * Cleared to null on pause. loadPageBelow checks for null, so it does nothing until the next
	 * onFragmentRunning.
	 */
	private PaginatedRequest mRequestDown;
	
	/** UI VARIABLES **/
	private AsyncImageView mProfileImageView = null;
	private TextView mToutsCountView = null;
	private TextView mFollowingView = null;
	private TextView mFollowersView = null;
	private TextView mFullNameView = null;
	private TextView mDescriptionView = null;
	private TextView mLocationView = null;
	private View mHeaderView = null;

	/** CURSOR ADAPTER **/
    private ToutListAdapter mToutListAdapter;
    
    /** DATA VARIABLES **/
    private String mUserId;
    /**
     * Holds the last user cursor so it can be closed when a different one arrives or the user
     * loader resets.
     */
    private Cursor mUserCursor;
    
    /**
     * Bound to the main looper, so posted runnables run on the UI thread. Being static, it is
     * shared by all instances.
     */
    private static Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards the two request fields while paging configures and submits them and while pausing
     * clears them.
     */
    private final Object LOCK = new Object();
    
    /** TOP CLICK **/
    private boolean mTopClicked = false;
    /**
     * Posted after a first tap and removed on a second one. If it runs, the pending tap is
     * forgotten.
     */
    private Runnable mResetClickRunnable = new Runnable() {
		@Override
		public void run() {
			mTopClicked = false;
		}
	};
    
    
    @Override
    public int getLayoutId() {
    	return R.layout.fragment_user_profile;
    }
    
	@Override
	public ViewGroup init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		/** LAYOUTS **/
		LinearLayout layoutTopRow = (LinearLayout) container.findViewById(R.id.layout_top_row);
	
		/** LISTENERS **/
		// A second tap within 750 ms scrolls the list back to the top
		layoutTopRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mTopClicked){
					// The scroll to the first row is posted to the main thread rather than done
					// inside the click.
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							getListView().setSelection(0);
						}
					});
					// Cancelling the pending reset ends the double tap, so the next tap starts a
					// new pair.
					sHandler.removeCallbacks(mResetClickRunnable);
					mTopClicked = false;
				}
				else{
					mTopClicked = true;
					sHandler.postDelayed(mResetClickRunnable, 750L);
				}
			}
		});
				
		/** UI VARIABLES **/
		mProfileImageView = (AsyncImageView) container.findViewById(R.id.iv_avatar);
        mToutsCountView = (TextView) container.findViewById(R.id.tv_touts_count);
        mFollowingView = (TextView) container.findViewById(R.id.tv_following);
        mFollowersView = (TextView) container.findViewById(R.id.tv_followers);
        mFullNameView = (TextView) container.findViewById(R.id.tv_name);
        // The bio and location views live in this separately inflated header, which goes above the
        // list through setListHeader rather than in the container.
        mHeaderView = inflater.inflate(R.layout.widget_profile_info, null, false);
        
        if(mHeaderView != null){
        	mDescriptionView = (TextView) mHeaderView.findViewById(R.id.tv_bio);
        	mLocationView = (TextView) mHeaderView.findViewById(R.id.tv_location);
        	setListHeader(mHeaderView);
        }
		return super.init(inflater, container, savedInstanceState);
	}

	@Override
	public void onFragmentRunning() {
		super.onFragmentRunning();
		Logger.i(TAG , "onFragmentRunning" );
		
		/** SUBMIT USER REQUEST **/
		Bundle args = getArguments();
		// The default argument applies only when the key is absent or maps to null. Without
		// arguments, mUserId keeps whatever it held; after a pause that is null.
		if (args != null ){
			/** USER PROFILE OTHER THAN CURRENT LOGGED IN USER **/
			mUserId = args.getString(ARGUMENT_KEY_USER_ID , SessionManager.getInstance().getUserId());
			mRequestUp = ToutBaseRequestFactory.getInstance().createGetUserToutsRequest(TOUT_CALLBACK, mUserId);
			mRequestDown = ToutBaseRequestFactory.getInstance().createGetUserToutsRequest(TOUT_CALLBACK, mUserId);
			Logger.i(TAG , "Other User.. mUserId = " + mUserId);
		}
		// Reached when there are no arguments or the id is empty. It falls back to the session
		// user and to the "me" tout requests, which are built without a user id.
		if(TextUtils.isEmpty(mUserId)){
			/** USER PROFILE OF CURRENT LOGGED IN USER **/
			mUserId = SessionManager.getInstance().getUserId();
			mRequestUp = ToutBaseRequestFactory.getInstance().createGetMeToutsRequest(TOUT_CALLBACK);
			mRequestDown = ToutBaseRequestFactory.getInstance().createGetMeToutsRequest(TOUT_CALLBACK);
			Logger.i(TAG , "My User.. mUserId = " + mUserId);
		}
		
		/** Re-Start Loaders **/
		LoaderManager loaderManager = getLoaderManager();
		// restartLoader, not initLoader, makes both loaders query again with the id just resolved,
		// because onCreateLoader reads mUserId.
		loaderManager.restartLoader(LOADER_USER, null, this);
		loaderManager.restartLoader(LOADER_USER_TOUTS, null, this);
	}

	@Override
    public void onFragmentPausing() {
		Logger.i(TAG , "onFragmentPausing" );
		// Clearing these on pause stops later paging calls from submitting anything until the next
		// onFragmentRunning.
		mUserId = null;
		synchronized (LOCK) {
			mRequestUp  = null;
			mRequestDown = null;
		}
		super.onFragmentPausing();
    }
    @Override
	protected void loadPageAbove() {
    	boolean success = false;
		// The null check covers the paused state, when onFragmentPausing has cleared the field.
		if (mRequestUp != null){
			synchronized (LOCK) {
				// Set page size, request the first page and submit the request.
				mRequestUp.setPerPage(TOUTS_PER_PAGE);
				mRequestUp.setPage(1);
				// The refreshing indicator is set only when the submit reports success.
				// TOUT_CALLBACK clears it again.
				success = mRequestUp.submit(false);
				if(success)
				setCollectionRefreshing(success);
			}
		}
		Logger.i(TAG, "loadPageAbove success: " + String.valueOf(success));
	}
	@Override
	protected void loadPageBelow() {
	    // Paging down needs the adapter, because the next page number comes from how many rows it
	    // already holds.
	    if (mRequestDown != null && mToutListAdapter != null){
			synchronized (LOCK) {
				int count = mToutListAdapter.getCount();
				// Worked example with 10 per page: 25 rows gives 25 / 10 = 2 by integer division,
				// so page 3 is requested. With 20 rows the result is page 3 as well.
				int requestPage = (int)((count / TOUTS_PER_PAGE)) + 1;
	
		        // Set PageSize and request more
		        mRequestDown.setPerPage(TOUTS_PER_PAGE);
		        mRequestDown.setPage(requestPage);
		        
		        // Submit the request.
		        boolean success = mRequestDown.submit(false);
		        if(success)
					setCollectionRefreshing(success);
	        }
	    }
	}
	
	@Override
	protected boolean refreshCollection() {
		/** SUBMIT REQUESTS **/
		loadUser();
		loadPageAbove();
		// A refresh fetches the user first and then page 1 of the touts.
		return false;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader result = null;
		Activity activity = getActivity();
		
		if (activity != null){
			switch(id){
			case LOADER_USER:
				/** LOAD CURRENT USER **/
				Logger.i(TAG , "onCreateLoader: LOADER_USER");
				// The user id is used twice: appended to the table URI and bound to the uid
				// selection.
				result = new CursorLoader(activity,
						Uri.withAppendedPath(ToutContentProvider.getTableUri("User"), mUserId),
		                null, USER_SELECTION, new String[] {mUserId}, null
		                );
				break;
			case LOADER_USER_TOUTS:
				/** LOAD TOUTS FOR THIS USER **/
				Logger.i(TAG , "onCreateLoader: LOADER_USER_TOUTS");
				// Touts are ordered newest published first.
				result = new CursorLoader(activity, ToutContentProvider.getTableUri("Tout"), 
						null, TOUT_SELECTION, new String[] {mUserId}, "TOUT_published_at DESC");
				break;
			default:
				result =  null;
			}
		}
		return result;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		Logger.i(TAG , "onLoadFinished");
		// A null cursor is ignored.
		if (data != null){
			switch (loader.getId()){
				case LOADER_USER:
				/** BIND USER AND DISPLAY **/
					Logger.i(TAG , "onLoadFinished: LOADER_USER");
					onUserLoadFinished(data);
					break;
				case LOADER_USER_TOUTS:
				/** BIND TOUTS TO LIST ADAPTER **/
					Logger.i(TAG , "onLoadFinished: LOADER_USER_TOUTS");
					onToutsLoadFinished(data);
					break;
			}
		}
	}
	
	private void onUserLoadFinished(Cursor data) {
		// An empty user cursor means the profile is not stored locally yet, so it is requested
		// from the server.
		if (data.moveToFirst()) {
			User user;
			try {
				user = (User) new User().inflateFromCursor(data);
				showUser(user);
				// The old cursor is closed only when it is a different object. Closing the one
				// just stored would break later reads.
				if (mUserCursor != null && mUserCursor != data) {
					mUserCursor.close();
				}
				mUserCursor = data;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}else{
			Logger.i(TAG , "We do not have a user, fetch it from the web");
			loadUser();
		}
	}
	
	private void onToutsLoadFinished(Cursor data) {
		if (data.moveToFirst()){
			// The adapter needs the HybridCursor inside the wrapper. Any other cursor type throws
			// ClassCastException.
			CursorWrapper cw = (CursorWrapper)data;
			HybridCursor hc = (HybridCursor)cw.getWrappedCursor();
			
			/** Set Adapter if it isn't already set **/
			if(mToutListAdapter == null){
				// The adapter is created once. Later loads only swap in the new cursor.
				mToutListAdapter =  new ToutListAdapter(getActivity(), hc);
				setAdapter(mToutListAdapter);
			}
			/** Set the cursor in the appropriate adapter **/
			mToutListAdapter.swapCursor(hc);
		}else{
			Logger.i(TAG , "onToutsLoadFinished no items, request loadPageAbove");
			// No touts are stored locally, so page 1 is fetched from the server.
			loadPageAbove();
		}
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch(loader.getId()){
		case LOADER_USER:
			Logger.i(TAG , "onLoaderReset: LOADER_USER");
	    	// On reset, the stored user cursor is closed.
	    	if(mUserCursor != null){
	    		mUserCursor.close();
	    	}
	    	break;
		case LOADER_USER_TOUTS:
			Logger.i(TAG , "onLoaderReset: LOADER_USER_TOUTS");
			// Detaches the list from the cursor the loader is about to release.
			if(mToutListAdapter != null)
				mToutListAdapter.swapCursor(null );
		}
	}
	
    /**
     * Requests the User from the server.
     */
    private void loadUser() {
        // The request is built for whatever mUserId holds when it is called. USER_CALLBACK handles
        // the reply.
        ToutBaseRequest request = ToutBaseRequestFactory.getInstance()
                .createGetUserRequest(USER_CALLBACK, mUserId);
        request.submit();
    }
	
    /** Takes care of setting the UI elements to the respective values of the given User
     * 
     * @param user the user to display
     */
	private void showUser(User user) {
		Activity activity = getActivity();
		// Nothing is shown while the fragment has no activity.
		if (activity != null){

        /** User Profile Image**/
        mProfileImageView.fetch(user.getPROFILEHttpUrl(), R.drawable.user_icon_large);
        
        /** Stats TextViews **/
        TextAppearanceSpan textSpanStatsNumber = new TextAppearanceSpan(getActivity(), R.style.Tout_Style_Profile_Numbers);
        Resources resources = this.getResources();
        // The three stat views share one span instance and one resources lookup.
        setStringCountValue(resources, user.getViewsCount(), mToutsCountView, textSpanStatsNumber, R.plurals.total_views_label);
        setStringCountValue(resources, user.getUSERFriendsCount(), mFollowingView, textSpanStatsNumber, R.plurals.following_label);
        setStringCountValue(resources, user.getUSERFollowersCount(), mFollowersView, textSpanStatsNumber, R.plurals.follower_label);
        
        String fullName = user.getUSERFullname();
        String username = user.getUSERUsername();
		// The name view is updated only when a username exists. Otherwise it keeps its earlier
		// text and visibility.
		if (!TextUtils.isEmpty(username)) {
			SpannableString usernameSpannableText = ToutUtil.createMyUsernameTextSingleLine(activity, username, fullName,
					R.style.Tout_Style_Profile_Fullname);
			mFullNameView.setText(usernameSpannableText);
			mFullNameView.setVisibility(View.VISIBLE);
		} 
		boolean headerHasContent = false;
		if(mDescriptionView != null){
			String description = user.getUSERBio();
			if(!TextUtils.isEmpty(description)){
				mDescriptionView.setText(description);
				mDescriptionView.setVisibility(View.VISIBLE);
				headerHasContent = true;
			}else{
				mDescriptionView.setVisibility(View.GONE);
			}
		}
		if(mLocationView != null){
			String location = user.getUSERLocation();
			if(!TextUtils.isEmpty(location)){
				mLocationView.setText(location);
				mLocationView.setVisibility(View.VISIBLE);
				headerHasContent = true;
			}else{
				mLocationView.setVisibility(View.GONE);
			}
		}
		if(mHeaderView != null){
			// With no bio and no location the header becomes INVISIBLE, not GONE, so it still
			// takes space at the top of the list.
			int headerVisibility = (headerHasContent ? View.VISIBLE : View.INVISIBLE );
			mHeaderView.setVisibility(headerVisibility);
		}
		}
	}
	
	/**
	 * Takes care of setting a Stats TextView's value: the count followed by its plural label
	 * @param resources used to resolve the plural label
	 * @param count to show in the TextView
	 * @param countView to apply the count to
	 * @param appearanceSpan applied to the count part of the text
	 * @param pluralResource to generate the textual label for the count
	 */
	public static void setStringCountValue(Resources resources, int count, TextView countView, 
			TextAppearanceSpan appearanceSpan, int pluralResource)
	{
		// getQuantityString picks the plural form for count and formats count into it.
		String label = resources.getQuantityString(pluralResource ,count, count);
		
		String countString = ToutUtil.getViewableCount(count);
		String fullText = countString +"\n" + label;
		SpannableString spannableString = new SpannableString(fullText);     
				
		// The span covers only the count before the newline. For a count string of length 3,
		// characters 0 to 3 are styled and the label stays plain.
		spannableString.setSpan(appearanceSpan, 0, countString.length(), 0);
		countView.setText(spannableString);
	}
	
    /**
     * Writes the fetched user into the provider through UserDataSync. No view is touched here; the
     * profile is displayed only through LOADER_USER results.
     */
    private final IToutBaseRequestCallback USER_CALLBACK = new IToutBaseRequestCallback() {
    	private final DataSync mDataSync = new UserDataSync();
        @Override
        public void onRequestSuccess(ToutBaseRequest request) {
        	Logger.e(TAG, "USER_CALLBACK success");
        	Activity activity = UserProfileFragment.this.getActivity();
        	// A reply that arrives after the fragment has left its activity is dropped.
        	if (activity != null){
        		try {
	        		JSONResponse jsonResponse = (JSONResponse)request.getResult();	
	    			mDataSync.sync(jsonResponse, activity.getContentResolver());
					}catch (Exception e) {
						Logger.e(TAG, "We failed to get the user data");
						e.printStackTrace();
					} 
        	}
        }

        @Override
        public void onRequestFailed(ToutBaseRequest request) {
        	Logger.e(TAG, "USER_CALLBACK failed");           
        }
    };
    
    /**
     * Shared by both tout requests. Whenever the fragment is attached, every outcome clears the
     * refreshing indicator on the UI thread.
     */
    private final IToutBaseRequestCallback TOUT_CALLBACK = new IToutBaseRequestCallback() {
    	private final DataSync mDataSync = new MeToutsDataSync();
    	// One runnable instance is reused for every clear of the indicator.
    	private final Runnable SET_REFRESHING_FALSE = new Runnable() {
            @Override
            public void run() {
                 setCollectionRefreshing(false);
            }
        };
        @Override
        public void onRequestSuccess(ToutBaseRequest request) {
        	Logger.e(TAG, "TOUT_CALLBACK success");
        	Activity activity = UserProfileFragment.this.getActivity();
        	if (activity != null){
	        	try {
					JSONResponse jsonResponse = (JSONResponse) request.getResult();
					mDataSync.sync(jsonResponse, activity.getContentResolver());
					// The indicator is cleared on the UI thread, after sync returns or throws.
					activity.runOnUiThread(SET_REFRESHING_FALSE);
				} catch (Exception e) {
					Logger.e(TAG, "We failed to get the tout data");
					e.printStackTrace();
					activity.runOnUiThread(SET_REFRESHING_FALSE);
				}		
        	}
        }

        @Override
        public void onRequestFailed(ToutBaseRequest request) {
        	Logger.e(TAG, "TOUT_CALLBACK failed");
        	Activity activity = UserProfileFragment.this.getActivity();
        	if (activity != null){
        		// A failed request also clears the indicator, so the loading state does not stay
        		// on after an error.
        		activity.runOnUiThread(SET_REFRESHING_FALSE);
        	}
        }
    };
}
