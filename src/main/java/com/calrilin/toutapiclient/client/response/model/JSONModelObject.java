package com.calrilin.toutapiclient.client.response.model;

/**
 * Super class for model objects.
 * 
 */
public class JSONModelObject {
	/**
	 * Constructor.
	 */
	public JSONModelObject() {
	}
}
