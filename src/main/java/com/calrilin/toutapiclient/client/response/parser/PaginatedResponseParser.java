package com.calrilin.toutapiclient.client.response.parser;

import com.calrilin.toutapiclient.client.response.PaginatedResponse;
import com.calrilin.toutapiclient.core.response.parser.ToutBaseResponseParser;
import com.calrilin.toutapiclient.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole body into a {@link PaginatedResponse}; null if the stream cannot be read.
 */
public class PaginatedResponseParser extends ToutBaseResponseParser {

	@Override
	public Object parseResponse(InputStream stream) {
		try {
			return new PaginatedResponse(toByteArray(stream));
		} catch (IOException e) {
			Logger.e("PaginatedResponseParser", "Failed to read response!", e);
			return null;
		}
	}
}
