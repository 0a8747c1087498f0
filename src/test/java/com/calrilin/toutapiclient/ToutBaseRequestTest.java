/*
 * Tests the API client's request layer. Two tests run against the stub servers: sign-up followed
 * by "me" and a failed sign-in, and a request resubmitted after an error. One test runs a local
 * HttpServer that records each request's method, path, sorted query, sorted body, Authorization
 * and User-Agent, to check where params and the token go. The rest parse response bodies without
 * any network. Outcome is the shared callback: it records the result and whether it arrived on the
 * main looper, and its await clears the result so one Outcome serves several requests in turn.
 */
package com.calrilin.toutapiclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.calrilin.StubServers;
import com.calrilin.ToutApplication;
import com.calrilin.toutapiclient.client.request.PaginatedRequest;
import com.calrilin.toutapiclient.client.response.ErrorResponse;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.client.response.MeResponse;
import com.calrilin.toutapiclient.client.response.PaginatedResponse;
import com.calrilin.toutapiclient.client.response.ToutResponse;
import com.calrilin.toutapiclient.client.response.UserResponse;
import com.calrilin.toutapiclient.client.response.model.JSONTout;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToutBaseRequestTest {

	/** Signs up, reads "me" with the token, and fails a sign-in, against the API stand-in. */
	@Test
	public void signUpMeAndFailedSignInThroughTheApi() throws Exception {
		StubServers.start();
		String email = "core" + System.nanoTime() + "@example.com";
		// The token returned by sign-up becomes the session token that the "me" request sends.
		ToutSession.getInstance().init(signUp(email));

		Outcome me = new Outcome();
		ToutBaseRequest meRequest = ToutBaseRequestFactory.getInstance().createGetMeRequest(me);
		// submit() with no argument is expected to deliver its callback on the main thread, which
		// mOnMainThread checks after await idles the looper.
		assertTrue(meRequest.submit());
		assertTrue(me.await());
		assertTrue(me.mOnMainThread);
		assertEquals(email, new MeResponse((JSONResponse) meRequest.getResult()).getUser().getEmail());

		Outcome wrong = new Outcome();
		ToutBaseRequest signIn = ToutBaseRequestFactory.getInstance().createEmailLoginRequest(wrong, email, "wrong");
		assertTrue(signIn.submit());
		// A wrong password gives the failure callback, status 401 and an ErrorResponse carrying
		// the server's message.
		assertFalse(wrong.await());
		assertEquals(401, signIn.getStatusCode());
		assertEquals("Invalid email or password.", ((ErrorResponse) signIn.getResult()).getErrorMessage());
	}

	/** A request that failed once parses its later success with its own parser again. */
	@Test
	public void resubmittedRequestParsesSuccessWithItsOwnParser() throws Exception {
		StubServers.start();
		// init(null) leaves the session without a token, so the first submit of the touts request
		// fails.
		ToutSession.getInstance().init(null);
		Outcome outcome = new Outcome();
		PaginatedRequest touts = ToutBaseRequestFactory.getInstance().createGetMeToutsRequest(outcome);
		assertTrue(touts.submit(false));
		assertFalse(outcome.await());
		assertTrue(touts.getResult() instanceof ErrorResponse);

		ToutSession.getInstance().init(signUp("core" + System.nanoTime() + "@example.com"));
		long deadline = System.currentTimeMillis() + 5000;
		// submit(false) returns false while the earlier run still holds the request, so this
		// retries for up to 5 s.
		while (!touts.submit(false)) { // the dispatcher lets go of a request after its callback
			assertTrue(System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
		assertTrue(outcome.await());
		// Unlike submit(), submit(false) delivers its callback off the main thread.
		assertFalse(outcome.mOnMainThread);
		// The same request object that held an ErrorResponse now holds a PaginatedResponse.
		assertTrue(touts.getResult() instanceof PaginatedResponse);
	}

	/**
	 * GET carries the params in the query, POST in a form body; a param added again replaces its
	 * value; the token goes only on requests that need it; the user id set on the app reaches them.
	 */
	@Test
	public void paramsPlacedByMethodWithTokenWhereRequired() throws Exception {
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 lets the system choose a free port, which the factory is then pointed at.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			// Query and body are split on & and sorted, so the assertions don't depend on
			// parameter order.
			seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
					+ " query=" + sorted(exchange.getRequestURI().getRawQuery())
					+ " body=" + sorted(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"))
					+ " auth=" + exchange.getRequestHeaders().getFirst("Authorization")
					+ " agent=" + exchange.getRequestHeaders().getFirst("User-Agent"));
			// Every path gets the same 200 body with an empty pagination object, and both requests
			// below report success with it.
			byte[] body = "{\"pagination\":{}}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// Repoints the shared factory at this server; the client id, secret and scope given
			// here reappear in the token request's body.
			ToutBaseRequestFactory factory = ToutBaseRequestFactory.getInstance().init("127.0.0.1",
					server.getAddress().getPort(), false, "id", "secret", "scope");
			((ToutApplication) RuntimeEnvironment.getApplication()).setUserId("u1");
			ToutSession.getInstance().init("tok");
			Outcome outcome = new Outcome();

			PaginatedRequest touts = factory.createGetUserToutsRequest(outcome, "u2");
			// The touts request adds order=most_recent_first and per_page=20 itself; page=3 joins
			// them in the query.
			touts.setPage(3);
			assertTrue(touts.submit(false));
			assertTrue(outcome.await());
			ToutBaseRequest signUp = factory.createEmailLoginRequest(outcome, "a@b.c", "pw");
			signUp.addParam("autocreate_user", "true");
			assertTrue(signUp.submit(false));
			assertTrue(outcome.await());
		} finally {
			server.stop(0);
		}
		// Only the part before " agent=" is compared; the GET carries the params in its query and
		// the bearer token.
		assertEquals("GET /api/v1/users/u2/touts query=[order=most_recent_first, page=3, per_page=20]"
				+ " body=[] auth=Bearer tok", seen.get(0).substring(0, seen.get(0).indexOf(" agent=")));
		// The token request sends no Authorization header, and its email is form-encoded, with @
		// sent as %40.
		assertEquals("POST /oauth/token query=[] body=[autocreate_user=true, client_id=id,"
				+ " client_secret=secret, email=a%40b.c, grant_type=password, password=pw, scope=scope]"
				+ " auth=null", seen.get(1).substring(0, seen.get(1).indexOf(" agent=")));
		assertTrue(seen.get(1), seen.get(1).endsWith(" User/u1"));
	}

	/** The text an error shows, and the key each single-item response needs. */
	@Test
	public void errorTextAndRequiredKeys() throws Exception {
		// A non-empty error_description is the message; when it is empty or absent, the error code
		// is shown.
		assertEquals("Wrong password.", error("{\"error\":\"invalid_grant\",\"error_description\":\"Wrong password.\"}"));
		assertEquals("invalid_grant", error("{\"error\":\"invalid_grant\",\"error_description\":\"\"}"));
		assertEquals("invalid_grant", error("{\"error\":\"invalid_grant\"}"));

		// A body without the wrapping key makes each single-item response constructor throw
		// JSONException.
		final JSONResponse none = new JSONResponse("{\"id\":1}".getBytes());
		assertThrows(JSONException.class, () -> new MeResponse(none));
		assertThrows(JSONException.class, () -> new UserResponse(none));
		assertThrows(JSONException.class, () -> new ToutResponse(none));
	}

	/** A tout's thumbnails are read with it. */
	@Test
	public void toutReadsItsThumbnails() throws Exception {
		JSONTout tout = new JSONTout(new JSONObject("{\"user\":{},\"thumbnails\":{\"0\":\"0.png\"}}"));
		assertEquals("0.png", tout.getThumbnails().get0());
	}

	private static String error(String body) {
		return new ErrorResponse(body.getBytes()).getErrorMessage();
	}

	private static String sorted(String form) {
		// A null or empty query or body gives [] rather than an array holding one empty string,
		// which is what the expected strings hold.
		String[] params = form == null || form.isEmpty() ? new String[0] : form.split("&");
		Arrays.sort(params);
		return Arrays.toString(params);
	}

	/** Registers a new account on the API stand-in as the sign-up screen does; returns its token. */
	private static String signUp(String email) throws InterruptedException {
		Outcome outcome = new Outcome();
		// With autocreate_user=true the sign-in request creates the account; the token is read
		// from the access_token value of the JSON result.
		ToutBaseRequest request = ToutBaseRequestFactory.getInstance().createEmailLoginRequest(outcome, email, "secret1");
		request.addParam("autocreate_user", "true");
		assertTrue(request.submit());
		assertTrue(outcome.await());
		return ((JSONResponse) request.getResult()).getValue("access_token");
	}

	/** The answer to a request, and whether it came on the main thread. */
	private static class Outcome implements IToutBaseRequestCallback {
		/**
		 * Boxed, so null means no answer yet; volatile because a callback may arrive on another
		 * thread after submit(false).
		 */
		volatile Boolean mSuccess;
		volatile boolean mOnMainThread;

		@Override
		public void onRequestSuccess(ToutBaseRequest request) {
			answered(true);
		}

		@Override
		public void onRequestFailed(ToutBaseRequest request) {
			answered(false);
		}

		private void answered(boolean success) {
			// Written before mSuccess, so a waiter that sees mSuccess set also sees the thread
			// flag, since both fields are volatile.
			mOnMainThread = Looper.myLooper() == Looper.getMainLooper();
			mSuccess = success;
		}

		/** Waits for the answer, running the main looper meanwhile, and clears it for the next. */
		boolean await() throws InterruptedException {
			// Waits up to 20 s and idles the main looper on each pass, so callbacks posted there
			// can run.
			long deadline = System.currentTimeMillis() + 20000;
			while (mSuccess == null && System.currentTimeMillis() < deadline) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(10);
			}
			assertNotNull("no answer", mSuccess);
			boolean success = mSuccess;
			// Cleared so that the next await on this Outcome waits for a new answer, as the
			// resubmitted touts request needs.
			mSuccess = null;
			return success;
		}
	}
}
