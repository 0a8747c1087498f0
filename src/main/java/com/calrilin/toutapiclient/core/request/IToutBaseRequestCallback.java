package com.calrilin.toutapiclient.core.request;

/**
 * Receives the outcome of a submitted {@link ToutBaseRequest}: success for HTTP 200, failure for
 * any other status, a network failure or an exception.
 */
public interface IToutBaseRequestCallback {

	public void onRequestSuccess(ToutBaseRequest request);

	public void onRequestFailed(ToutBaseRequest request);
}
