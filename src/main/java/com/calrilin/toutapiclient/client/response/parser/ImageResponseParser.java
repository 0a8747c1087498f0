package com.calrilin.toutapiclient.client.response.parser;

import com.calrilin.toutapiclient.client.response.ImageResponse;
import com.calrilin.toutapiclient.core.response.parser.ToutBaseResponseParser;
import com.calrilin.toutapiclient.util.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole body into a {@link ImageResponse}; null if the stream cannot be read.
 */
public class ImageResponseParser extends ToutBaseResponseParser {

	@Override
	public Object parseResponse(InputStream stream) {
		try {
			return new ImageResponse(toByteArray(stream));
		} catch (IOException e) {
			Logger.e("ImageResponseParser", "Failed to read response!", e);
			return null;
		}
	}
}
