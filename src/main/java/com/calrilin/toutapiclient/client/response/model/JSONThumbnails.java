package com.calrilin.toutapiclient.client.response.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class for <code>thumbnails</code> object in JSON response.
 * 
 */
public class JSONThumbnails extends JSONModelObject {

	/**
	 * Key for 0 field in JSON response
	 */
	public static final String KEY_0 = "0";

	/**
	 * Key for 1 field in JSON response
	 */
	public static final String KEY_1 = "1";
	
	/**
	 * Key for 10 field in JSON response
	 */
	public static final String KEY_10 = "10";
	
	/**
	 * Key for 11 field in JSON response
	 */
	public static final String KEY_11 = "11";
	
	/**
	 * Key for 12 field in JSON response
	 */
	public static final String KEY_12 = "12";
	
	/**
	 * Key for 13 field in JSON response
	 */
	public static final String KEY_13 = "13";

	/**
	 * Key for 2 field in JSON response
	 */
	public static final String KEY_2 = "2";

	/**
	 * Key for 3 field in JSON response
	 */
	public static final String KEY_3 = "3";

	/**
	 * Key for 4 field in JSON response
	 */
	public static final String KEY_4 = "4";

	/**
	 * Key for 5 field in JSON response
	 */
	public static final String KEY_5 = "5";

	/**
	 * Key for 6 field in JSON response
	 */
	public static final String KEY_6 = "6";

	/**
	 * Key for 7 field in JSON response
	 */
	public static final String KEY_7 = "7";

	/**
	 * Key for 8 field in JSON response
	 */
	public static final String KEY_8 = "8";

	/**
	 * Key for 9 field in JSON response
	 */
	public static final String KEY_9 = "9";

	/**
	 * Keys are the strings "0" to "13", not array indexes. Each getter looks up its key by name.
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
	public JSONThumbnails(JSONObject jsonObject) throws JSONException,IllegalArgumentException {
		super();

		if (jsonObject == null) {
			throw new IllegalArgumentException("'jsonObject' cannot be null!");
		}

		// Stored as given, and no key is checked here. An empty object is accepted, and every
		// getter then returns null.
		this.mInternalObject = jsonObject;
	}

	/**
	 * @return the 0 or null
	 * @throws JSONException
	 */
	public String get0() throws JSONException {
		// Returns null when the key is absent or holds JSON null, so a missing slot never throws.
		// Every getter below follows this rule.
		return (!mInternalObject.isNull(KEY_0)) ? mInternalObject.getString(KEY_0) : null;
	}

	/**
	 * @return the 1 or null
	 * @throws JSONException
	 */
	public String get1() throws JSONException {
		return (!mInternalObject.isNull(KEY_1)) ? mInternalObject.getString(KEY_1) : null;
	}
	
	/**
	 * @return the 10 or null
	 * @throws JSONException
	 */
	public String get10() throws JSONException {
		// Getters are listed in string order, with "10" to "13" before "2". Each one still reads
		// only its own key, so position does not matter.
		return (!mInternalObject.isNull(KEY_10)) ? mInternalObject.getString(KEY_10) : null;
	}
	
	/**
	 * @return the 11 or null
	 * @throws JSONException
	 */
	public String get11() throws JSONException {
		return (!mInternalObject.isNull(KEY_11)) ? mInternalObject.getString(KEY_11) : null;
	}
	
	/**
	 * @return the 12 or null
	 * @throws JSONException
	 */
	public String get12() throws JSONException {
		return (!mInternalObject.isNull(KEY_12)) ? mInternalObject.getString(KEY_12) : null;
	}
	
	/**
	 * @return the 13 or null
	 * @throws JSONException
	 */
	public String get13() throws JSONException {
		return (!mInternalObject.isNull(KEY_13)) ? mInternalObject.getString(KEY_13) : null;
	}

	/**
	 * @return the 2 or null
	 * @throws JSONException
	 */
	public String get2() throws JSONException {
		return (!mInternalObject.isNull(KEY_2)) ? mInternalObject.getString(KEY_2) : null;
	}

	/**
	 * @return the 3 or null
	 * @throws JSONException
	 */
	public String get3() throws JSONException {
		return (!mInternalObject.isNull(KEY_3)) ? mInternalObject.getString(KEY_3) : null;
	}

	/**
	 * @return the 4 or null
	 * @throws JSONException
	 */
	public String get4() throws JSONException {
		return (!mInternalObject.isNull(KEY_4)) ? mInternalObject.getString(KEY_4) : null;
	}
	
	/**
	 * @return the 5 or null
	 * @throws JSONException
	 */
	public String get5() throws JSONException {
		return (!mInternalObject.isNull(KEY_5)) ? mInternalObject.getString(KEY_5) : null;
	}
	
	/**
	 * @return the 6 or null
	 * @throws JSONException
	 */
	public String get6() throws JSONException {
		return (!mInternalObject.isNull(KEY_6)) ? mInternalObject.getString(KEY_6) : null;
	}
	
	/**
	 * @return the 7 or null
	 * @throws JSONException
	 */
	public String get7() throws JSONException {
		return (!mInternalObject.isNull(KEY_7)) ? mInternalObject.getString(KEY_7) : null;
	}
	
	/**
	 * @return the 8 or null
	 * @throws JSONException
	 */
	public String get8() throws JSONException {
		return (!mInternalObject.isNull(KEY_8)) ? mInternalObject.getString(KEY_8) : null;
	}
	
	/**
	 * @return the 9 or null
	 * @throws JSONException
	 */
	public String get9() throws JSONException {
		return (!mInternalObject.isNull(KEY_9)) ? mInternalObject.getString(KEY_9) : null;
	}
}
