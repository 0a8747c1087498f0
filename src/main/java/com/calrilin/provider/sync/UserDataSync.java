/*
 * Merges the current user from a server response into the local User table. sync parses the remote
 * user and queries the local row with the same uid. It writes the remote user into the cache
 * unless that local row is marked dirty, in which case the row is passed to updateDirty. The
 * cursor is closed after the merge.
 */
package com.calrilin.provider.sync;

import android.content.ContentResolver;
import android.database.Cursor;

import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.model.User;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.client.response.MeResponse;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class UserDataSync implements DataSync {

    /**
     * Assigned only when parsing succeeds, so after a failed parse it keeps its earlier value,
     * which is null on a fresh instance.
     */
    private User mRemoteUser = null;
    private User mLocalUser = null;

    @Override
    public void sync(JSONResponse response, ContentResolver contentResolver) {
        inflateRemoteData(response);
        Cursor localCursor = inflateLocalData(contentResolver);
        mergeRemoteAndLocalData(localCursor, contentResolver);
        if (localCursor != null) {
            localCursor.close();
        }
    }

    private void inflateRemoteData(JSONResponse jsonResponse) {
        try {
            MeResponse response = new MeResponse(
                    jsonResponse);
            mRemoteUser = new User().inflateFromJson(response
                    .getUser());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private Cursor inflateLocalData(ContentResolver contentResolver) {
        // Without a remote user there is no uid to look up. The null cursor sends the merge to its
        // else branch, which does nothing because mRemoteUser is null too.
        if (mRemoteUser == null) {
            return null;
        }
        return contentResolver.query(
                ToutContentProvider.getTableUri("User"), null,
                "uid = ?", new String[] { mRemoteUser.getUid() }, null);
    }

    private void mergeRemoteAndLocalData(Cursor localCursor,
            ContentResolver contentResolver) {
        // A null or empty cursor means there is no local row, so the remote user is written as is.
        // A dirty local row takes the updateDirty branch, and the remote copy is not written.
        if (localCursor != null && localCursor.moveToFirst()) {
            try {
                mLocalUser = new User().inflateFromCursor(localCursor);
                if (mLocalUser.isDirty()) {
                    updateDirty(mLocalUser);
                } else {
                    if (mRemoteUser != null) {
                        mRemoteUser.syncCache(contentResolver);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        } else {
            if (mRemoteUser != null) {
                mRemoteUser.syncCache(contentResolver);
            }
        }
    }

    private void updateDirty(User localUser) {
        // TODO: Implement this
    }

}
