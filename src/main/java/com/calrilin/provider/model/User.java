/*
 * Maps one cached user between three forms: a JSONUser from the API, an in-memory object, and a
 * row in the User table. inflateFromJson fills the fields from a response, putContentValues turns
 * them into column values for storage, and inflateFromCursor reads a stored row back. Rank,
 * rank_second and both view counts use sentinel values (-1 for rank, 0 for the rest) to mean "not
 * supplied". Writes and JSON merges skip sentinel values, so earlier data is kept. Both isLoggedIn
 * and inflateFromJson compare this uid with the SessionManager's current user id.
 */
package com.calrilin.provider.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.text.TextUtils;

import com.calrilin.auth.SessionManager;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.cache.DBCacheObject;
import com.calrilin.toutapiclient.client.response.model.JSONUser;
import com.calrilin.toutapiclient.client.response.model.MembershipModel;
import com.calrilin.toutapiclient.client.response.model.OrganizationModel;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class User extends DBCacheObject implements JsonInflater<JSONUser> {
	/**
	 * Takes the table Uri from the caller; the public no-argument constructor passes the Uri of
	 * the User table.
	 */
	protected User(
			Uri baseUri) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		super("", baseUri);
	}
	public static final String KEY_USER_TOUTS_COUNT = "touts_count";
	public static final String KEY_USER_LOCATION = "location";
	public static final String KEY_USER_TOUT_MAX_FILE_SIZE = "tout_max_file_size";
	public static final String KEY_USER_CREATED_AT = "created_at";
	public static final String KEY_USER_TOUT_MAX_DURATION = "tout_max_duration";
	public static final String KEY_USER_USERNAME = "username";
	public static final String KEY_PROFILE_HTTP_URL = "profile_http_url";
	public static final String KEY_MEDIUM_HTTP_URL = "medium_http_url";
	public static final String KEY_SMALL_HTTP_URL = "small_http_url";
	public static final String KEY_LARGE_HTTP_URL = "large_http_url";
	public static final String KEY_USER_BIO = "bio";
	public static final String KEY_USER_FULLNAME = "fullname";
	public static final String KEY_USER_FOLLOWERS_COUNT = "followers_count";
	public static final String KEY_USER_EMAIL = "email";
	public static final String KEY_USER_FRIENDS_COUNT = "friends_count";
	public static final String KEY_USER_FRIENDLY_NAME = "friendly_name";
	public static final String KEY_IS_FOLLOWING = "is_following";
	public static final String KEY_ORGANIZATION_NAME = "organization_name";
	public static final String KEY_VIEWS_COUNT = "views_count";
	public static final String KEY_WEEKLY_VIEWS_COUNT = "weekly_views_count";
	public static final String KEY_RANK = "rank";
	/**
	 * Marks the rank as unknown. The same value is the column default, the value that makes
	 * putContentValues skip rank, and the value that makes inflateFromJson keep the previous rank.
	 */
	private static final int DEFAULT_RANK = -1;
	public static final String KEY_IS_LOGGED_IN = "is_logged_in";
	public static final String KEY_RANK_SECOND = "rank_second";
	
	
	
	
	
	public static final String TABLE_NAME = "User";
	/**
	 * The first six columns are the shared cache bookkeeping columns that super.inflateFromCursor
	 * reads. The remaining column names must match the KEY constants, because inflateFromCursor
	 * looks each one up by name. The rank default of -1 equals DEFAULT_RANK, so a row inserted
	 * without a rank reads back as unknown.
	 */
	public static final String TABLE_STRUCTURE = new StringBuilder("CREATE TABLE ")
		.append(TABLE_NAME)
		.append(" ( uid VARCHAR PRIMARY KEY,_id INTEGER UNIQUE,is_dirty INTEGER,version INTEGER,time_cached TIMESTAMP,time_created TIMESTAMP DEFAULT CURRENT_TIMESTAMP,")
		.append(KEY_USER_TOUTS_COUNT+" INTEGER,")
		.append(KEY_USER_LOCATION+" VARCHAR,")
		.append(KEY_USER_TOUT_MAX_FILE_SIZE+" INTEGER,")
		.append(KEY_USER_CREATED_AT+" VARCHAR,")
		.append(KEY_USER_TOUT_MAX_DURATION+" INTEGER,")
		.append(KEY_USER_USERNAME+" VARCHAR,")
		.append(KEY_USER_BIO+" VARCHAR,")
		.append(KEY_USER_FULLNAME+" VARCHAR,")
		.append(KEY_USER_FOLLOWERS_COUNT+" INTEGER,")
		.append(KEY_USER_EMAIL+" VARCHAR,")
		.append(KEY_USER_FRIENDS_COUNT+" INTEGER,")
		.append(KEY_USER_FRIENDLY_NAME+" VARCHAR,")
		.append(KEY_PROFILE_HTTP_URL+" VARCHAR,")
		.append(KEY_MEDIUM_HTTP_URL+" VARCHAR,")
		.append(KEY_SMALL_HTTP_URL+" VARCHAR,")
		.append(KEY_LARGE_HTTP_URL+" VARCHAR,")
		.append(KEY_IS_FOLLOWING+" INTEGER,")
		.append(" "+KEY_ORGANIZATION_NAME+" VARCHAR,")
		.append(" "+KEY_VIEWS_COUNT+" INTEGER,")
		.append(" "+KEY_WEEKLY_VIEWS_COUNT+" INTEGER,")
		.append(" "+KEY_RANK+" INTEGER DEFAULT "+DEFAULT_RANK+",")
		.append(" "+KEY_IS_LOGGED_IN+" INTEGER DEFAULT 0,")
		.append(" "+KEY_RANK_SECOND+" INTEGER DEFAULT 0)")
		.toString()
	.intern();
	
	public boolean getIsFollowing(){
		return mIsFollowing;	
	}
	
		
 
	private int mUSERToutsCount = 0;
	private String mUSERLocation = null;
	private int mUSERToutMaxFileSize = 0;
	private String mUSERCreatedAt = null;
	private int mUSERToutMaxDuration = 0;
	private String mUSERUsername = null;
	private String mPROFILEHttpUrl = null;
	private String mMEDIUMHttpUrl = null;
	private String mSMALLHttpUrl = null;
	private String mLARGEHttpUrl = null;
	private String mUSERBio = null;
	private String mUSERFullname = null;
	private int mUSERFollowersCount = 0;
	private String mUSEREmail = null;
	private int mUSERFriendsCount = 0;
	private String mUSERFriendlyName = null;
	private boolean mIsFollowing = false;
	private String mOrganizationName = null;
	private int mViewsCount = 0;
	private int mWeeklyViewsCount = 0;
	/**
	 * A new object starts with an unknown rank, so it writes no rank or rank_second until a real
	 * rank arrives from JSON.
	 */
	private int mRank = DEFAULT_RANK;
	private int mRankSecond = 0;
	 
		

	public User() throws UnsupportedEncodingException, NoSuchAlgorithmException {
		this(ToutContentProvider.getTableUri(TABLE_NAME));
	}
	 
	public int getUSERToutsCount() {
		return mUSERToutsCount;
	}
	public String getUSERLocation() {
		return mUSERLocation;
	}
	public int getUSERToutMaxFileSize() {
		return mUSERToutMaxFileSize;
	}
	public String getUSERCreatedAt() {
		return mUSERCreatedAt;
	}
	
	public int getUSERToutMaxDuration() {
		return mUSERToutMaxDuration;
	}
	public String getUSERUsername() {
		return mUSERUsername;
	}
	public String getPROFILEHttpUrl() {
		return mPROFILEHttpUrl;
	}
	public String getMEDIUMHttpUrl() {
		return mMEDIUMHttpUrl;
	}
	public String getSMALLHttpUrl() {
		return mSMALLHttpUrl;
	}
	public String getLARGEHttpUrl() {
		return mLARGEHttpUrl;
	}
	public String getUSERBio() {
		return mUSERBio;
	}
	public String getUSERFullname() {
		return mUSERFullname;
	}
	public int getUSERFollowersCount(){
		return mUSERFollowersCount;
	}
		
	public String getUSEREmail(){
		return mUSEREmail;
	}
	

	
	public int getUSERFriendsCount(){
		return mUSERFriendsCount;
	}
	
	
	
	public String getUSERFriendlyName() {
		return mUSERFriendlyName;
	}
	
	public String getOrganizationName() {
		return mOrganizationName;
	}
	
	public int getViewsCount(){
		return mViewsCount;
	}
	
	public int getWeeklyViewsCount(){
		return mWeeklyViewsCount;
	}

	/**
	 * Null strings are written as SQL NULL. The boolean following flag is stored as an integer 1
	 * or 0, which inflateFromCursor reads back by comparing with 1.
	 */
	@Override
	protected void putContentValues(ContentValues cv) {
		cv.put(KEY_USER_TOUTS_COUNT, mUSERToutsCount);
		cv.put(KEY_USER_LOCATION, mUSERLocation);
		cv.put(KEY_USER_TOUT_MAX_FILE_SIZE, mUSERToutMaxFileSize);
		cv.put(KEY_USER_CREATED_AT, mUSERCreatedAt); 
		cv.put(KEY_USER_TOUT_MAX_DURATION, mUSERToutMaxDuration);
		cv.put(KEY_USER_USERNAME, mUSERUsername);
		cv.put(KEY_PROFILE_HTTP_URL, mPROFILEHttpUrl);
		cv.put(KEY_MEDIUM_HTTP_URL, mMEDIUMHttpUrl);
		cv.put(KEY_SMALL_HTTP_URL, mSMALLHttpUrl);
		cv.put(KEY_LARGE_HTTP_URL, mLARGEHttpUrl);
		cv.put(KEY_USER_BIO, mUSERBio);
		cv.put(KEY_USER_FULLNAME, mUSERFullname);
		cv.put(KEY_USER_FOLLOWERS_COUNT, mUSERFollowersCount);
		cv.put(KEY_USER_EMAIL, mUSEREmail);
		cv.put(KEY_USER_FRIENDS_COUNT, mUSERFriendsCount);
		cv.put(KEY_USER_FRIENDLY_NAME, mUSERFriendlyName);
		cv.put(KEY_IS_FOLLOWING, mIsFollowing);
		cv.put(KEY_ORGANIZATION_NAME, mOrganizationName);
		// Rank and rank_second are written together and only when the rank is known. For example,
		// mRank -1 with mRankSecond 5 writes neither value, so an update keeps the stored pair and
		// an insert gets the defaults -1 and 0.
		if(!(mRank == DEFAULT_RANK)){
			cv.put(KEY_RANK, mRank);
			cv.put(KEY_RANK_SECOND, mRankSecond);
		}
		// A zero count is treated as absent and left out of the values, so the count already
		// stored in the row stays in place.
		if(!(mWeeklyViewsCount == 0)){
			cv.put(KEY_WEEKLY_VIEWS_COUNT, mWeeklyViewsCount);
		}
		if(!(mViewsCount == 0)){
			cv.put(KEY_VIEWS_COUNT, mViewsCount);
		}
		// The logged-in flag is computed from the session at write time rather than kept in a
		// field. A stored row therefore reflects the session as it was when the row was last
		// written.
		cv.put(KEY_IS_LOGGED_IN, isLoggedIn() ? 1 : 0);
	}

	/**
	 * Reads the cursor's current row after the superclass reads the bookkeeping columns. Each key
	 * is looked up by name, so the projection must include every column listed here.
	 */
	@Override
	public User inflateFromCursor(Cursor c)
			throws IllegalArgumentException, CursorIndexOutOfBoundsException {
		super.inflateFromCursor(c);
		mUSERToutsCount = c.getInt(c.getColumnIndex(KEY_USER_TOUTS_COUNT));
		mUSERLocation = c.getString(c.getColumnIndex(KEY_USER_LOCATION));
		mUSERToutMaxFileSize = c.getInt(c.getColumnIndex(KEY_USER_TOUT_MAX_FILE_SIZE));
		mUSERCreatedAt = c.getString(c.getColumnIndex(KEY_USER_CREATED_AT));
		mUSERToutMaxDuration = c.getInt(c.getColumnIndex(KEY_USER_TOUT_MAX_DURATION));
		mUSERUsername = c.getString(c.getColumnIndex(KEY_USER_USERNAME));
		mPROFILEHttpUrl = c.getString(c.getColumnIndex(KEY_PROFILE_HTTP_URL));
		mMEDIUMHttpUrl = c.getString(c.getColumnIndex(KEY_MEDIUM_HTTP_URL));
		mSMALLHttpUrl = c.getString(c.getColumnIndex(KEY_SMALL_HTTP_URL));
		mLARGEHttpUrl = c.getString(c.getColumnIndex(KEY_LARGE_HTTP_URL));
		mUSERBio = c.getString(c.getColumnIndex(KEY_USER_BIO));
		mUSERFullname = c.getString(c.getColumnIndex(KEY_USER_FULLNAME));
		mUSERFollowersCount = c.getInt(c.getColumnIndex(KEY_USER_FOLLOWERS_COUNT));
		mUSEREmail = c.getString(c.getColumnIndex(KEY_USER_EMAIL));
		mUSERFriendsCount = c.getInt(c.getColumnIndex(KEY_USER_FRIENDS_COUNT));
		mUSERFriendlyName = c.getString(c.getColumnIndex(KEY_USER_FRIENDLY_NAME));
		// Only a stored value of exactly 1 counts as following.
		mIsFollowing = c.getInt(c.getColumnIndex(KEY_IS_FOLLOWING)) == 1;
		mOrganizationName = c.getString(c.getColumnIndex(KEY_ORGANIZATION_NAME));
		mViewsCount = c.getInt(c.getColumnIndex(KEY_VIEWS_COUNT));
		mWeeklyViewsCount = c.getInt(c.getColumnIndex(KEY_WEEKLY_VIEWS_COUNT));
		mRank = c.getInt(c.getColumnIndex(KEY_RANK));
		// rank_second comes only from the database or from setRankSecond; inflateFromJson never
		// sets it.
		mRankSecond = c.getInt(c.getColumnIndex(KEY_RANK_SECOND));

		return this;
	}

	/**
	 * Copies the response into the fields, replacing each plain field outright even when the new
	 * value is null. Organization name, view counts and rank merge with the previous values
	 * instead.
	 */
	@Override
	public User inflateFromJson(JSONUser json) throws JSONException {
		setUid(json.getUid());
		mUSERToutsCount = json.getToutsCount();
		mUSERLocation = json.getLocation();
		mUSERToutMaxFileSize = json.getToutMaxFileSize();
		mUSERCreatedAt = json.getCreatedAt();  
		mUSERToutMaxDuration = json.getToutMaxDuration();
		mUSERUsername = json.getUsername();
		mPROFILEHttpUrl = json.getAvatar().getProfile().getHttpUrl();
		mMEDIUMHttpUrl = json.getAvatar().getMedium().getHttpUrl();
		mSMALLHttpUrl = json.getAvatar().getSmall().getHttpUrl();
		mLARGEHttpUrl = json.getAvatar().getLarge().getHttpUrl();
		mUSERBio = json.getBio();
		mUSERFullname = json.getFullname();
		mUSERFollowersCount = json.getFollowersCount();
		mUSEREmail = json.getEmail();
		mUSERFriendsCount = json.getFriendsCount();
		mUSERFriendlyName = json.getFriendlyName();
		mIsFollowing = json.getIsFollowing();
		// The organization name is replaced only when both the membership and its organization are
		// present. Otherwise the earlier value is kept.
		MembershipModel membership = json.getMembershipModel();
		if(membership != null) {
			OrganizationModel organization = membership.getOrganization();
			if(organization != null) {
				mOrganizationName = organization.getName();
			}
		}
		
		// When this record is the session's own user, the tout length limit is also pushed into
		// the SessionManager so it holds the latest value.
		if(getUid() != null && getUid().equals(SessionManager.getInstance().getUserId())) {
			SessionManager.getInstance().setUserToutMaxDurationSecs(mUSERToutMaxDuration);
		}
		// A JSON value equal to the sentinel counts as missing. For example, with mRank 7, a JSON
		// rank of -1 keeps 7 and a JSON rank of 3 sets 3; a JSON views count of 0 likewise keeps
		// the previous count.
		mViewsCount = getOptionalInt(mViewsCount, json.getViewsCount(), 0);
		mWeeklyViewsCount = getOptionalInt(mWeeklyViewsCount, json.getWeeklyViewsCount(), 0); 
		mRank = getOptionalInt(mRank, json.getRank(), DEFAULT_RANK);
		return this;
	}
	
	/**
	 * Returns the previous value when the new value equals the sentinel default, and the new value
	 * in every other case.
	 */
	private static int getOptionalInt(int previousValue, int newValue, int defaultValue) {
		return newValue == defaultValue ? previousValue : newValue;
	}

	public int getRank() {
		return mRank;
	}
	
	public int getRankSecond() {
		return mRankSecond;
	}
	
	public void setRankSecond(int rankSecond) {
		mRankSecond = rankSecond;
	}
	 
	/**
	 * Returns false when the session has no user id, whether null or empty, so a record is never
	 * marked logged in without a session.
	 */
	public boolean isLoggedIn(){
		final String loggedInUserID = SessionManager.getInstance().getUserId();
		return !TextUtils.isEmpty(loggedInUserID) && loggedInUserID.equals(getUid());   
	}
}
