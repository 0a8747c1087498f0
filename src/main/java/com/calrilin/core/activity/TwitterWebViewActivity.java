package com.calrilin.core.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calrilin.R;

/**
 * Activity that hosts a web view for the Twitter authorization page
 */
public class TwitterWebViewActivity extends FragmentActivity {

	private static final String TAG = TwitterWebViewActivity.class.getSimpleName();

	/** URL fragment that marks a completed authorization. */
	private static final String AUTH_VERIFIER = "oauth_verifier";

	/** The URL extra key. */
	public static final String URL = "URL";

	/** URL fragment that marks a cancelled authorization **/
	private static final String TWITTER_CANCEL = "cancel";

	/** The web view. */
	private WebView mWebView;

	/** The action bar. */
	private ActionBar mActionBar = null;

	/** Flag to handling call back from twitter sometimes sends of multiple times */
	private boolean mCallMade = false;

    /**
     * Creates the intent that starts this activity
     *
     * @return An intent for this activity loading the given url.
     */
    public static Intent newInstance(Activity context, String url) {
        Intent intent = new Intent(context, TwitterWebViewActivity.class);
        intent.putExtra(URL, url);
        return intent;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// enabling the action bar on activity
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		// requestFeature above has to run before setContentView, or the window throws.
		setContentView(R.layout.activity_webview);

        String URL_LINK = getIntent().getStringExtra(URL);

		mWebView = (WebView) findViewById(R.id.webView);

		WebSettings settings = mWebView.getSettings();
		// Fit the page to the screen width
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		// web view supports javascript.
		settings.setJavaScriptEnabled(true);

		// This clears cookies, cache, history and form data before loading. CookieManager is
		// shared by every web view in the process, so the cookies are cleared for the whole app.
		webViewCleanup();

		// The client is set before loadUrl, so the very first page start is inspected.
		setWebViewClient();
		if (checkForNetwork()) {
			mWebView.loadUrl(URL_LINK);
		} else {
			setResult(RESULT_CANCELED);
			finish();
			webViewCleanup();
		}

        // mActionBar must be assigned first; showActionBar does nothing while it is null.
        mActionBar = getActionBar();
        showActionBar();
    }

    @Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * This method creates web page client that displays web page response
	 */
	private void setWebViewClient() {
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				// mCallMade makes only the first verifier URL produce a result. The verifier check
				// runs first, so a URL containing both markers counts as success.
				if (url.contains(AUTH_VERIFIER) && !mCallMade) {
					mWebView.stopLoading();
					mCallMade = true;
					// once authenticated, send result back to calling activity
                    Intent intent = new Intent();
                    // The full callback URL is returned; the caller has to extract the verifier
                    // from it.
                    intent.putExtra(URL, url);
					setResult(RESULT_OK, intent);
					finish();
				} else if (url.contains(TWITTER_CANCEL)) {
					// if user cancels the action, send this result to calling
					// activity
					setResult(RESULT_CANCELED);
					// The match is a plain substring, so "cancel" anywhere in the URL ends the
					// flow.
					finish();
				} else {
					super.onPageStarted(view, url, favicon);
				}
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
		webViewCleanup();
		finish();
	}

    /**
     * Sets the action bar.
     */
    protected final void showActionBar() {
        if (mActionBar != null) {
            /* Show action bar and go up button */
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.show();
            mActionBar.setTitle("");
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (mActionBar != null) {

            RelativeLayout actionBarView = (RelativeLayout) mActionBar.getCustomView().findViewById(R.id.view_action_bar);
            actionBarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing without setResult leaves the default RESULT_CANCELED.
                    finish();
                }
            });
        }
    }


    /** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean isHandled;

		switch (item.getItemId()) {

		/* HOME */
		case android.R.id.home:
			// As with the custom bar tap, the result stays at the default RESULT_CANCELED.
			finish();
			isHandled = true;
			break;


		/* DEFAULT */
		default:
			isHandled = super.onOptionsItemSelected(item);
			break;
		}

		return isHandled;
	}

	/**
	 * This method cleans cache, cookie history of Web View
	 */
	private void webViewCleanup() {
		// The sync manager is created before CookieManager is used, which older platform versions
		// require.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.clearFormData();
	}

	/**
	 * Checks for network connectivity.
	 * 
	 * @return true, NetWork connected if true or false if not
	 */
	private boolean checkForNetwork() {
		boolean isConnected = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// A null network means none is active. A network that is still connecting counts as
		// available.
		if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
			isConnected = true;
		} else {
			Toast.makeText(this, getString(R.string.auth_no_network_error), Toast.LENGTH_SHORT).show();
		}
		return isConnected;
	}
}
