/*
 * Contract for writing one parsed server response into local content-provider tables.
 */
package com.calrilin.provider.sync;

import android.content.ContentResolver;

import com.calrilin.toutapiclient.client.response.JSONResponse;

public interface DataSync {

    public void sync(JSONResponse response, ContentResolver cr);

}
