package com.calrilin.app.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.calrilin.R;
import com.calrilin.auth.TwitterManager;
import com.calrilin.auth.TwitterResponse;

/**
 * Fetches the Twitter authentication page URL with the app's consumer key and secret. The result
 * is kept and handed out again when the loader restarts.
 */
public class TwitterLoginWebViewLoader extends AsyncTaskLoader<TwitterResponse> {

	private TwitterResponse mResponse = null;

	public TwitterLoginWebViewLoader(Context context) {
		super(context);
	}

	@Override
	public TwitterResponse loadInBackground() {
		return TwitterManager.getInstance().showLoginPage(
				getContext().getString(R.string.twitter_consumer_key),
				getContext().getString(R.string.twitter_consumer_secret));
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
		} else {
			forceLoad();
		}
	}
}
