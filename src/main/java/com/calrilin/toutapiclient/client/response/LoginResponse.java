/*
 * Re-parses another response's raw bytes and exposes its top-level access_token and token_type
 * values as strings. Each getter returns null when its key is absent.
 */
package com.calrilin.toutapiclient.client.response;

public class LoginResponse extends JSONResponse {
	
	public static final String KEY_ACCESS_TOKEN = "access_token";
	public static final String KEY_TOKEN_TYPE = "token_type";

	public LoginResponse(JSONResponse response) {
		super(response.getRawData());
	}
	
	public String getAccessToken() {
		return getValue(KEY_ACCESS_TOKEN);
	}
	
	public String getTokenType() {
		return getValue(KEY_TOKEN_TYPE);
	}
}
