/*
 * Wraps a response whose upload_ticket field holds a nested JSON object with temporary upload
 * credentials. Construction re-parses the raw bytes, then parses that nested text into a second
 * JSONResponse. The four getters read their fields from that second map as plain strings. If
 * upload_ticket is missing, construction throws a JSONException.
 */
package com.calrilin.toutapiclient.client.response;

import org.json.JSONException;

public class AWSCredentialsResponse extends JSONResponse {

	public static final String KEY_UPLOAD_TICKET = "upload_ticket";
	public static final String KEY_ACCESS_KEY_ID = "access_key_id";
	public static final String KEY_EXPIRES_AT = "expires_at";
	public static final String KEY_SECRET_ACCESS_KEY = "secret_access_key";
	public static final String KEY_SESSION_TOKEN = "session_token";
	
	private JSONResponse mUploadTicket = null;

	public AWSCredentialsResponse(JSONResponse jsonResponse) throws JSONException {
		// Re-parses the given response's raw bytes instead of reusing its parsed map.
		super(jsonResponse.getRawData());
		init();
	}

	/**
	 * Initialize internal data structures.
	 */
	private void init() throws JSONException {
		// The value is the nested object's JSON text. If upload_ticket is absent it is null, and
		// a JSONException is thrown.
		String json = getValue(KEY_UPLOAD_TICKET);
		if (json == null) {
			throw new JSONException("Missing " + KEY_UPLOAD_TICKET);
		}
		// If the nested text is not a JSON object, JSONResponse only logs the failure and leaves
		// its map empty, so the getters below return null instead of throwing.
		mUploadTicket = new JSONResponse(json.getBytes());
	}

	public String getAccessKeyId() {
		// Yields null when the ticket has no access_key_id, because getValue is a plain map
		// lookup.
		return mUploadTicket == null ? null : mUploadTicket.getValue(KEY_ACCESS_KEY_ID);
	}

	public String getExpiresAt() {
		return mUploadTicket == null ? null : mUploadTicket.getValue(KEY_EXPIRES_AT);
	}

	public String getSecretAccessKey() {
		return mUploadTicket == null ? null : mUploadTicket.getValue(KEY_SECRET_ACCESS_KEY);
	}

	public String getSessionToken() {
		return mUploadTicket == null ? null : mUploadTicket.getValue(KEY_SESSION_TOKEN);
	}
}
