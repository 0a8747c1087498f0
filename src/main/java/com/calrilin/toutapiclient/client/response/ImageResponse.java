package com.calrilin.toutapiclient.client.response;

import com.calrilin.toutapiclient.core.response.ToutBaseResponse;

/**
 * Generic image data. 
 *
 */
public class ImageResponse extends ToutBaseResponse {

	/**
	 * Create an image data response with the given byte arrays.
	 * @param rawData the raw byte array of data received from
	 * the request.
	 */
	public ImageResponse(byte[] rawData) {
		// Bytes are kept as received; unlike JSONResponse, nothing is parsed.
		super(rawData);
	}

	/**
	 * Get the raw byte array of data.
	 * @return raw byte array of data.
	 */
	public byte[] getImageData() {
		return getRawData();
	}
}
