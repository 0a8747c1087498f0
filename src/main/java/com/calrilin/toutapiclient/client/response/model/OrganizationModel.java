/*
 * Reads an organization object once into four immutable strings. uid and name are required and
 * throw JSONException when missing. description and image_url use optString, which gives an empty
 * string instead of null when the key is absent, so an absent value shows up as empty.
 */
package com.calrilin.toutapiclient.client.response.model;

import org.json.JSONException;
import org.json.JSONObject;

public class OrganizationModel {
	
	private final String mUid;
	private final String mName;
	private final String mDescription;
	private final String mImageUrl;
	
	public static final String KEY_UID = "uid";
	public static final String KEY_NAME = "name";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_IMAGE_URL = "image_url";
	
	public OrganizationModel(JSONObject jsonObject) throws JSONException, IllegalArgumentException {
		if (jsonObject == null) {
			throw new IllegalArgumentException("'jsonObject' cannot be null!");
		}
		
		mUid = jsonObject.getString(KEY_UID);
		mName = jsonObject.getString(KEY_NAME);
		mDescription = jsonObject.optString(KEY_DESCRIPTION);
		mImageUrl = jsonObject.optString(KEY_IMAGE_URL);
	}

	public String getDescription() { return mDescription; }
	public String getImageUrl() { return mImageUrl; }
	public String getName() { return mName; }
	public String getUid() { return mUid; }
}
