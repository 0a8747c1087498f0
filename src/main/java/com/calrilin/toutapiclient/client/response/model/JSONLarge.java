package com.calrilin.toutapiclient.client.response.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for <code>large</code> object in JSON response.
 * 
 */
public class JSONLarge extends JSONModelObject {

	/**
	 * Key for http_url field in JSON response
	 */
	public static final String KEY_HTTP_URL  = "http_url";
	
	/**
	 * Key for https_url field in JSON response
	 */
	public static final String KEY_HTTPS_URL = "https_url";
	
	/**
	 * Held by reference, and the URLs are read from it on each call.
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
	public JSONLarge(JSONObject jsonObject) throws JSONException, 
						IllegalArgumentException {
		super();

		if (jsonObject == null) {
			throw new IllegalArgumentException("'jsonObject' cannot be null!");
		}

		this.mInternalObject = jsonObject;
	}
	
	/**
	 * There is no isNull check here, unlike JSONSmall and JSONProfile. An absent http_url throws
	 * JSONException instead of returning null, and the https getter behaves the same way.
	 */
	public String getHttpUrl() throws JSONException {
		return mInternalObject.getString(KEY_HTTP_URL);
	}
	public String getHttpsUrl() throws JSONException {
		return mInternalObject.getString(KEY_HTTPS_URL);
	}
}
