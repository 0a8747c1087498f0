package com.calrilin.toutapiclient.client.response.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for <code>avatar</code> object in JSON response.
 * 
 */
public class JSONAvatar extends JSONModelObject {

	/**
	 * Key for large field in JSON response
	 */
	public static final String KEY_LARGE = "large";
	
	/**
	 * Key for medium field in JSON response
	 */
	public static final String KEY_MEDIUM = "medium";
	
	/**
	 * Key for small field in JSON response
	 */
	public static final String KEY_SMALL = "small";
	
	/**
	 * Key for profile field in JSON response
	 */
	public static final String KEY_PROFILE = "profile";
	
	/**
	 * Built once in the constructor and never reassigned, so each getter returns the same
	 * instance.
	 */
	private JSONLarge mLarge    = null;
	private JSONMedium mMedium  = null;
	private JSONSmall mSmall 	= null;
	private JSONProfile mProfile= null;
	
	private JSONObject mInternalObject = null;
	
	public JSONAvatar(JSONObject jsonObject) throws JSONException, IllegalArgumentException {
		super();
		
		if (jsonObject == null) {
			throw new IllegalArgumentException("'jsonObject' cannot be null!");
		}
		
		this.mInternalObject = jsonObject;
		
		// All four sizes are required. getJSONObject throws JSONException if any key is missing or
		// not an object, so a partial avatar is never built.
		mLarge 	 = new JSONLarge(mInternalObject.getJSONObject(KEY_LARGE));
		mMedium  = new JSONMedium(mInternalObject.getJSONObject(KEY_MEDIUM));
		mSmall   = new JSONSmall(mInternalObject.getJSONObject(KEY_SMALL));
		mProfile = new JSONProfile(mInternalObject.getJSONObject(KEY_PROFILE));
	}
	public JSONLarge getLarge() {
		return mLarge;
	}
	public JSONMedium getMedium() {
		return mMedium;
	}
	public JSONProfile getProfile() {
		return mProfile;
	}
	public JSONSmall getSmall() {
		return mSmall;
	}
}
