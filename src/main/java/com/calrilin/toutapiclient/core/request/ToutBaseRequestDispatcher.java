package com.calrilin.toutapiclient.core.request;

import com.calrilin.toutapiclient.IClientBridge;
import com.calrilin.toutapiclient.client.response.parser.ErrorResponseParser;
import com.calrilin.toutapiclient.core.response.parser.ToutBaseResponseParser;
import com.calrilin.toutapiclient.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;

/** HTTP request dispatcher for {@link ToutBaseRequest}. */
public class ToutBaseRequestDispatcher {

	/** Code: Request was successful. */
	public static final int STATUS_OK = 200;

	/**
	 * Code: Informs the client that the resource has been created in response
	 * to its PUT request.
	 */
	public static final int STATUS_CREATED = 201;

	/**
	 * Code: Informs the client that the request has been given to the server
	 * but not yet processed.
	 */
	public static final int STATUS_ACCEPTED = 202;

	/** Code: Payment is required before the request can be fulfilled. */
	public static final int STATUS_PAYMENT_REQUIRED = 402;

	/**
	 * Code: The request sent by the client was syntactically incorrect or could
	 * not be fulfilled.
	 */
	public static final int STATUS_BAD_REQUEST = 400;

	/**
	 * Code: Returned only by sites where authentication credentials are
	 * required.
	 */
	public static final int STATUS_UNAUTHORIZED = 401;

	/**
	 * Code: The server understood the request, but is refusing to fulfill it.
	 */
	public static final int STATUS_FORBIDDEN = 403;

	/**
	 * Code: The server, on finding that the requested resource does not exist,
	 * is unwilling to disclose whether it ever existed.
	 */
	public static final int STATUS_NOT_FOUND = 404;

	/** Code: The request specified a request method other than GET or POST. */
	public static final int STATUS_METHOD_NOT_ALLOWED = 405;

	/**
	 * Code: The server is finds that the only response it can provide by GET is
	 * one that the client would find not acceptable.
	 */
	public static final int STATUS_NOT_ACCEPTABLE = 406;

	/**
	 * Code: returned only by proxy servers; the user agent must authenticate
	 * itself with the proxy using the Proxy-Authorization header.
	 */
	public static final int STATUS_PROXY_AUTHENTICATION_REQUIRED = 407;

	/**
	 * Code: The client did not produce a request within the time the client was
	 * prepared to wait.
	 */
	public static final int STATUS_REQUEST_TIMEOUT = 408;

	/**
	 * Code: The request could not be comlete because of a conflict presented by
	 * the state of the resource identified by the URI.
	 */
	public static final int STATUS_CONFLICT = 409;

	/**
	 * Code: The resource is no longer available and the server has no forward
	 * address for this condition.
	 */
	public static final int STATUS_GONE = 410;

	/**
	 * Code: The request is rejected because the Content-Length header field is
	 * not defined and the entity enclosed in the request prohibits the
	 * requested resource.
	 */
	public static final int STATUS_LENGTH_REQUIRED = 411;

	/**
	 * Code: A condition set for this request failed, and cannot be fulfilled.
	 */
	public static final int STATUS_PRECONDITION_FAILED = 412;

	/**
	 * Code: The server is refusing to process a request because the request
	 * entity is larger than the server is willing or able to process.
	 */
	public static final int STATUS_REQUEST_ENTITY_TOO_LARGE = 413;

	/**
	 * Code: The server is refusing to service the request because the URI of
	 * the request is longer than the server is willing to interpret.
	 */
	public static final int STATUS_REQUEST_URI_TOO_LONG = 414;

	/**
	 * Code: The server is refusing to service the request because the format of
	 * the requested data is not supported.
	 */
	public static final int STATUS_UNSUPPORTED_MEDIA_TYPE = 415;

	/**
	 * Code: The server cannot serve the requested byte range.
	 */
	public static final int STATUS_REQUESTED_RANGE_NOT_SATISFIABLE = 416;

	/**
	 * Code: The purpose of the request cannot be fulfilled by the serve with
	 * the information provided in the Expect request-header field.
	 */
	public static final int STATUS_EXPECTATION_FAILED = 417;

	/**
	 * Code: The server understands the content type of the request entity, and
	 * the syntax of the request entity is correct, but was unable to process
	 * the contained instructions.
	 */
	public static final int STATUS_UNPROCESSABLE_ENTITY = 422;

	/** Code: The resource that is being accessed is locked. */
	public static final int STATUS_LOCKED = 423;

	/**
	 * Code: The request failed due to failure of a previous request (e.g., a
	 * PROPPATCH).
	 */
	public static final int STATUS_FAILED_DEPENDENCY = 424;

	/**
	 * Code: The request can be fulfilled by the server, but the client must
	 * upgrade the connection first.
	 */
	public static final int STATUS_UPGRADE_REQUIRED = 426;

	/**
	 * Code: An unexpected condition was encountered and no more specific
	 * message is suitable.
	 */
	public static final int STATUS_INTERNAL_SERVER_ERROR = 500;

	/**
	 * Code: The functionality required to fulfill the request is not supported
	 * by the server.
	 */
	public static final int STATUS_NOT_IMPLEMENTED = 501;

	/**
	 * Code: The server, while acting as a gateway or proxy, received an invalid
	 * response from the upstream server it accessed in attempting to fulfill
	 * the request.
	 */
	public static final int STATUS_BAD_GATEWAY = 502;

	/**
	 * Code: The service is temporarily overloaded or under maintenance. The
	 * latter should be indicated by an estimated retry-after.
	 */
	public static final int STATUS_SERVICE_UNAVAILABLE = 503;

	/**
	 * Code: The gateway server did not receive a timely response from the upload
	 * server or some other auxiliary server it needed to access in order to
	 * complete the request.
	 */
	public static final int STATUS_GATEWAY_TIMEOUT = 504;

	/** Code: The server does not support the HTTP version of the request. */
	public static final int STATUS_HTTP_VERSION_NOT_SUPPORTED = 505;

	/**
	 * Code: The 507 (Insufficient Storage) is an extension to the
	 * 500 (Internal Server Error) error response. This status code means the
	 * method could not be performed on the resource because the server is
	 * unable to store the representation needed to successfully complete the
	 * request.
	 */
	public static final int STATUS_INSUFFICIENT_STORAGE = 507;

	/**
	 * Code: The policy for accessing the resource has not been met in the
	 * request. The server should send back all the information necessary for
	 * the client to issue an extended request.
	 */
	public static final int STATUS_NOT_EXTENDED = 510;

	/** Code: Network failure */
	public static final int STATUS_NETWORK_ERROR = 1000;

	/** Client used to execute HTTP requests. */
	private HttpClient mHttpClient = null;

	/** Bridge used to check network availability. */
	private IClientBridge mClientBridge = null;

	/** Thread pool running dispatched requests. */
	private ExecutorService mExecutorService = null;

	/** Currently dispatched request, receives the response. */
	protected ToutBaseRequest mRequest = null;

	/** Future access to dispatched request */
	private Future<?> mFuture = null;

	/**
	 * The bridge may be null, and then the network check is skipped and every request is sent. The
	 * HTTP client is used only when the check passes or is skipped.
	 */
	public ToutBaseRequestDispatcher(final HttpClient httpClient,
			final IClientBridge connectionMonitor,
			final ExecutorService executorService) {
		Logger.i("ToutBaseRequestDispatcher", "New instance");
		mHttpClient = httpClient;
		mClientBridge = connectionMonitor;
		mExecutorService = executorService;
	}

	/**
	 * Maps a status code to a lowercase name for logging. Codes without a case, including 200,
	 * fall back to their decimal text, so 200 gives "200" and 418 gives "418".
	 */
	public static final String getStatusCodeName(final int statusCode) {
		final String statusName;
		switch (statusCode) {
		// Written as a literal. Two case labels with the same value would not compile, so every
		// label here must stay distinct.
		case 400:
			statusName = "bad request";
			break;
		case STATUS_BAD_GATEWAY:
			statusName = "bad gateway";
			break;
		case STATUS_CONFLICT:
			statusName = "conflict";
			break;
		case STATUS_EXPECTATION_FAILED:
			statusName = "expectation failed";
			break;
		case STATUS_FAILED_DEPENDENCY:
			statusName = "failed dependency";
			break;
		case STATUS_FORBIDDEN:
			statusName = "forbidden";
			break;
		case STATUS_GATEWAY_TIMEOUT:
			statusName = "gateway timeout";
			break;
		case STATUS_GONE:
			statusName = "gone";
			break;
		case STATUS_HTTP_VERSION_NOT_SUPPORTED:
			statusName = "http version not supported";
			break;
		case STATUS_INTERNAL_SERVER_ERROR:
			statusName = "internal server error";
			break;
		case STATUS_LENGTH_REQUIRED:
			statusName = "length required";
			break;
		case STATUS_LOCKED:
			statusName = "locked";
			break;
		case STATUS_METHOD_NOT_ALLOWED:
			statusName = "method not allowed";
			break;
		case STATUS_NOT_ACCEPTABLE:
			statusName = "not acceptable";
			break;
		case STATUS_NOT_FOUND:
			statusName = "not found";
			break;
		case STATUS_NOT_IMPLEMENTED:
			statusName = "not implemented";
			break;
		case STATUS_PAYMENT_REQUIRED:
			statusName = "payment required";
			break;
		case STATUS_PRECONDITION_FAILED:
			statusName = "precondition failed";
			break;
		case STATUS_PROXY_AUTHENTICATION_REQUIRED:
			statusName = "proxy authentication required";
			break;
		case STATUS_REQUEST_ENTITY_TOO_LARGE:
			statusName = "request entity too large";
			break;
		case STATUS_REQUEST_TIMEOUT:
			statusName = "request timeout";
			break;
		case STATUS_REQUEST_URI_TOO_LONG:
			statusName = "request-uri too long";
			break;
		case STATUS_REQUESTED_RANGE_NOT_SATISFIABLE:
			statusName = "requested range not satisfiable";
			break;
		case STATUS_UNAUTHORIZED:
			statusName = "unauthorized";
			break;
		case STATUS_UNPROCESSABLE_ENTITY:
			statusName = "unprocessable entity";
			break;
		case STATUS_UNSUPPORTED_MEDIA_TYPE:
			statusName = "unsupported media type";
			break;
		case STATUS_UPGRADE_REQUIRED:
			statusName = "upgrade required";
			break;
		case STATUS_SERVICE_UNAVAILABLE:
			statusName = "service unavailable";
			break;
		case STATUS_INSUFFICIENT_STORAGE:
			statusName = "insufficient storage";
			break;
		case STATUS_NOT_EXTENDED:
			statusName = "not extended";
			break;
		default:
			statusName = Integer.toString(statusCode);
			break;
		}
		return statusName;
	}

	/**
	 * Send response data back to last dispatched request.
	 * 
	 * @param statusCode
	 *            HTTP status code
	 * @param result
	 *            Parsed response data
	 */
	private void onPostExecute(final int statusCode, final Object result) {
		// A null mRequest means the request was cancelled or already answered. Its result is then
		// dropped, and no callback fires.
		if (mRequest != null) {
			mRequest.receivedResponse(statusCode, result);
			// Reset request store
			mRequest = null;
			// Clearing both fields lets execute accept the next request. This runs on the worker
			// thread, after the callback returns.
			mFuture = null;
		}
	}

	/**
	 * Cancel current async task.
	 * 
	 * @return True, if http request could be stopped. Note: method return result
	 *         ambiguous, assume it is false, if request was not really in
	 *         progress anymore.
	 */
	public synchronized boolean cancel() {
		// Future.cancel returns false if the task has already finished or was already cancelled.
		boolean timely = false;
		if (mRequest != null) {
			if (mFuture != null) {
				// Passing true interrupts the worker thread if it is running. A request that is
				// already blocked inside the HTTP client may still complete.
				timely = mFuture.cancel(true);
			}
			// Cleared even when the cancel came too late, so a late result finds no request and is
			// not delivered.
			mRequest = null;
			mFuture = null;
		}
		return timely;
	}

	/**
	 * Executes the request, parses the response and reports the result.
	 * 
	 * @param request
	 *            Request to execute
	 */
	protected void doInBackground(final ToutBaseRequest request) {

		/* Check network context */
		int connectionError = 0;

		/* Did we reject sending request due to missing network context? */
		if (mClientBridge != null && !mClientBridge.isNetworkActive()) {
			// 1000 lies outside the HTTP status range, so it cannot be confused with a server
			// reply. Zero means no connection error.
			connectionError = STATUS_NETWORK_ERROR;
			Logger.d("ToutBaseRequestDispatcher", "Network failure");
		}

		// Stays 1000 when the network is down. Otherwise it is replaced by the server's code, or
		// by 500 on any failure.
		int statusCode = connectionError;
		Object result = null;

		/* Request network */
		if (connectionError == 0) {

			try {

				/* Get request object */
				final HttpUriRequest httpRequest = request.toHttpRequest();
				/* Build request log */
				final String url = httpRequest.getURI().toString();
				Logger.d("ToutBaseRequestDispatcher", "Starting request: "
						+ url);
				String statusMsg = null;
				String logText = "Url: " + url + "\n\n";
				logText += "Method: " + "Hitting server" + "\n";

				/* Send request */
				final long startTime = System.currentTimeMillis();
				final HttpResponse httpResponse = mHttpClient
						.execute(httpRequest);
				Logger.d("ToutBaseRequestDispatcher", "Request executed");
				/* Get protocol status code */
				statusCode = httpResponse.getStatusLine().getStatusCode();
				statusMsg = getStatusCodeName(statusCode);

				/* Append round trip */
				final long roundTripTime = System.currentTimeMillis() - startTime;
				// The time spans only execute(), not the body parsing below. A start of 1000 and
				// an end of 1250 log as 250ms.
				logText += "Round trip took " + roundTripTime + "ms " + "\n";
				logText += "Status: " + statusCode + " (" + statusMsg + ")"
						+ "\n";

				/* Log request summary */
				Logger.d(
						"ToutBaseRequestDispatcher",
						"====================[Request]===================="
								+ "\n" + logText
								+ "=================================================");

				/* Parse entity to result container */
				InputStream is = null;
				HttpEntity httpResponseEntity = null;
				/* Non-OK responses are parsed as errors; the request keeps its own parser */
				ToutBaseResponseParser responseParser = statusCode != STATUS_OK
						? new ErrorResponseParser() : request.getResponseParser();
				/* Request response is to be parsed? */
				httpResponseEntity = httpResponse.getEntity();
				if (httpResponseEntity != null) {
					// BufferedHttpEntity reads the whole body into memory before parsing, so the
					// content stream can be closed and read again.
					httpResponseEntity = new BufferedHttpEntity(
							httpResponseEntity);
				}

				if (httpResponseEntity != null) {
					try {
						is = httpResponseEntity.getContent();
						// Without an entity, result stays null but the status code is still
						// reported.
						result = responseParser.parseResponse(is);
					} finally {
						if (is != null) {
							is.close();
						}
					}
				}

			} catch (ClientProtocolException e) {
				// The result is left null for all failures. A 500 set here replaces any code
				// already read from the response, for example a 404 whose body failed to parse.
				Logger.e("ToutBaseRequestDispatcher",
						"Internal server error: ClientProtocolException", e);
				/* Set protocol error */
				e.printStackTrace();
				statusCode = STATUS_INTERNAL_SERVER_ERROR;
			} catch (IOException e) {
				Logger.e("ToutBaseRequestDispatcher",
						"Internal server error: IOException", e);
				/* Failed to send request */
				e.printStackTrace();
				statusCode = STATUS_INTERNAL_SERVER_ERROR;
			} catch (final Exception e) {
				// Also catches runtime failures from request building or parsing, so onPostExecute
				// below is always reached.
				Logger.e("ToutBaseRequestDispatcher",
						"Internal server error: Exception", e);
				/* Failed to send request */
				e.printStackTrace();
				statusCode = STATUS_INTERNAL_SERVER_ERROR;
			}
		}
		// Reached on every path, including a network failure (1000, null) and any exception (500,
		// null). The result is delivered only while this request is still the current one.
		synchronized (this) {
			if (mRequest == request) {
				onPostExecute(statusCode, result);
			}
		}

	}

	/**
	 * Dispatch async HTTP request for the given {@link ToutBaseRequest}.
	 * 
	 * @return True, if dispatcher does not have {@link ToutBaseRequest} ongoing.
	 */
	public synchronized boolean execute(final ToutBaseRequest request) {

		// Only one request runs per dispatcher. A second call returns false until the first is
		// answered or cancelled.
		boolean dispatched = false;
		// If currently executing, abort
		if (mRequest != null) {
			Logger.i("ToutBaseRequestDispatcher", "No request object!");
		}
		// Else fetch dispatch
		else {
			mRequest = request;
			DispatchWorkerThread worker = new DispatchWorkerThread(mRequest);
			// The Future is kept so that cancel can interrupt the running task.
			mFuture = mExecutorService.submit(worker);
			dispatched = true;
		}
		return dispatched;
	}

	private class DispatchWorkerThread implements Runnable {

		/**
		 * The worker holds its own reference, so it runs the request even after the dispatcher
		 * clears its field.
		 */
		private ToutBaseRequest mRequest;

		public DispatchWorkerThread(ToutBaseRequest request) {
			this.mRequest = request;
		}

		@Override
		public void run() {
			// The lowered priority stays on the pool thread, so later tasks on that thread also
			// run at minimum priority.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			doInBackground(mRequest);
		}
	}
}
