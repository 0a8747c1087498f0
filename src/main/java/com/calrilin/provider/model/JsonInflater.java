/*
 * Declares a conversion from a JSON model object to some result, which may throw JSONException.
 */
package com.calrilin.provider.model;

import com.calrilin.toutapiclient.client.response.model.JSONModelObject;

import org.json.JSONException;

public interface JsonInflater<T extends JSONModelObject> {

	public Object inflateFromJson(T jsonModelObject) throws JSONException;
	
}
