package com.calrilin.toutapiclient.core.request;

import com.calrilin.toutapiclient.IClientBridge;
import com.calrilin.toutapiclient.ToutSession;
import com.calrilin.toutapiclient.core.response.parser.ToutBaseResponseParser;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * A request to the API: http(s)://host:port/prefix[/name][/action]. GET and DELETE carry the
 * params in the query string, POST and PUT in a form body. Sent by its own
 * {@link ToutBaseRequestDispatcher}, so it may be submitted again once answered.
 */
public class ToutBaseRequest {

	public enum REQUEST_TYPE {
		GET, POST, PUT, DELETE
	}

	private static final String ENCODING = "UTF-8";

	/** Sent as the User-Agent of every request; set by the factory through setClientVersion. */
	private static String sClientVersion = null;

	private final IToutBaseRequestCallback mCallback;
	private final IClientBridge mClientBridge;
	private final ToutBaseRequestDispatcher mDispatcher;

	private REQUEST_TYPE mRequestType = REQUEST_TYPE.GET;
	private String mHostName = null;
	private boolean mIsSSL = false;
	private boolean mIsAuthRequired = false;
	private String mPrefix = null;
	private String mName = null;
	private String mAction = null;
	/** Keyed, so adding a param again replaces its value. Values may be null. */
	private final Map<String, String> mParams = new LinkedHashMap<String, String>();
	private final Map<String, String> mHeaders = new LinkedHashMap<String, String>();
	private ToutBaseResponseParser mResponseParser = null;

	/** Whether the callback is delivered through the bridge's UI thread. */
	private boolean mCallbackOnUiThread = true;
	private int mStatusCode = 0;
	private Object mResult = null;

	public ToutBaseRequest(IToutBaseRequestCallback callback, HttpClient httpClient,
			IClientBridge clientBridge, ExecutorService executorService) {
		mCallback = callback;
		mClientBridge = clientBridge;
		mDispatcher = new ToutBaseRequestDispatcher(httpClient, clientBridge, executorService);
	}

	public static void setClientVersion(String platformName, String platformVersion,
			String appVersion, String userUid) {
		sClientVersion = platformName + "/" + platformVersion + " App/" + appVersion
				+ (userUid != null ? " User/" + userUid : "");
	}

	public void setRequestType(REQUEST_TYPE requestType) {
		mRequestType = requestType;
	}

	/** @param hostName "host:port" */
	public void setHostName(String hostName) {
		mHostName = hostName;
	}

	public void setIsSSL(boolean isSSL) {
		mIsSSL = isSSL;
	}

	public void setIsAuthRequired(boolean isAuthRequired) {
		mIsAuthRequired = isAuthRequired;
	}

	public void setPrefix(String prefix) {
		mPrefix = prefix;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setAction(String action) {
		mAction = action;
	}

	public void setResponseParser(ToutBaseResponseParser responseParser) {
		mResponseParser = responseParser;
	}

	public ToutBaseResponseParser getResponseParser() {
		return mResponseParser;
	}

	public void addParam(String key, String value) {
		mParams.put(key, value);
	}

	public String getParam(String key) {
		return mParams.get(key);
	}

	public void removeParam(String key) {
		mParams.remove(key);
	}

	public void addHeader(String name, String value) {
		mHeaders.put(name, value);
	}

	/**
	 * Sends the request, with the callback delivered on the UI thread.
	 * 
	 * @return false while this request is still in flight.
	 */
	public boolean submit() {
		return submit(true);
	}

	/**
	 * @param callbackOnUiThread false delivers the callback on the worker thread.
	 * @return false while this request is still in flight.
	 */
	public boolean submit(boolean callbackOnUiThread) {
		mCallbackOnUiThread = callbackOnUiThread;
		return mDispatcher.execute(this);
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	/**
	 * The parsed body: what the parser made of a 200 answer, an ErrorResponse for other answers,
	 * null without a body, a network failure (status 1000) or an exception (status 500).
	 */
	public Object getResult() {
		return mResult;
	}

	public HttpUriRequest toHttpRequest() throws UnsupportedEncodingException {
		final StringBuilder url = new StringBuilder(mIsSSL ? "https://" : "http://");
		url.append(mHostName).append('/').append(mPrefix);
		if (mName != null) {
			url.append('/').append(mName);
		}
		if (mAction != null) {
			url.append('/').append(mAction);
		}

		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> param : mParams.entrySet()) {
			params.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}

		final HttpRequestBase httpRequest;
		if (mRequestType == REQUEST_TYPE.POST || mRequestType == REQUEST_TYPE.PUT) {
			final HttpEntityEnclosingRequestBase bodyRequest = mRequestType == REQUEST_TYPE.POST
					? new HttpPost(url.toString()) : new HttpPut(url.toString());
			bodyRequest.setEntity(new UrlEncodedFormEntity(params, ENCODING));
			httpRequest = bodyRequest;
		} else {
			if (!params.isEmpty()) {
				url.append('?').append(URLEncodedUtils.format(params, ENCODING));
			}
			httpRequest = mRequestType == REQUEST_TYPE.DELETE
					? new HttpDelete(url.toString()) : new HttpGet(url.toString());
		}

		for (Map.Entry<String, String> header : mHeaders.entrySet()) {
			httpRequest.addHeader(header.getKey(), header.getValue());
		}
		if (sClientVersion != null) {
			httpRequest.setHeader("User-Agent", sClientVersion);
		}
		if (mIsAuthRequired) {
			final String authToken = ToutSession.getInstance().getAuthToken();
			if (authToken != null) {
				httpRequest.setHeader("Authorization", "Bearer " + authToken);
			}
		}
		return httpRequest;
	}

	/**
	 * Called by the dispatcher on the worker thread. Status 200 reports success, anything else
	 * failure.
	 */
	protected void receivedResponse(final int statusCode, Object result) {
		mStatusCode = statusCode;
		mResult = result;
		if (mCallback == null) {
			return;
		}
		final Runnable deliver = new Runnable() {
			@Override
			public void run() {
				if (statusCode == ToutBaseRequestDispatcher.STATUS_OK) {
					mCallback.onRequestSuccess(ToutBaseRequest.this);
				} else {
					mCallback.onRequestFailed(ToutBaseRequest.this);
				}
			}
		};
		if (mCallbackOnUiThread && mClientBridge != null) {
			mClientBridge.runOnUiThread(deliver);
		} else {
			deliver.run();
		}
	}
}
