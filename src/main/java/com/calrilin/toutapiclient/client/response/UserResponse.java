package com.calrilin.toutapiclient.client.response;

import com.calrilin.toutapiclient.client.response.model.JSONUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response object holding a single user. See parent class
 * documentation for more details.
 *
 */
public class UserResponse extends JSONResponse {

	public static final String KEY_USER = "user";
	
	private JSONUser mUser = null;
	
	public UserResponse(JSONResponse jsonResponse) throws JSONException {
		super(jsonResponse.getRawData());
		init();
	}

	/**
	 * Initialize internal data structures.
	 */
	private void init() throws JSONException {
		// The constructor requires the user key; its value is the nested object's JSON text,
		// parsed again here.
		String json = getValue(KEY_USER);
		if (json == null) {
			throw new JSONException("No value for " + KEY_USER);
		}
		mUser = new JSONUser(new JSONObject(json));
	}
	
	public JSONUser getUser() {
		return mUser;
	}
}
