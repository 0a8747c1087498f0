/*
 * Reads a paginated response whose touts field holds an array of wrapper objects, each with a tout
 * object inside, and turns the array into JSONTout models.
 */
package com.calrilin.toutapiclient.client.response;

import com.calrilin.toutapiclient.client.response.model.JSONTout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paginated response object holding a list of touts. See parent class
 * documentation for more details.
 *
 */
public class MeToutsResponse extends PaginatedResponse {

	private static final String KEY_BASE = "touts";
	private static final String KEY_TOUT = "tout";
	
	public MeToutsResponse(JSONResponse jsonResponse) {
		super(jsonResponse.getRawData());
	}

	public List<JSONTout> getToutList() throws JSONException {
		// The array is parsed again on every call, so each call builds and returns a new list.
		String obj = getValue(KEY_BASE);
		JSONArray jsonArray = new JSONArray(obj);
		List<JSONTout> models = new ArrayList<JSONTout>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonItr = jsonArray.getJSONObject(i);
			// An element without a tout object makes getJSONObject throw, so the whole call fails
			// instead of skipping that element.
			models.add(new JSONTout(jsonItr.getJSONObject(KEY_TOUT)));
		}
		return models;
	}

}
