package com.calrilin.app.widget;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrilin.R;
import com.calrilin.app.util.ToutUtil;
import com.calrilin.core.widget.AsyncImageView;
import com.calrilin.provider.model.User;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * {@link LeaderboardUserView} is an custom view that is inflated via xml
 * and used to show data information for a single {@link User}.
 *
 */
public class LeaderboardUserView extends RelativeLayout {
	private static final String TAG = LeaderboardUserView.class.getSimpleName();

	/**
	 * True only after inflation and User construction succeed; bindModel(Cursor) throws while it
	 * is false.
	 */
	private boolean mIsInitialized;
	
	// User data. This object is reused for every bind
	private User 		  mUser;
	// Show image of the user
	private AsyncImageView mUserImage;
	// Show rank or stat
	private TextView       mRankStat;
	// Show name
	private TextView       mName;
	// Show number of views
	private TextView       mViewsCount;
	
	public LeaderboardUserView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mIsInitialized = false;
		init(context);
	}

	public LeaderboardUserView(Context context) {
		this(context, null);
	}

	public LeaderboardUserView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Initialize the view by inflating the xml and get the views
	 * into {@link LeaderboardUserView#mUserImage}, {@link LeaderboardUserView#mRankStat}
	 * {@link LeaderboardUserView#mName} and {@link LeaderboardUserView#mViewsCount}
	 * @param context
	 */
	private void init (Context context) {
		// Inflate the list item xml
		final View view = LayoutInflater.from(context).inflate(R.layout.list_item_leaderboard_user, this, true);
		
		// Look up the child views
		if (view != null) {
			// The casts need these ids to exist in list_item_leaderboard_user with matching view
			// types.
			mUserImage  = (AsyncImageView)  view.findViewById(R.id.iv_user_image);
			mRankStat   = (TextView) view.findViewById(R.id.tv_rank_stat);
			mName		= (TextView) view.findViewById(R.id.tv_name);
			mViewsCount = (TextView) view.findViewById(R.id.iv_views_count);			
			try {
				// If the User constructor throws, the view stays uninitialized and every later
				// bind throws IllegalStateException.
				mUser = new User();
				mIsInitialized = true;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reuses the one mUser for every row, so no object is made per bind; the cursor must already
	 * sit on the row to show.
	 */
	public void bindModel(final Cursor cursor) {
		if (!mIsInitialized || getContext() == null) {
			throw new IllegalStateException("This view was not initialized properly");
		}
		
		if (mUser != null) {
			// Inflate it from cursor
			mUser.inflateFromCursor(cursor);
			
			// Call bindModel() to show UI
			bindModel(mUser);
		}
	}
	
	/**
	 * Show the data of the given user on {@link LeaderboardUserView}.
	 */
	private void bindModel (final User model) throws IllegalStateException {

		// The row background, rank background and rank text color are chosen together so each row
		// keeps a matching set.
		int rowBackgroundResource;
		int rankStatBackgroundResource;
		int rankStatDrawableResource;
		// If logged in, use the logged in colors
		if (model.isLoggedIn()) {
			rowBackgroundResource = R.color.leaderboard_logged_in_bg;
			rankStatBackgroundResource = R.color.leaderboard_logged_in_bg;
			// The rank text color is applied later, and only when resources are available.
			rankStatDrawableResource  = R.color.white;
		} else {
			// Alternate colors for even and odd ranks
			if (Math.abs(model.getRankSecond()) % 2 == 0) {
				rowBackgroundResource = R.color.leaderboard_user_bg_even;
				rankStatBackgroundResource = R.color.light_gray;
				rankStatDrawableResource  = R.color.dark_gray_2;				
			} else {
				rowBackgroundResource = R.color.leaderboard_user_bg_odd;
				rankStatBackgroundResource = R.color.white;
				rankStatDrawableResource  = R.color.dark_gray_2;
			}
		}		
		
		// Show background color
		setBackgroundResource(rowBackgroundResource);
		
		// Fetch the image 
		mUserImage.fetch(model.getMEDIUMHttpUrl(), R.drawable.user_icon_large);
		
		// Matches the rank cell's background so the image and the rank read as one block.
		mUserImage.setBackgroundResource(rankStatBackgroundResource);
		
		// Show rank
		final String rank = ToutUtil.getViewableCount(model.getRank());
		mRankStat.setText(rank);
		mRankStat.setBackgroundResource(rankStatBackgroundResource);
		
		// Show name
		final String userName;
		// Show full name first otherwise show user name
		if (TextUtils.isEmpty(model.getUSERFullname())) {
			userName = model.getUSERUsername();
		} else {
			userName = model.getUSERFullname();
		}
		mName.setText(userName);
				
		// Number of views
		int numberOfViews = model.getWeeklyViewsCount();
		// If resources are null, the rank color and views text keep the values from the previous
		// bind.
		final Resources resources = getResources();
		if (resources != null) {
			// Create view count and views label
			
			mRankStat.setTextColor(resources.getColor(rankStatDrawableResource));
			// Plurals come from the string resources
			final String viewsLabel = resources.getQuantityString(R.plurals.views_label, numberOfViews, numberOfViews);
			// Formatted views count
			final String viewsCount = ToutUtil.getViewableCount(numberOfViews);
			// Count on the first line, label on the second, both in one TextView.
			final String viewsLabelAndCount = viewsCount + "\n"+viewsLabel;			
			// Create style for label to show different fonts
			final TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(getContext(), R.style.Tout_Style_List_Text_Stats);
			final SpannableString spannable = new SpannableString(viewsLabelAndCount);
			// Apply it from the end of the count to the end of the text
			spannable.setSpan(textAppearanceSpan, viewsCount.length(), viewsLabelAndCount.length(), 0);
			mViewsCount.setText(spannable);
		}
	}
}
