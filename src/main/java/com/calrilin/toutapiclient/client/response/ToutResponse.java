package com.calrilin.toutapiclient.client.response;

import com.calrilin.toutapiclient.client.response.model.JSONTout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response object holding a single tout. See parent class
 * documentation for more details.
 *
 */
public class ToutResponse extends JSONResponse {

	public static final String KEY_TOUT = "tout";
	
	private JSONTout mTout = null;
	
	public ToutResponse(JSONResponse jsonResponse) throws JSONException {
		super(jsonResponse.getRawData());
		init();
	}

	/**
	 * Initialize internal data structures.
	 */
	private void init() throws JSONException {
		// The constructor requires the tout key; its value is the nested object's JSON text,
		// parsed again here.
		String json = getValue(KEY_TOUT);
		if (json == null) {
			throw new JSONException("No value for " + KEY_TOUT);
		}
		mTout = new JSONTout(new JSONObject(json));
	}
	
	public JSONTout getTout() {
		return mTout;
	}
}
