/*
 * Bridges a finished network request to a DataSync. On success it takes the request's result as a
 * JSONResponse and passes it, together with a ContentResolver, to the sync. On failure it only
 * logs.
 */
package com.calrilin.provider.sync;

import android.content.ContentResolver;

import com.calrilin.core.util.Logger;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;

import java.lang.ref.WeakReference;

public class DataSyncRequestCallback implements IToutBaseRequestCallback {

    private static final String TAG = DataSyncRequestCallback.class.getSimpleName();

    /**
     * Both are held weakly, so this callback does not keep the resolver or the sync alive; if
     * either has been collected by the time the request succeeds, the result is dropped without
     * notice.
     */
    private final WeakReference<ContentResolver> mContentResolverRef;
    private final WeakReference<DataSync> mDataSyncRef;

    public DataSyncRequestCallback(ContentResolver contentResolver, DataSync dataSync) throws IllegalArgumentException {
        if (contentResolver == null) {
            throw new IllegalArgumentException("\'contentResolver\' cannot be null!");
        }
        if (dataSync == null) {
            throw new IllegalArgumentException("\'dataSync\' cannot be null!");
        } else {
            mContentResolverRef = new WeakReference<ContentResolver>(contentResolver);
            mDataSyncRef = new WeakReference<DataSync>(dataSync);
        }
    }

    @Override
    public void onRequestSuccess(ToutBaseRequest toutBaseRequest) {
        DataSync dataSync = mDataSyncRef.get();
        ContentResolver cr = mContentResolverRef.get();

        if (toutBaseRequest != null && dataSync != null && cr != null) {
            Object rawResult = toutBaseRequest.getResult();

            // The request's result must be a JSONResponse; any other type makes this cast throw
            // ClassCastException.
            JSONResponse jsonResponse = (JSONResponse) rawResult;
            dataSync.sync(jsonResponse, cr);
        }
    }

    @Override
    public void onRequestFailed(ToutBaseRequest toutBaseRequest) {
        Logger.i(TAG, "Request Failed!");
    }

}
