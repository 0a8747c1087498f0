/*
 * Writes leaderboard user lists from the server into the local User table, giving each user a
 * rank-second position. sync replaces the ranked set with positions starting at 0. syncAfter and
 * syncBefore add a page after or before an anchor user that is already stored. Each entry point
 * first reloads mLocalMap from the table, then updates users already present through syncCache and
 * bulk-inserts the rest in a single call.
 */
package com.calrilin.provider.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.model.User;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.client.response.UsersResponse;
import com.calrilin.toutapiclient.client.response.model.JSONUser;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MeLeaderboardDataSync implements DataSync {


    private static final String TAG = MeLeaderboardDataSync.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Rows matched here are the ranked users; sync deletes them before storing a new list, so
     * users stored with rank -1 are kept.
     */
    public static final String SELECTION = "rank != -1";

    /**
     * Uid-keyed snapshot of the User rows, shared by all three sync methods; each rebuilds it
     * through inflateLocal first, so it reflects the table only as of the start of the latest
     * call.
     */
    private final Map<String, User> mLocalMap = new HashMap<String, User>();

    @Override
    public void sync(JSONResponse response, ContentResolver cr) {

        try {
            UsersResponse usersResponse = new UsersResponse(response);
            List<JSONUser> jsonUsers = usersResponse.getList();

            // Delete any existing My Rank users
            cr.delete(ToutContentProvider.getTableUri("User"), SELECTION, null);
            // Loaded after the delete, so only users left in the table, such as unranked ones,
            // count as existing and are updated instead of inserted.
            inflateLocal(cr);

            int numUsers = jsonUsers.size();

            if (numUsers > 0) {

                List<ContentValues> hasUidList = new ArrayList<ContentValues>();
                // Positions run 0, 1, 2 in list order. The counter advances only after
                // inflateFromJson succeeds, so a user that fails to parse leaves no gap.
                int rankSecond = 0;

                for (JSONUser jsonUser : jsonUsers) {
                    try {
                        User user = new User().inflateFromJson(jsonUser);
                        log("set user rank second: " + String.valueOf(rankSecond));
                        user.setRankSecond(rankSecond++);

                        // Does this user already exist in our database?
                        if (mLocalMap.containsKey(user.getUid())) {
                            // Let's just update the cache info
                            user.syncCache(cr);
                        } else {
                            // New users are collected here and written in one bulkInsert after the
                            // loop, instead of one insert per user.
                            hasUidList.add(user.getContentValues());
                        }

                        log("inflated user: " + user.getUid());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }

                // Runs even when every user already existed, in which case an empty array is
                // passed.
                ContentValues[] contentValuesArray = new ContentValues[hasUidList.size()];
                hasUidList.toArray(contentValuesArray);
                cr.bulkInsert(ToutContentProvider.getTableUri("User"), contentValuesArray);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void log(String message) {
    }


    /**
     * Clears and refills mLocalMap from every User row. A uid appearing twice keeps the last row
     * read, and a row whose inflation throws is skipped. The cursor is closed here once iteration
     * ends.
     */
    private void inflateLocal(ContentResolver cr) {
        mLocalMap.clear();
        Cursor localCursor = cr.query(ToutContentProvider.getTableUri("User"), null, null, null, null);

        if (localCursor != null) {
            // Iterate through all of the cursors
            while (localCursor.moveToNext()) {
                try {
                    User user = new User().inflateFromCursor(localCursor);
                    mLocalMap.put(user.getUid(), user);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
            localCursor.close();
        }
    }

    /**
     * Stores a page of users that follows the user with the given uid and returns the size of the
     * response list, including users that fail to parse, or 0 if the response itself fails to
     * parse. Unlike sync, no rows are deleted first.
     */
    public int syncAfter(String uid, JSONResponse response, ContentResolver cr) {

        log("syncAfter: " + uid);

        int numUsers = 0;
        inflateLocal(cr);
        try {
            UsersResponse usersResponse = new UsersResponse(response);
            List<JSONUser> jsonUsers = usersResponse.getList();
            numUsers = jsonUsers.size();

            if (numUsers > 0) {

                int rankSecond;

                if (mLocalMap.get(uid) != null) {
                    // Ranks continue from the anchor: with the anchor stored at 10, a three-user
                    // page gets 11, 12 and 13. If the anchor is not in the table, the page starts
                    // at 0.
                    rankSecond = mLocalMap.get(uid).getRankSecond() + 1;
                } else {
                    rankSecond = 0;
                }

                List<ContentValues> hasUidList = new ArrayList<ContentValues>();

                for (JSONUser jsonUser : jsonUsers) {
                    try {
                        User user = new User().inflateFromJson(jsonUser);

                        user.setRankSecond(rankSecond++);

                        // Does this user already exist in our database?
                        if (mLocalMap.containsKey(user.getUid())) {
                            // Let's just update the cache info
                            user.syncCache(cr);
                            log("contained user: " + user.getUid());
                        } else {
                            hasUidList.add(user.getContentValues());
                            log("inserting user: " + user.getUid());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }

                ContentValues[] contentValuesArray = new ContentValues[hasUidList.size()];
                hasUidList.toArray(contentValuesArray);
                cr.bulkInsert(ToutContentProvider.getTableUri("User"), contentValuesArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return numUsers;
    }

    /**
     * Stores a page of users that precedes the anchor uid and returns the page size, or 0 if the
     * response fails to parse; existing rows are not deleted first.
     */
    public int syncBefore(String uid, JSONResponse response, ContentResolver cr) {

        log("syncBefore: " + uid);

        int numUsers = 0;
        inflateLocal(cr);

        try {
            UsersResponse usersResponse = new UsersResponse(response);
            List<JSONUser> jsonUsers = usersResponse.getList();
            numUsers = jsonUsers.size();

            if (numUsers > 0) {

                int rankSecond;

                if (mLocalMap.get(uid) != null) {
                    // Positions the page to end just before the anchor: with the anchor at 10 and
                    // three users, they get 7, 8 and 9.
                    rankSecond = mLocalMap.get(uid).getRankSecond() - numUsers;
                } else {
                    rankSecond = 0;
                }

                List<ContentValues> hasUidList = new ArrayList<ContentValues>();

                for (JSONUser jsonUser : jsonUsers) {
                    try {
                        User user = new User().inflateFromJson(jsonUser);
                        log("set user rank second: " + String.valueOf(rankSecond));
                        user.setRankSecond(rankSecond++);

                        // Does this user already exist in our database?
                        if (mLocalMap.containsKey(user.getUid())) {
                            // Let's just update the cache info
                            user.syncCache(cr);
                            log("contained user: " + user.getUid());
                        } else {
                            hasUidList.add(user.getContentValues());
                            log("inserting user: " + user.getUid());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }

                ContentValues[] contentValuesArray = new ContentValues[hasUidList.size()];
                hasUidList.toArray(contentValuesArray);
                cr.bulkInsert(ToutContentProvider.getTableUri("User"), contentValuesArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return numUsers;
    }

}
