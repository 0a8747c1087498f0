package com.calrilin.toutapiclient.client.response.parser;

import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.core.response.parser.ToutBaseResponseParser;
import com.calrilin.toutapiclient.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole body into a {@link JSONResponse}; null if the stream cannot be read.
 */
public class JSONResponseParser extends ToutBaseResponseParser {

	@Override
	public Object parseResponse(InputStream stream) {
		try {
			return new JSONResponse(toByteArray(stream));
		} catch (IOException e) {
			Logger.e("JSONResponseParser", "Failed to read response!", e);
			return null;
		}
	}
}
