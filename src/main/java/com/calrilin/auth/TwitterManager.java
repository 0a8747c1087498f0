/*
 * Runs a two-step OAuth login against Twitter through twitter4j. showLoginPage must be called
 * first: it builds a client pointed at a base URL from string resources, fetches a request token
 * and returns the page URL for the user to open. doOauth then takes the callback URI, reads its
 * verifier and trades the stored request token for an access token. The client and both tokens
 * live in static fields shared by the two calls, and handleTwitterException turns any
 * TwitterException into a user-facing message.
 */
package com.calrilin.auth;

import android.net.Uri;

import com.calrilin.R;
import com.calrilin.ToutApplication;
import com.calrilin.core.util.Logger;

import java.net.HttpURLConnection;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterManager {

	private static TwitterManager manager = null;
	private static Twitter twitter = null;
	/**
	 * Set by showLoginPage and read by doOauth; while it is null, doOauth reports failure without
	 * an error message.
	 */
	private static RequestToken requestToken = null;
	private static AccessToken accessToken = null;
	private final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";
	private final String URL_TWITTER_OAUTH_TOKEN = "oauth_token";
	private static final String TAG = TwitterManager.class.getSimpleName();
	private static int HTTP_STATUS_TOO_MANY_REQUESTS = 429;
	private TwitterResponse mTwitterResponse;
	
	private TwitterManager() {}
	
    public static TwitterManager getInstance() {
        if (manager == null) {
        	manager = new TwitterManager();
        	return manager;
        }
        return manager;
    }
    
	public TwitterResponse showLoginPage(String consumer_key, String consumer_secret) {
		final ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(consumer_key);
		builder.setOAuthConsumerSecret(consumer_secret);
		final String base = ToutApplication.getContext().getString(R.string.twitter_oauth_base);
		builder.setOAuthRequestTokenURL(base + "oauth/request_token");
		builder.setOAuthAuthorizationURL(base + "oauth/authorize");
		builder.setOAuthAccessTokenURL(base + "oauth/access_token");
		builder.setOAuthAuthenticationURL(base + "oauth/authenticate");

		final Configuration configuration = builder.build();
		final TwitterFactory factory = new TwitterFactory(configuration);
		twitter = factory.getInstance();

		// Starts as failed, so a thrown exception leaves isSuccessful false with only the error
		// message filled in.
		mTwitterResponse = new TwitterResponse();
		mTwitterResponse.setSuccessful(false);
		try {
			requestToken = twitter.getOAuthRequestToken();
			mTwitterResponse.setSuccessful(true);
			// RequestToken.getAuthenticationURL reads twitter4j's global configuration, not this one.
			mTwitterResponse.setmUrl(configuration.getOAuthAuthenticationURL() + "?oauth_token=" + requestToken.getToken());
		} catch (TwitterException te) {
			Logger.v(TAG, "error logging into twitter " + te.toString());
			mTwitterResponse.setmErrorMsg(handleTwitterException(te));
		}
		return mTwitterResponse;
	}
	
	public TwitterResponse doOauth(Uri uri) {
		mTwitterResponse = new TwitterResponse();
		mTwitterResponse.setSuccessful(false);
		// Only a URI whose text contains oauth_token anywhere is handled; a null or other URI
		// returns an unsuccessful response with no error message.
		if (uri != null && uri.toString().contains(URL_TWITTER_OAUTH_TOKEN)) {
			final String verifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);
			try {
				if(requestToken != null){
					accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					mTwitterResponse.setSuccessful(true);
					mTwitterResponse.setmAccessToken(accessToken);
				}

			} catch (TwitterException te) {
				Logger.v(TAG, "error logging into twitter " + te.toString());
				mTwitterResponse.setmErrorMsg(handleTwitterException(te));
			}
		}
		return mTwitterResponse;
	}
	
	/**
	 * Maps the HTTP status to a string resource: 401 gives the clock-sync message, 500, 502, 503
	 * or 504 the failed-to-connect one, 429 or 403 the rate-limit one, and any other code the
	 * generic unable-to-connect message.
	 */
	private String handleTwitterException(TwitterException te){
		
		int statusCode = te.getStatusCode();

        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED){
        	return ToutApplication.getContext().getString(R.string.auth_twitter_clock_sync);
        }
        else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR
                || statusCode == HttpURLConnection.HTTP_BAD_GATEWAY
                || statusCode == HttpURLConnection.HTTP_UNAVAILABLE
                || statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT){
        	return ToutApplication.getContext().getString(R.string.auth_twitter_failed_to_connect);
        }
        else if (statusCode == HTTP_STATUS_TOO_MANY_REQUESTS
                || statusCode == HttpURLConnection.HTTP_FORBIDDEN){
        	return ToutApplication.getContext().getString(R.string.auth_twitter_rate_limit);
        }
        return ToutApplication.getContext().getString(R.string.auth_unable_to_connect_to_twitter);
	}
}
