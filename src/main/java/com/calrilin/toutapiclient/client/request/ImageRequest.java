/*
 * Adds nothing of its own to JSONRequest. Construction passes every argument straight through, so
 * an image request carries the same JSON content-type header and behaves as a plain JSON request.
 */
package com.calrilin.toutapiclient.client.request;

import com.calrilin.toutapiclient.IClientBridge;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;

import java.util.concurrent.ExecutorService;

import org.apache.http.client.HttpClient;

public class ImageRequest extends JSONRequest {

	public ImageRequest(IToutBaseRequestCallback callback, HttpClient httpClient, IClientBridge platformBridge,
			ExecutorService asyncThreadPool) {
		super(callback, httpClient, platformBridge, asyncThreadPool);
	}

}
