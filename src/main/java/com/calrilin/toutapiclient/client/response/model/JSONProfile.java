package com.calrilin.toutapiclient.client.response.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for <code>profile</code> object in JSON response.
 * 
 */
public class JSONProfile extends JSONModelObject {

	/**
	 * Key for http_url field in JSON response
	 */
	public static final String KEY_HTTP_URL = "http_url";

	/**
	 * Key for https_url field in JSON response
	 */
	public static final String KEY_HTTPS_URL = "https_url";

	/**
	 * Held by reference. Both URLs are read from it on each call.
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
	public JSONProfile(JSONObject jsonObject) throws JSONException,
			IllegalArgumentException {
		super();

		if (jsonObject == null) {
			throw new IllegalArgumentException("'jsonObject' cannot be null!");
		}

		this.mInternalObject = jsonObject;
	}

	/**
	 * Returns null for an absent or JSON null http_url, so a profile with no URLs never throws.
	 * getHttpsUrl follows the same rule.
	 */
	public String getHttpUrl() throws JSONException {

		return (!mInternalObject.isNull(KEY_HTTP_URL)) ? mInternalObject
				.getString(KEY_HTTP_URL) : null;
	}

	public String getHttpsUrl() throws JSONException {

		return (!mInternalObject.isNull(KEY_HTTPS_URL)) ? mInternalObject
				.getString(KEY_HTTPS_URL) : null;
	}
}
