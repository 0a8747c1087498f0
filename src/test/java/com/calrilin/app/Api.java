package com.calrilin.app;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * What other people and earlier sessions do on the API stand-in, for the tests to set the scene:
 * plain HTTP calls with a user's access token.
 */
public final class Api {
	private static final String BASE = "http://127.0.0.1:18080/";

	private Api() {
	}

	/** Registers a new user with a unique email ending in domain; returns the access token. */
	public static String newUser(String name, String domain) throws Exception {
		return new JSONObject(call("POST", "oauth/token", null, "grant_type", "password", "autocreate_user", "true",
				"email", name + System.nanoTime() + domain, "password", "secret")).getString("access_token");
	}

	/** The user of the token, as GET api/v1/me answers it. */
	public static JSONObject me(String token) throws Exception {
		return new JSONObject(call("GET", "api/v1/me", token)).getJSONObject("user");
	}

	/** Posts a public tout as the user of the token; returns its uid. */
	static String postTout(String token, String text) throws Exception {
		return postTout(token, text, "public");
	}

	static String postTout(String token, String text, String privacy) throws Exception {
		return new JSONObject(call("POST", "api/v1/touts", token, "tout[url]", "http://127.0.0.1:18080/v/"
				+ System.nanoTime() + ".mp4", "tout[text]", text, "tout[privacy]", privacy))
				.getJSONObject("tout").getString("uid");
	}

	/** The answer's body of a call; form holds names and values, sent as the query or the body. */
	static String call(String method, String path, String token, String... form) throws Exception {
		final StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		final boolean query = method.equals("GET") || method.equals("DELETE");
		final HttpURLConnection c = (HttpURLConnection) new URL(BASE + path
				+ (query && body.length() > 0 ? "?" + body : "")).openConnection();
		c.setRequestMethod(method);
		if (token != null) {
			c.setRequestProperty("Authorization", "Bearer " + token);
		}
		if (!query) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		final ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			in.transferTo(answer);
		}
		if (c.getResponseCode() >= 400) {
			throw new IllegalStateException(method + " " + path + ": " + answer);
		}
		return answer.toString("UTF-8");
	}
}
