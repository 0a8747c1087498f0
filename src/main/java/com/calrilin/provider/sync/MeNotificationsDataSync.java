/*
 * Merges the server's notification list into the local UserNotification table and adds the users
 * those notifications carry to the User table. sync parses the response into mRemoteMap and
 * mUserMap, then walks the local notifications to drop those already stored and collect dirty
 * ones. It reports the dirty ones to the server, inserts notification users not yet cached, and
 * finally bulk-inserts the remaining new notifications. Both maps are instance state that a sync
 * fills and its later steps empty.
 */
package com.calrilin.provider.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.model.User;
import com.calrilin.provider.model.UserNotification;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.client.response.UserNotificationsResponse;
import com.calrilin.toutapiclient.client.response.model.JSONUserNotification;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;
import com.calrilin.toutapiclient.util.Logger;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MeNotificationsDataSync implements DataSync {

    private static final String TAG = MeNotificationsDataSync.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Only _id and uid are needed to tell which users already exist, so insertNotificationUsers
     * asks for just these columns.
     */
    private static final String[] EXISTING_USERS_PROJECTION = {"_id", "uid"};

    /**
     * Notifications from the latest response, keyed by uid; entries found locally are removed
     * during the merge, so what is left is new.
     */
    private final Map<String, UserNotification> mRemoteMap = new HashMap<String, UserNotification>();
    /**
     * Users embedded in those notifications, keyed by uid, so a user appearing in several
     * notifications is held once.
     */
    private final Map<String, User> mUserMap = new HashMap<String, User>();

    @Override
    public void sync(JSONResponse response, ContentResolver cr) {

        Logger.i(TAG, "sync MeNotificationsDataSync");

        inflateRemoteData(response);
        // The cursor is opened here but closed only after the merge, because
        // mergeRemoteAndLocalData iterates it.
        Cursor localCursor = inflateLocalData(cr);
        mergeRemoteAndLocalData(localCursor, cr);

        if (localCursor != null) {
            localCursor.close();
        }

    }

    private static void log(String message) {
        if (DEBUG) {
            Logger.i(TAG, message);
        }
    }

    /**
     * Parses the response into both maps. A duplicate notification uid keeps the last one, and an
     * encoding or digest error skips that notification. A JSON error in an embedded user drops
     * only that user. A JSON error reading the list stops parsing and keeps whatever was already
     * added.
     */
    private void inflateRemoteData(JSONResponse jsonResponse) {
        UserNotificationsResponse response = new UserNotificationsResponse(jsonResponse);

        try {
            List<JSONUserNotification> unList = response.getUserNotificationList();

            for (JSONUserNotification jsonUn : unList) {
                try {
                    UserNotification un = new UserNotification().inflateFromJson(jsonUn);
                    mRemoteMap.put(jsonUn.getUid(), un);

                    try {
                        if (un.getJSONUser() != null) {
                            User user = new User().inflateFromJson(un.getJSONUser());
                            mUserMap.put(user.getUid(), user);
                            log("user " + user.getUid() + " was included in a notification");
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    private Cursor inflateLocalData(ContentResolver cr) {
        return cr.query(ToutContentProvider.getTableUri("UserNotification"), null, null, null, null);
    }

    /**
     * This method changes no existing notification row; stored rows are touched only later, by the
     * success callback in updateDirty.
     */
    private void mergeRemoteAndLocalData(Cursor cursor, ContentResolver cr) {

        // Check for dirty notifications
        if (cursor != null && cursor.getCount() > 0) {
            List<String> dirtyUidList = new ArrayList<String>();

            while (cursor.moveToNext()) {
                try {
                    UserNotification localNotification = new UserNotification().inflateFromCursor(cursor);
                    String uid = localNotification.getUid();

                    // Is the local notification in the remote?
                    UserNotification remoteNotification = mRemoteMap.get(uid);
                    if (remoteNotification != null) {
                        mRemoteMap.remove(uid);
                    }

                    // Dirty rows are collected whether or not the server still lists them.
                    if (localNotification.isDirty()) {
                        dirtyUidList.add(localNotification.getUid());
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }

            // Dirty reporting runs only when the table already held notifications.
            updateDirty(cr, dirtyUidList);
        }
        // Users are inserted before the notifications that reference them, and this runs even when
        // the local table is empty or the query returned null.
        insertNotificationUsers(cr);

        int numNewUsers = mRemoteMap.size();

        if (numNewUsers > 0) {
            // For example, five remote notifications of which two are already stored leave three
            // entries, so one bulkInsert writes three rows; the map is then cleared for the next
            // sync.
            ContentValues[] hasUidArray = new ContentValues[mRemoteMap.size()];

            int counter = 0;

            for (String remoteUid : mRemoteMap.keySet()) {
                UserNotification remoteUn = mRemoteMap.get(remoteUid);
                hasUidArray[counter++] = remoteUn.getContentValues();
            }

            cr.bulkInsert(ToutContentProvider.getTableUri("UserNotification"), hasUidArray);
            mRemoteMap.clear();
        }
    }

    /**
     * Removes from mUserMap every uid already in the User table, then bulk-inserts the remaining
     * users and clears the map. If the query returns null, every collected user is inserted.
     */
    private void insertNotificationUsers(ContentResolver cr) {

        // Checking to see which users are already in the database
        Cursor cursor = cr.query(ToutContentProvider.getTableUri("User"), EXISTING_USERS_PROJECTION, null, null, null);
        String localUid;

        if (cursor != null) {
            while (cursor.moveToNext()) {
                localUid = cursor.getString(cursor.getColumnIndex("uid"));
                mUserMap.remove(localUid);
                log("User " + localUid + " is already in the database");
            }
            cursor.close();
        }

        int numNewUsers = mUserMap.size();

        if (numNewUsers > 0) {
            ContentValues[] userArray = new ContentValues[numNewUsers];
            int counter = 0;
            for (String userUid : mUserMap.keySet()) {
                User user = mUserMap.get(userUid);
                userArray[counter++] = user.getContentValues();
                log("Adding notification user " + user.getUid() + " to our cache");
            }
            cr.bulkInsert(ToutContentProvider.getTableUri("User"), userArray);
            mUserMap.clear();
        }
    }

    /**
     * Sends the dirty uids to the server in one read-notification request. Only on success does
     * the callback update each local row. On failure the rows stay dirty, so the next sync
     * collects and sends them again. The callback holds its own references to the list and the
     * resolver.
     */
    private void updateDirty(final ContentResolver cr, final List<String> dirtyUidList) {
        int numDirty = dirtyUidList.size();
        if (numDirty > 0) {
            String[] uidArray = new String[numDirty];
            dirtyUidList.toArray(uidArray);

            ToutBaseRequest toutBaseRequest = ToutBaseRequestFactory.getInstance().createReadUserNotificationRequest(new IToutBaseRequestCallback() {
                @Override
                public void onRequestSuccess(ToutBaseRequest toutBaseRequest) {
                    // Since the request was successful, clean the local cache

                    for (String uid : dirtyUidList) {
                        try {
                            UserNotification tempNotification = new UserNotification();
                            tempNotification.setUid(uid);
                            // For each uid, a notification is built from the uid alone,
                            // resurrected from the cache, marked not dirty and written back with
                            // syncCache.
                            tempNotification.resurrectCache(cr);
                            tempNotification.setIsDirty(false);
                            tempNotification.syncCache(cr);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onRequestFailed(ToutBaseRequest toutBaseRequest) {
                    // Do nothing
                }

            }, uidArray);

            toutBaseRequest.submit(false);
        }
    }

}
