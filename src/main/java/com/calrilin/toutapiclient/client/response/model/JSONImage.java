package com.calrilin.toutapiclient.client.response.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for <code>Image</code> object in JSON response.
 * 
 */
public class JSONImage extends JSONModelObject {

	/**
	 * Key for thumbnail field in JSON response
	 */
	public static final String KEY_THUMBNAIL = "thumbnail";
	
	/**
	 * Key for poster field in JSON response
	 */
	public static final String KEY_POSTER = "poster";
	
	/**
	 * Set only in the constructor, so the getters never return null once construction succeeds.
	 */
	private JSONThumbnail mThumbnail  = null;
	private JSONPoster mPoster 		  = null;
	
	private JSONObject mInternalObject = null;
	
	/**
	 * Constructor.
	 * 
	 * @param jsonObject
	 *            it should not be <code>null</code>.
	 * @throws JSONException
	 * @throws IllegalArgumentException
	 *             if <code>jsonObject</code> is <code>null</code>.
	 */
	public JSONImage(JSONObject jsonObject) throws JSONException, 
												IllegalArgumentException {
		super();
		
		if (jsonObject == null) {
			throw new IllegalArgumentException("'jsonObject' cannot be null!");
		}
		
		this.mInternalObject = jsonObject;
		
		// Both thumbnail and poster must be present as objects, and a missing one throws
		// JSONException. Thumbnail is read first, so its failure hides any problem with poster.
		mThumbnail = new JSONThumbnail(mInternalObject.getJSONObject(KEY_THUMBNAIL));
		mPoster    = new JSONPoster(mInternalObject.getJSONObject(KEY_POSTER));
	}
	
	public JSONPoster getPoster() {
		return mPoster;
	}
	public JSONThumbnail getThumbnail() {
		return mThumbnail;
	}
}
