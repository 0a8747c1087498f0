package com.calrilin.toutapiclient.client.response.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for <code>Authorizations</code> object in JSON response.
 * 
 */
public class JSONAuthorizations extends JSONModelObject {

	/**
	 * Key for facebook_id field in JSON response
	 */
	public static final String KEY_FACEBOOK_ID = "facebook_id";

	/**
	 * Key for twitter_id field in JSON response
	 */
	public static final String KEY_TWITTER_ID = "twitter_id";

	/**
	 * Kept by reference. Each getter reads from it on every call, so nothing is parsed up front.
	 */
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
	public JSONAuthorizations(JSONObject jsonObject) throws JSONException,
			IllegalArgumentException {
		super();

		// Checked before storing, so the getters never see a null object.
		if (jsonObject == null) {
			throw new IllegalArgumentException("'jsonObject' cannot be null!");
		}

		this.mInternalObject = jsonObject;
	}

	/**
	 * Throws JSONException when facebook_id is absent. There is no null fallback, unlike the URL
	 * getters in other models.
	 */
	public String getFacebookID() throws JSONException {
		return mInternalObject.getString(KEY_FACEBOOK_ID);
	}

	public String getTwitterID() throws JSONException {
		return mInternalObject.getString(KEY_TWITTER_ID);
	}

}
