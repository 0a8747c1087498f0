/*
 * Popup dialog that shows a web page in a WebView with JavaScript on, swapping the page for a
 * progress area while it loads. Construction only stores the URL; displayUrl or setUrl starts
 * loading. Link clicks load in the same WebView, and stopping the dialog clears its cache, history
 * and form data.
 */
package com.calrilin.core.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.calrilin.R;
import com.calrilin.core.util.Logger;

@SuppressLint("SetJavaScriptEnabled")
public class WebViewDialog extends Dialog {

    private WebView mWebView = null;
    private FrameLayout mPBWrapper = null;
    private String mUrl = null;

    private WebChromeClient mChromeClient = new WebChromeClient() {
        // Limits showLoading to one call per load, from the first progress below 100 until 100 is
        // reached.
        private boolean mIsLoading = false;

        @Override
        public void onProgressChanged(WebView view, int percent) {
            super.onProgressChanged(view, percent);

            Logger.i(getClass().getName(), "Percent complete: "+percent);

            if (percent < 100) {
                if (!mIsLoading) {
                    showLoading();
                    mIsLoading = true;
                }
            } else {
                hideLoading();
                mIsLoading = false;
            }
        }
    };

    private WebViewClient mWebClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links open inside this WebView; returning true stops the WebView's default handling.
            view.loadUrl(url);
            return true;
        }
    };

    public WebViewDialog(Context context, String url) {
        super(context, R.style.WebView_PopupDialog);

        // The context must be an Activity; any other Context fails this cast.
        this.setOwnerActivity((Activity)context);

        this.setContentView(R.layout.dialog_webview);

        mWebView = (WebView)this.findViewById(R.id.wv_content);
        mPBWrapper = (FrameLayout)this.findViewById(R.id.grp_pbar_wrapper);

        mWebView.setWebViewClient(mWebClient);
        mWebView.setWebChromeClient(mChromeClient);
        mWebView.getSettings().setJavaScriptEnabled(true);

        mUrl = url;
    }

    public WebViewDialog(Context context) {
        this(context, null);
    }

    public void setWebViewClient(WebViewClient webViewClient) {
        // Replaces the in-page link handling above; loading progress still comes from the chrome
        // client.
        mWebClient = webViewClient;
        mWebView.setWebViewClient(mWebClient);
    }

    public void displayUrl() {
        if (mUrl != null) {
            mWebView.loadUrl(mUrl);
        } else {
            // With no URL, the view's current content is cleared instead of loading anything.
            mWebView.clearView();
        }
    }

    public void setUrl(String url) {
        mUrl = url;
        displayUrl();
    }

    protected void showLoading() {
        mPBWrapper.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);
    }

    protected void hideLoading() {
        // INVISIBLE rather than GONE keeps the progress area's space in the layout while the page
        // shows.
        mPBWrapper.setVisibility(View.INVISIBLE);
        mWebView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStop() {
        mWebView.clearCache(true);
        mWebView.clearHistory();
        mWebView.clearFormData();

        super.onStop();
    }

}
