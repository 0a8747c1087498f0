package com.calrilin.toutapiclient.client.response.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for <code>poster</code> object in JSON response.
 * 
 */
public class JSONPoster extends JSONModelObject {

	/**
	 * Key for height field in JSON response
	 */
	public static final String KEY_HEIGHT = "height";

	/**
	 * Key for http_url field in JSON response
	 */
	public static final String KEY_HTTP_URL = "http_url";

	/**
	 * Key for https_url field in JSON response
	 */
	public static final String KEY_HTTPS_URL = "https_url";

	/**
	 * Key for width field in JSON response
	 */
	public static final String KEY_WIDTH = "width";

	/**
	 * Held by reference. Values are read from it on each call, not at construction.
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
	public JSONPoster(JSONObject jsonObject) throws JSONException,
			IllegalArgumentException {
		super();

		if (jsonObject == null) {
			throw new IllegalArgumentException("'jsonObject' cannot be null!");
		}

		this.mInternalObject = jsonObject;
	}

	/**
	 * getInt throws JSONException if height is absent or not numeric. Width follows the same rule,
	 * so a poster without dimensions fails here.
	 */
	public int getHeight() throws JSONException {
		return mInternalObject.getInt(KEY_HEIGHT);
	}

	public String getHttpUrl() throws JSONException {

		// Gives null when http_url is absent or JSON null, instead of throwing. getHttpsUrl
		// applies the same rule to https_url.
		return (!mInternalObject.isNull(KEY_HTTP_URL)) ? mInternalObject
				.getString(KEY_HTTP_URL) : null;
	}

	public String getHttpsUrl() throws JSONException {

		return (!mInternalObject.isNull(KEY_HTTPS_URL)) ? mInternalObject
				.getString(KEY_HTTPS_URL) : null;
	}

	public int getWidth() throws JSONException {
		return mInternalObject.getInt(KEY_WIDTH);
	}
}
