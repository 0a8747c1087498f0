/*
 * Parses raw response bytes as a JSON object and copies each top-level key into a string map.
 * Subclasses read values through getValue and re-parse nested objects and arrays from the text
 * stored there. A parse failure is logged and leaves the map empty, so every lookup then returns
 * null instead of throwing.
 */
package com.calrilin.toutapiclient.client.response;

import com.calrilin.toutapiclient.core.response.ToutBaseResponse;
import com.calrilin.toutapiclient.util.Logger;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONResponse extends ToutBaseResponse {

	private JSONObject mJSONObject = null;
	/**
	 * Holds one entry per top-level key. It starts empty and is filled only by initValues.
	 */
	private Map<String, String> mKeyMap = new HashMap<String, String>();
	
	public JSONResponse(byte[] rawData) {
		super(rawData);
		// Decoded as UTF-8.
		String temp = new String(rawData, Charset.forName("UTF-8"));
		try {
			mJSONObject = new JSONObject(temp);
			initValues();
		} catch (JSONException e) {
			e.printStackTrace();
			Logger.e("JSONResponse", "Failed to parse string into JSON!");
		}
	}
	
	public Set<String> getTopLevelKeySet() {
		return mKeyMap.keySet();
	}
	
	public String getValue(String key) {
		return mKeyMap.get(key);
	}
	
	public void initValues() {
		// The catch sits outside the loop, so one failing key stops the copy and keeps only the
		// keys stored before it.
		try {
			Iterator<String> iter = mJSONObject.keys();
			while(iter.hasNext()) {
				String key = iter.next();
				mKeyMap.put(key, mJSONObject.getString(key));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		StringBuilder strBuilder = new StringBuilder();
		// Writes one tab-indented "key = value" line per entry, in the map's unspecified iteration
		// order.
		for (Map.Entry<String, String> entry : mKeyMap.entrySet()) {
			strBuilder.append("\t");
			strBuilder.append(entry.getKey());
			strBuilder.append(" = ");
			strBuilder.append(entry.getValue());
			strBuilder.append("\n");
		}
		return strBuilder.toString();
	}
}
