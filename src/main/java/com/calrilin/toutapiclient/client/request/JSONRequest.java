/*
 * Base type for JSON calls to the API. It extends ToutBaseRequest and adds only a constructor that
 * tags each request with an application/json content type.
 */
package com.calrilin.toutapiclient.client.request;

import com.calrilin.toutapiclient.IClientBridge;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;

import java.util.concurrent.ExecutorService;

import org.apache.http.client.HttpClient;

/**
 * Defines a basic JSON request.
 *
 */
public class JSONRequest extends ToutBaseRequest {
	public JSONRequest(IToutBaseRequestCallback callback, HttpClient httpClient,
			IClientBridge platformBridge, ExecutorService asyncThreadPool) {
		// Java requires the superclass constructor to run first, so the header can only be added
		// after the base request is set up.
		super(callback, httpClient, platformBridge, asyncThreadPool);
		
		// Inject all requests with these headers
		addHeader("content-type", "application/json");
	}
}
