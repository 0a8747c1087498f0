package com.calrilin.core.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.calrilin.toutapiclient.util.Logger;

/**
 * This implements the ImageView control that handles downloading
 * and processing the image. It uses Picasso library which handles the nuances of
 * loading and image in background, handling concurrency and caching support.
 * All it needs to know is which views to set it <p>
 *     USE: newAsyncImageView.fetch(link to image);
 */
public class AsyncImageView extends ImageView implements Picasso.Listener{
    private Context mContext;
    private Uri mUri = null;
    private static final int DEFAULT_RES_ID = android.R.drawable.ic_menu_gallery;
    /**
     * Set only by the three-argument fetch and kept for every later fetch on this view, so a plain
     * fetch afterwards still uses the fallback.
     */
    private Boolean canUseFirstData = false;
    public boolean errorLoading = false;
    private String firstUrl = null;

    // Debug Tag
    private static final String TAG = AsyncImageView.class.getSimpleName();

    public AsyncImageView(Context context) {
        this(context, null);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * Fetches the image into this view.
     * @param stringUri String representation of your URI
     */
    public void fetch(String stringUri) {
        fetch(stringUri, DEFAULT_RES_ID);
    }

    /**
     * Fetches the image into this view. Does nothing if the URI is null.
     * @param stringUri String representation of your URI
     * @param resId placeholder resource ID (currently not applied)
     */
    public void fetch(String stringUri, int resId) {
        // A null string is ignored and the view keeps whatever it already shows.
        if(stringUri != null) {
            Uri uri = Uri.parse(stringUri);
            fetch(uri, resId);
        }
    }

    public void fetch(Uri uri) {
        fetch(uri, DEFAULT_RES_ID);
    }

    /**
     * Only logs; it does not change this view's state or the errorLoading flag.
     */
    @Override
    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
        Crashlytics.log(Log.INFO, TAG, "Picasso failed to load image");
    }

    /**
     * Fetches the image into this view. On failure, falls back to the
     * initial URL if one was allowed.
     * @param uri URI of the image
     * @param resId placeholder resource ID (currently not applied)
     */
    public void fetch(final Uri uri, int resId) {
        if(uri != null) {
            // Checked only when Java assertions are enabled; otherwise a URI without a scheme is
            // passed straight to Picasso.
            assert uri.getScheme() != null : "URI must have a scheme ";
            // Stores the last requested URI before the load starts, so it is kept even if the load
            // fails.
            mUri = uri;

            Picasso.with(mContext)
                    .load(uri)
                    .into(this, new Callback() {

                        @Override
                        public void onSuccess() {
                            // Do nothing
                        }

                        @Override
                        public void onError() {
                            // The fallback goes through the String overload, so a null firstUrl
                            // loads nothing. errorLoading is only ever set to true in this class,
                            // never back to false.
                            if(canUseFirstData) {
                                // A failed fallback is not fetched again.
                                if(!uri.toString().equals(firstUrl)) {
                                    fetch(firstUrl);
                                }
                                errorLoading = true;
                            }
                            Logger.v(TAG, "Failure loading the image");
                        }
                    });
        }
    }

    public void fetch(String url, boolean shouldUseInitialUrl, String initialURL) {
        canUseFirstData = shouldUseInitialUrl;
        firstUrl = initialURL;
        fetch(url);
    }
}
