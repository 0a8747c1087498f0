/*
 * Parses the users array eagerly in the constructor and unwraps each element's user object into a
 * JSONUser. A malformed element makes construction throw a JSONException.
 */
package com.calrilin.toutapiclient.client.response;

import com.calrilin.toutapiclient.client.response.model.JSONUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersResponse extends JSONResponse {
	
	private static final String KEY_ITEM_NAME = "user";
	private static final String KEY_LIST_NAME = "users";
	
	private final List<JSONUser> mModels;

	public UsersResponse(JSONResponse jsonResponse) throws JSONException {
		super(jsonResponse.getRawData());

		JSONObject jsonItem;
		String json = getValue(KEY_LIST_NAME);
		JSONArray jsonArray = new JSONArray(json);
		mModels = new ArrayList<JSONUser>();
		for (int i = 0; i < jsonArray.length(); i++) {
			jsonItem = jsonArray.getJSONObject(i).getJSONObject(KEY_ITEM_NAME);
			mModels.add(new JSONUser(jsonItem));
		}
	}
	
	/**
	 * Returns the list that was built once in the constructor; no code here adds to it after
	 * construction.
	 */
	public List<JSONUser> getList() {
		return mModels;
	}
}
