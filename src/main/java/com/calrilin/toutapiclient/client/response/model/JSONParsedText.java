package com.calrilin.toutapiclient.client.response.model;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for <code>parsed_text</code> object in JSON response.
 * 
 */
public class JSONParsedText extends JSONModelObject {

	/**
	 * Key for hashtags field in JSON response
	 */
	public static final String KEY_HASHTAGS = "hashtags";
	
	/**
	 * Key for mentions field in JSON response
	 */
	public static final String KEY_MENTIONS = "mentions";
	
	/**
	 * Key for urls field in JSON response
	 */
	public static final String KEY_URLS = "urls";
	
	private List<?> mUrls     = null;
	private List<?> mHashtags = null;
	private List<?> mMentions = null;
	
	private JSONObject mInternalObject = null;
	
	/**
	 * Only stores the object. No field is read here, so a parsed_text object with any content is
	 * accepted.
	 */
	public JSONParsedText(JSONObject jsonObject) throws JSONException, IllegalArgumentException {
		super();
		
		// Fails fast, so a null never reaches mInternalObject.
		if (jsonObject == null) {
			throw new IllegalArgumentException("'jsonObject' cannot be null!");
		}
		
		this.mInternalObject = jsonObject;
	}
	
	public List<?> getHashtags() {
		return mHashtags;
	}
	public List<?> getMentions() {
		return mMentions;
	}
	public List<?> getUrls() {
		return mUrls;
	}
}
