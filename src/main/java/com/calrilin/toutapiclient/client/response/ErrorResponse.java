package com.calrilin.toutapiclient.client.response;

/**
 * A special type of {@link JSONResponse} that contains a server
 * error, e.g. {@code {"error":"error_type"}}.
 *
 */
public class ErrorResponse extends JSONResponse {
	
	public static final String KEY_ERROR = "error";
	public static final String KEY_ERROR_DESCRIPTION = "error_description";

	/**
	 * Creates a new error response.
	 * @param rawData the byte array data received from the server.
	 */
	public ErrorResponse(byte[] rawData) {
		super(rawData);
	}
	
	/**
	 * Returns the error message that the server has responded for
	 * this response.
	 * @return error message from the server/null if its not found.
	 */
	public String getErrorMessage() {
		// error_description is preferred. Missing or empty, it falls back to error; null when
		// neither is present.
		String msg = getValue(KEY_ERROR_DESCRIPTION);
		if (msg == null || msg.length() <= 0) {
			msg = getValue(KEY_ERROR);
		}
		return msg;
	}
	
}
