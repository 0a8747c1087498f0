package com.calrilin.app.loader;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.calrilin.auth.TwitterManager;
import com.calrilin.auth.TwitterResponse;
import com.calrilin.auth.TwitterSession;

/**
 * Trades the web view's callback URI for a Twitter access token and stores it in the
 * {@link TwitterSession}. Started by the caller with forceLoad.
 */
public class TwitterAuthCallLoader extends AsyncTaskLoader<TwitterResponse> {

	private final Uri mUri;
	private TwitterResponse mResponse = null;

	public TwitterAuthCallLoader(Context context, Uri uri) {
		super(context);
		mUri = uri;
	}

	@Override
	public TwitterResponse loadInBackground() {
		final TwitterResponse response = TwitterManager.getInstance().doOauth(mUri);
		if (response.isSuccessful()) {
			new TwitterSession(getContext()).storeAccessToken(response.getmAccessToken());
		}
		return response;
	}

	@Override
	public void deliverResult(TwitterResponse response) {
		mResponse = response;
		super.deliverResult(response);
	}

	@Override
	protected void onStartLoading() {
		if (mResponse != null) {
			deliverResult(mResponse);
		}
	}
}
