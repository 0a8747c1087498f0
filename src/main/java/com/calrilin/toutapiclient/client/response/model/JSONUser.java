/*
 * Wraps one user JSON object from an API response and exposes its fields through getters. The
 * constructor keeps the raw object and eagerly builds the nested authorizations, avatar and
 * membership models, along with the view counts and rank. A malformed nested object therefore
 * fails at construction. The other getters read mInternalObject on every call, so their
 * JSONException surfaces only when a caller asks for that field.
 */
package com.calrilin.toutapiclient.client.response.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a User object. For all constants, make sure they match up with keys in the API
 */
public class JSONUser extends JSONModelObject {
	
	/**
	 * Backs every lazily read getter. The reference is stored as given, so later changes to the
	 * caller's object show through those getters.
	 */
	private final JSONObject mInternalObject;
	
	private final int mRank;
	private final int mViewsCount;
	private final int mWeeklyViewsCount;
	
	private final JSONAuthorizations mAuthorizations;
	private final JSONAvatar mAvatar;
	private final MembershipModel mMembership;
	
	public static final String KEY_AUTHORIZATIONS = "authorizations";
    public static final String KEY_AVATAR = "avatar";
    public static final String KEY_BIO = "bio";
    public static final String KEY_BLOCKING = "blocking";
    public static final String KEY_CREATED_AT = "created_at";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_FOLLOWED_BY = "followed_by";
    public static final String KEY_FOLLOWERS_COUNT = "followers_count";
    public static final String KEY_FRIENDLY_NAME = "friendly_name";
    public static final String KEY_FRIENDS_COUNT = "friends_count";
    public static final String KEY_FULLNAME = "fullname";
    public static final String KEY_HEADLINE = "headline";
    public static final String KEY_LOCATION = "location";
    public static final String KEY_FOLLOWING = "following";
    public static final String KEY_MEMBERSHIP = "membership";
    public static final String KEY_RANK = "rank";
    public static final String KEY_SUBSCRIBED = "subscribed";
    public static final String KEY_TOUTS_COUNT = "touts_count";
    public static final String KEY_TOUT_MAX_DURATION = "tout_max_duration";
    public static final String KEY_TOUT_MAX_FILE_SIZE = "tout_max_file_size";
    public static final String KEY_UID = "uid";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_VERIFIED = "verified";
    public static final String KEY_VIEWS_COUNT = "views_count";
    public static final String KEY_WEEKLY_VIEWS_COUNT = "weekly_views_count";
	
	public JSONUser(JSONObject jsonObject) throws JSONException, IllegalArgumentException {
		super();
		
		// Rejects null up front; otherwise the first optJSONObject call would fail with a
		// NullPointerException.
		if (jsonObject == null) {
			throw new IllegalArgumentException("'jsonObject' cannot be null!");
		}
		
		mInternalObject = jsonObject;
		
		// TODO: Do we actually want to do this here instead of lazily when the getters are called?
		final JSONObject authorizationsJSONObj = mInternalObject.optJSONObject(KEY_AUTHORIZATIONS);
		// optJSONObject yields null both when the key is missing and when its value is not an
		// object, so mAuthorizations, mAvatar and mMembership may each be null and callers must
		// check. A nested object that is present but invalid makes its constructor throw
		// JSONException out of this one.
		mAuthorizations = (authorizationsJSONObj == null ? null : new JSONAuthorizations(authorizationsJSONObj));
		
		final JSONObject avatarJSONObj = mInternalObject.optJSONObject(KEY_AVATAR);
		mAvatar = (avatarJSONObj == null ? null : new JSONAvatar(avatarJSONObj));
		
		final JSONObject membershipJSONObj = mInternalObject.optJSONObject(KEY_MEMBERSHIP);
		mMembership = (membershipJSONObj == null ? null : new MembershipModel(membershipJSONObj));
		
		// Absent or non-numeric counts default to 0 and rank to -1, so -1 separates "no rank
		// given" from rank 0. For example, a user object with no "rank" key gives getRank() == -1.
		mViewsCount = jsonObject.optInt(KEY_VIEWS_COUNT, 0);
		mWeeklyViewsCount = jsonObject.optInt(KEY_WEEKLY_VIEWS_COUNT, 0);
		mRank = jsonObject.optInt(KEY_RANK, -1);
	}
	
	public JSONAuthorizations getAuthorizations() {
		return mAuthorizations;
	}
	
	public JSONAvatar getAvatar() {
		return mAvatar;
	}
	
	/**
	 * isNull is true both for a missing key and for a JSON null, so either case returns null and
	 * any other value goes through getString. Each nullable String getter below follows this
	 * pattern.
	 */
	public String getBio() throws JSONException {
		if (!mInternalObject.isNull(KEY_BIO)) {
			return mInternalObject.getString(KEY_BIO);
		}
		else {
			return null;
		}
	}
	
	public String getCreatedAt() throws JSONException {
		if (!mInternalObject.isNull(KEY_CREATED_AT)) {
			return mInternalObject.getString(KEY_CREATED_AT);
		}
		else {
			return null;
		}
	}
	
	/**
	 * @return The User's email address, or null if absent
	 * @throws JSONException
	 */
	public String getEmail() throws JSONException {
		if (!mInternalObject.isNull(KEY_EMAIL)) {
			return mInternalObject.getString(KEY_EMAIL);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Unlike the view counts, getInt has no default, so a missing or non-numeric followers_count
	 * throws JSONException at call time. getFriendsCount and getToutsCount behave the same way.
	 */
	public int getFollowersCount() throws JSONException {
		return mInternalObject.getInt(KEY_FOLLOWERS_COUNT);
	}
	
	public String getFriendlyName() throws JSONException {
		if (!mInternalObject.isNull(KEY_FRIENDLY_NAME)) {
			return mInternalObject.getString(KEY_FRIENDLY_NAME);
		}
		else {
			return null;
		}
	}
	
	public int getFriendsCount() throws JSONException {
		return mInternalObject.getInt(KEY_FRIENDS_COUNT);
	}
	
	public String getFullname() throws JSONException {
		if (!mInternalObject.isNull(KEY_FULLNAME)) {
			return mInternalObject.getString(KEY_FULLNAME);
		}
		else {
			return null;
		}
	}
	
	public String getHeadline() throws JSONException {
		if (!mInternalObject.isNull(KEY_HEADLINE)) {
			return mInternalObject.getString(KEY_HEADLINE);
		}
		else {
			return null;
		}
	}
	
	/**
	 * A missing or JSON-null "following" counts as false; a value that is present but not a
	 * boolean makes getBoolean throw JSONException.
	 */
	public boolean getIsFollowing() throws JSONException {
		if (!mInternalObject.isNull(KEY_FOLLOWING)) {
			return mInternalObject.getBoolean(KEY_FOLLOWING);
		}
		else {
			return false;
		}
	}
	
	public String getLocation() throws JSONException {
		if (!mInternalObject.isNull(KEY_LOCATION)) {
			return mInternalObject.getString(KEY_LOCATION);
		}
		else {
			return null;
		}
	}
	
	public MembershipModel getMembershipModel() {
		return mMembership;
	}
	
	public int getRank() {
		return mRank;
	}
	
	/**
	 * Reads optInt on each call and returns 0 when the key is absent, so callers cannot tell an
	 * absent limit from an explicit 0. getToutMaxFileSize works the same way.
	 */
	public int getToutMaxDuration() {
		return mInternalObject.optInt(KEY_TOUT_MAX_DURATION, 0);
	}
	
	public int getToutMaxFileSize() {
		return mInternalObject.optInt(KEY_TOUT_MAX_FILE_SIZE, 0);
	}
	
	public int getToutsCount() throws JSONException {
		return mInternalObject.getInt(KEY_TOUTS_COUNT);
	}
	
	public String getUid() throws JSONException {
		if (!mInternalObject.isNull(KEY_UID)) {
			return mInternalObject.getString(KEY_UID);
		}
		else {
			return null;
		}
	}
	
	public String getUsername() throws JSONException {
		if (!mInternalObject.isNull(KEY_USERNAME)) {
			return mInternalObject.getString(KEY_USERNAME);
		}
		else {
			return null;
		}
	}
	
	public int getViewsCount() {
		return mViewsCount;
	}
	
	public int getWeeklyViewsCount() {
		return mWeeklyViewsCount;
	}
}
