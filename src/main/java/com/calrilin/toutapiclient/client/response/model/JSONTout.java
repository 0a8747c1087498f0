package com.calrilin.toutapiclient.client.response.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for <code>Tout</code> object in JSON response.
 * 
 */
public class JSONTout extends JSONModelObject {

	/**
	 * Key for created_at field in JSON response
	 */
	public static final String KEY_CREATED_AT       = "created_at";
	
	/**
	 * Key for custom_image_provided field in JSON response
	 */
	public static final String KEY_CUSTOME_IMAGE_PROVIDED       = "custom_image_provided";
	
	/**
	 * Key for custom_image_state field in JSON response
	 */
	public static final String KEY_CUSTOM_IMAGE_STATE       = "custom_image_state";
	/**
	 * Key for image field in JSON response
	 */
	public static final String KEY_IMAGE  		    = "image";
	
	/**
	 * Key for liked field in JSON response
	 */
	public static final String KEY_LIKED       		    = "liked";
	
	/**
	 * Key for likes_count field in JSON response
	 */
	public static final String KEY_LIKES_COUNT          = "likes_count";
	
	/**
	 * Key for parsed_text field in JSON response
	 */
	public static final String KEY_PARSED_TEXT          = "parsed_text";
	
	/**
	 * Key for iab_categories field in JSON response
	 */
	public static final String KEY_CATEGORIES          = "iab_categories";
	
	/**
	 * Key for privacy field in JSON response
	 */
	public static final String KEY_PRIVACY		    = "privacy";
	
	/**
	 * Key for published_at field in JSON response
	 */
	public static final String KEY_PUBLISHED_AT         = "published_at";
	
	/**
	 * Key for recorded_at field in JSON response
	 */
	public static final String KEY_RECORDED_AT          = "recorded_at";
	
	/**
	 * Key for replies_count field in JSON response
	 */
	public static final String KEY_REPLIES_COUNT        = "replies_count";
	
	/**
	 * Key for retouted_tout field in JSON response
	 */
	public static final String KEY_RETOUTED_TOUT        = "retouted_tout";
	
	/**
	 * Key for retouts_count field in JSON response
	 */
	public static final String KEY_RETOUTS_COUNT        = "retouts_count";
	
	/**
	 * Key for state field in JSON response
	 */
	public static final String KEY_STATE		    = "state";
	
	/**
	 * Key for text field in JSON response
	 */
	public static final String KEY_TEXT       		    = "text";
	
	/**
	 * Key for thumbnails field in JSON response
	 */
	public static final String KEY_THUMBNAILS           = "thumbnails";
	
	/**
	 * Key for total_likes_count field in JSON response
	 */
	public static final String KEY_TOTAL_LIKES_COUNT    = "total_likes_count";
	
	/**
	 * Key for uid field in JSON response
	 */
	public static final String KEY_UID		    = "uid";
	
	/**
	 * Key for user field in JSON response
	 */
	public static final String KEY_USER		    = "user";
	
	/**
	 * Key for video field in JSON response
	 */
	public static final String KEY_VIDEO	      	    = "video";
	
	/**
	 * Key for views_count field in JSON response
	 */
	public static final String KEY_VIEWS_COUNT          = "views_count";
	
	private JSONParsedText mParsedText        = null;
	private JSONImage mImage                  = null;
	private JSONVideo mVideo                  = null;
	private JSONThumbnails mThumbnails		  = null;
	private JSONUser mUser                    = null;
	private JSONTout mRetoutedTout            = null;
	private JSONObject mInternalObject        = null;
	private String mPrivacy;
	private Boolean mCustomImageProvided;
	private String  mCustomImageState;
	private String mCategories;
	
	/**
	 * Constructor.
	 * @param jsonObject
	 *            it should not be <code>null</code>.
	 * @throws JSONException
	 * @throws IllegalArgumentException
	 *             if <code>jsonObject</code> is <code>null</code>.
	 */
	public JSONTout(JSONObject jsonObject) throws JSONException, 
												IllegalArgumentException {
		super();

		if (jsonObject == null) {
			throw new IllegalArgumentException("'jsonObject' cannot be null!");
		}

		this.mInternalObject = jsonObject;
		
		// optJSONObject gives null when the key is missing or not an object. parsed_text, image,
		// video and thumbnails then stay null, so callers of their getters must check.
		JSONObject parsedTextObject = this.mInternalObject.optJSONObject(KEY_PARSED_TEXT);
		if (parsedTextObject != null)
			mParsedText = new JSONParsedText(parsedTextObject);
		
		JSONObject imageObject = this.mInternalObject.optJSONObject(KEY_IMAGE);
		if (imageObject != null)
			mImage = new JSONImage(imageObject);
		
		JSONObject videoObject = this.mInternalObject.optJSONObject(KEY_VIDEO);
		if (videoObject != null)
			mVideo = new JSONVideo(videoObject);
		
		JSONObject thumbnailsObject = this.mInternalObject.optJSONObject(KEY_THUMBNAILS);
		if (thumbnailsObject != null)
			mThumbnails = new JSONThumbnails(thumbnailsObject);
		
		// This is recursive: a retouted_tout is parsed as a full JSONTout. It too must carry a
		// user object, and a failure inside it aborts this constructor.
		JSONObject retoutedToutObject = this.mInternalObject.optJSONObject(KEY_RETOUTED_TOUT);
		if (retoutedToutObject != null)
			mRetoutedTout = new JSONTout(retoutedToutObject);
		
		// user is the only required child. getJSONObject throws JSONException if it is absent or
		// not an object, and the children built above are discarded with this instance.
		mUser = new JSONUser(mInternalObject.getJSONObject(KEY_USER));
		// optString yields an empty string when privacy is absent.
		mPrivacy = this.mInternalObject.optString(KEY_PRIVACY);
		String toutCustomImageProvided = this.mInternalObject.optString(KEY_CUSTOME_IMAGE_PROVIDED);
		// Compares the text form, so both a JSON boolean true and the string "true" count. An
		// absent key gives "" and so false, which means mCustomImageProvided is never null.
		if(toutCustomImageProvided.toString().equals("true"))
		{
			mCustomImageProvided = true;
		}
		else
		{
			mCustomImageProvided = false;
		}
		
		mCustomImageState = this.mInternalObject.optString(KEY_CUSTOM_IMAGE_STATE);
		// A non-string value, such as an array, is kept as its JSON text.
		mCategories = this.mInternalObject.optString(KEY_CATEGORIES);

	}

	/**
	 * Returns the value read at construction. Nothing here throws, despite the declared
	 * JSONException.
	 */
	public String customImageStatus () throws JSONException{
		return mCustomImageState;
	}
	public String getCategories () {
		return mCategories;
	}
	
	/**
	 * Scalar getters like this read the stored object on each call, while child models are fixed
	 * at construction.
	 */
	public String getCreatedAt() throws JSONException {
		return (!mInternalObject.isNull(KEY_CREATED_AT))? mInternalObject.getString(KEY_CREATED_AT) : null;
	}
	/**
	 * @return the mImage
	 */
	public JSONImage getImage() {
		return mImage;
	}
	/**
	 * getBoolean throws JSONException when liked is absent or not a boolean.
	 */
	public boolean getLiked() throws JSONException {
		return mInternalObject.getBoolean(KEY_LIKED);
	}
	/**
	 * The count getters throw JSONException if their key is absent or not a number.
	 */
	public int getLikesCount() throws JSONException {
		return mInternalObject.getInt(KEY_LIKES_COUNT);
	}
	/**
	 * @return the mParsedText
	 */
	public JSONParsedText getParsedText() {
		return mParsedText;
	}
	public String getPrivacy() {
		return mPrivacy;
	}
	
	public String getPublishedAt() throws JSONException {
		return (!mInternalObject.isNull(KEY_PUBLISHED_AT))? 
				mInternalObject.getString(KEY_PUBLISHED_AT) : null;
	}
	public String getRecordedAt() throws JSONException {
		return (!mInternalObject.isNull(KEY_RECORDED_AT))? 
				mInternalObject.getString(KEY_RECORDED_AT) : null;
	}
	public int getRepliesCount() throws JSONException {
		return mInternalObject.getInt(KEY_REPLIES_COUNT);
	}
	/**
	 * @return the mRetoutedTout
	 */
	public JSONTout getRetoutedTout() {
		return mRetoutedTout;
	}
	public int getRetoutsCount() throws JSONException {
		return mInternalObject.getInt(KEY_RETOUTS_COUNT);
	}
	public String getState() throws JSONException {
		return (!mInternalObject.isNull(KEY_STATE))? mInternalObject.getString(KEY_STATE) : null;
	}
	public String getText() throws JSONException {
		return (!mInternalObject.isNull(KEY_TEXT))? mInternalObject.getString(KEY_TEXT) : null;
	}
	/**
	 * @return the mThumbnails
	 */
	public JSONThumbnails getThumbnails() {
		return mThumbnails;
	}
	public int getTotalLikesCount() throws JSONException {
		return mInternalObject.getInt(KEY_TOTAL_LIKES_COUNT);
	}
	public String getUid() throws JSONException {
		return (!mInternalObject.isNull(KEY_UID))? mInternalObject.getString(KEY_UID) : null;
	}
	public JSONUser getUser() {
		return mUser;
	}
	public JSONVideo getVideo() {
		return mVideo;
	}
	public int getViewsCount() throws JSONException {
		return mInternalObject.getInt(KEY_VIEWS_COUNT);
	}

	public Boolean isCustomImageProvided () throws JSONException {
		return mCustomImageProvided;
	}

	/**
	 * Replaces only the cached value. The stored JSON still holds the original iab_categories.
	 */
	public void setCategories(String mCategories) {
		this.mCategories = mCategories;
	}
}
