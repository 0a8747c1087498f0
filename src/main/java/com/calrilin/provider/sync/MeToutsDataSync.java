/*
 * Reconciles the current user's touts from a server response with the rows in the local Tout
 * table. sync first parses the response into mRemoteMap keyed by uid, then walks every local row.
 * For each local tout whose uid is in the map, it decides whether the remote copy stays queued for
 * insertion or is dropped from the map. Whatever remains in the map afterwards is bulk-inserted,
 * and the map is then cleared.
 */
package com.calrilin.provider.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.calrilin.core.util.Logger;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.model.Tout;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.client.response.MeToutsResponse;
import com.calrilin.toutapiclient.client.response.model.JSONTout;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MeToutsDataSync implements DataSync {

    private static final String TAG = MeToutsDataSync.class
            .getSimpleName();
    /**
     * Remote touts keyed by uid; a later entry with the same uid replaces an earlier one. Entries
     * removed during the merge are the ones that will not be inserted.
     */
    private final Map<String, Tout> mRemoteMap = new HashMap<String, Tout>();

    @Override
    public void sync(JSONResponse response, ContentResolver contentResolver) {
        // Order matters: the merge reads mRemoteMap, so the remote data must be parsed before the
        // local cursor is walked.
        inflateRemoteData(response);
        Cursor localCursor = inflateLocalData(contentResolver);
        mergeRemoteAndLocalData(localCursor, contentResolver);
    }

    private void inflateRemoteData(JSONResponse jsonResponse) {
        MeToutsResponse response = new MeToutsResponse(jsonResponse);
        try {
            // A JSONException from the list stops the remaining touts, but entries already put
            // stay in the map; a hashing or encoding failure for one tout only skips that tout.
            for (JSONTout jsonTout : response.getToutList()) {
                try {
                    mRemoteMap.put(jsonTout.getUid(), new Tout()
                            .inflateFromJson(jsonTout));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Cursor inflateLocalData(ContentResolver contentResolver) {
        // A null projection, selection and sort order returns every column of every local Tout
        // row.
        return contentResolver.query(
                ToutContentProvider.getTableUri("Tout"), null,
                null, null, null);
    }

    private void mergeRemoteAndLocalData(Cursor localCursor,
            ContentResolver contentResolver) {
        if (localCursor != null && localCursor.getCount() > 0) {
            Logger.i(TAG,
                    "Syncing local items: " + localCursor.getCount());
            while (localCursor.moveToNext()) {
                try {
                    Tout localTout = new Tout().inflateFromCursor(localCursor);
                    String localToutUid = localTout.getUid();
                    Tout remoteTout = mRemoteMap.get(localToutUid);

                    // Local rows with no remote counterpart are left untouched. Example: local
                    // rows A (equal to remote), B (different, not dirty) and C; remote A, B and D.
                    // A is removed from the map, B's local cache is dropped and remote B is kept,
                    // and C is ignored, so B and D get bulk-inserted.
                    if (remoteTout != null) {
                        boolean areTheySame = localTout
                                .equals(remoteTout);
                        if (areTheySame) {
                            mRemoteMap.remove(localToutUid);
                        } else if (localTout.isDirty()) {
                            // For a dirty local tout, the remote copy is kept only if it has no
                            // custom image or its custom image status is "processed"; otherwise
                            // the local row wins and the remote entry is discarded.
                            if (remoteTout.getCustomImageProvided() == 1) {
                                if (remoteTout
                                        .getCustomImageStatus()
                                        .equals("processed")) {
                                    localTout.dropCache(contentResolver);
                                } else {
                                    mRemoteMap.remove(localToutUid);
                                }
                            } else {
                                localTout.dropCache(contentResolver);
                            }
                        } else {
                            localTout.dropCache(contentResolver);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        }

        // The cursor is closed only after all rows were read, whether or not it had any rows.
        if (localCursor != null) {
            localCursor.close();
        }

        int count = mRemoteMap.size();
        if (count > 0) {
            Logger.i(TAG, "Adding items: " + count);
            // The array is sized from the map and filled in key-set iteration order, one
            // ContentValues row per remote tout.
            ContentValues[] values = new ContentValues[mRemoteMap.size()];
            int index = 0;
            for (String key : mRemoteMap.keySet()) {
                Tout remote = mRemoteMap.get(key);
                values[index++] = remote.getContentValues();
            }
            contentResolver.bulkInsert(
                    ToutContentProvider.getTableUri("Tout"),
                    values);
            mRemoteMap.clear();
        }
    }

}
