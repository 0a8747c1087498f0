/*
 * Wraps a video JSON object. The mp4 sub-object is required and parsed in the constructor,
 * throwing JSONException when missing; duration and type are read from the wrapped object on each
 * call.
 */
package com.calrilin.toutapiclient.client.response.model;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONVideo extends JSONModelObject
{
	public static final String KEY_DURATION = "duration";
	public static final String KEY_MP4 = "mp4";
	public static final String KEY_TYPE = "type";
	
	private JSONMp4 mMp4 = null;
	
	private JSONObject mInternalObject = null;
	
	public JSONVideo(JSONObject jsonObject) throws JSONException, IllegalArgumentException {
		super();
		
		if (jsonObject == null) {
			throw new IllegalArgumentException("'jsonObject' cannot be null!");
		}
		
		mInternalObject = jsonObject;
		
		mMp4 = new JSONMp4(mInternalObject.getJSONObject(KEY_MP4));
	}
	
	/**
	 * getInt throws JSONException when duration is missing or non-numeric, whereas getType returns
	 * null when type is absent or JSON null.
	 */
	public int getDuration() throws JSONException {
		return mInternalObject.getInt(KEY_DURATION);
	}
	
	public JSONMp4 getMp4() {
		return mMp4;
	}
	
	public String getType() throws JSONException {
		if (!mInternalObject.isNull(KEY_TYPE)) {
			return mInternalObject.getString(KEY_TYPE);
		}
		else {
			return null;
		}
	}
}
