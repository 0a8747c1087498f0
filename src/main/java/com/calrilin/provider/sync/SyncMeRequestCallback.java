/*
 * Handles the response of a get-me request. It parses the returned user, loads the locally stored
 * row for the session's user id, and writes the remote user into the cache unless the local copy
 * has unsynced changes. The context is held only until one of the two callbacks runs and is then
 * set to null. The merge path needs that context, so each instance serves one callback.
 */
package com.calrilin.provider.sync;

import android.content.Context;
import android.database.Cursor;

import com.calrilin.auth.SessionManager;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.model.User;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.client.response.MeResponse;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class SyncMeRequestCallback implements IToutBaseRequestCallback {

    private Context mContext = null;

    public SyncMeRequestCallback(Context context)
            throws IllegalArgumentException {
        // Null is rejected up front because both the local query and the merge go through
        // mContext.
        if (context == null) {
            throw new IllegalArgumentException("'context' cannot be null!");
        }
        mContext = context;
    }

    @Override
    public void onRequestSuccess(ToutBaseRequest toutBaseRequest) {
        if (toutBaseRequest != null) {
            // The result is cast straight to JSONResponse; a null request skips the whole merge.
            JSONResponse jsonResponse = (JSONResponse) toutBaseRequest
                    .getResult();
            User remoteUser = inflateRemoteData(jsonResponse);
            User localUser = inflateLocalData();
            merge(remoteUser, localUser);
        }
        mContext = null;
    }

    @Override
    public void onRequestFailed(ToutBaseRequest toutBaseRequest) {
        mContext = null;
    }

    private User inflateRemoteData(JSONResponse jsonResponse) {
        User user = null;
        try {
            MeResponse response = new MeResponse(jsonResponse);
            // Any parse, hashing or encoding failure leaves user null, which makes merge do
            // nothing.
            user = new User().inflateFromJson(response
                    .getUser());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return user;
    }

    private User inflateLocalData() {
        // Looks up the row by the id held in SessionManager, not by the remote user's uid. Only
        // the first matching row is read, and null is returned when there is no row or inflation
        // fails.
        Cursor cursor = mContext.getContentResolver()
                .query(ToutContentProvider.getTableUri("User"),
                        null, "uid = ?",
                        new String[] { SessionManager.getInstance().getUserId() },
                        null);

        User localUser = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    localUser = new User().inflateFromCursor(cursor);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }

            cursor.close();
        }
        return localUser;
    }

    private void merge(final User remote, final User local) {
        // Local changes that are not yet synced are never overwritten
        if ((local == null || !local.isDirty()) && remote != null) {
            // The session's user id is replaced by the remote uid before the user is written to
            // the cache.
            SessionManager.getInstance().setUserId(remote.getUid());
            remote.syncCache(mContext.getContentResolver());
        }
    }
}
