package com.calrilin.provider.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.cache.DBCacheObject;
import com.calrilin.toutapiclient.client.response.model.JSONTout;
import com.calrilin.toutapiclient.client.response.model.JSONUser;
import com.calrilin.toutapiclient.client.response.model.JSONUserNotification;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

/**
 * Represents a UserNotification in a {@link Cursor} or a {@link JSONUserNotification}.
 *
 */
public class UserNotification extends DBCacheObject implements JsonInflater<JSONUserNotification> {

    private static final String TAG = UserNotification.class.getSimpleName();

    public static final String TABLE_NAME = "UserNotification";

    public static final String KEY_TYPE = "type";
    public static final String KEY_CREATED_AT = "created_at";
    public static final String KEY_READ = "read";
    public static final String KEY_USERNAME = "user_username";
    public static final String KEY_PROFILE_IMAGE_URL = "profile_image_url";
    public static final String KEY_TOUT_THUMBNAIL_URL = "tout_image_thumbnail_url";
    public static final String KEY_TOUT_VIDEO_URL = "tout_video_url";
    public static final String KEY_USER_UID = "user_uid";
    public static final String KEY_TOUT_UID = "tout_uid";

    private String mType;
    private long mCreatedAt;
    private boolean mRead;
    private String mUserUid;
    private String mToutUid;
    private String mProfileImageUrl;
    private String mUsername;
    private String mToutThumbnailUrl;
    private String mToutVideoUrl;
    
    private JSONUser mJSONUser;
    private JSONTout mJSONTout;
    
    /**
     * All user and tout columns are nullable. putContentValues omits them when the matching uid is
     * empty.
     */
    public static final String TABLE_STRUCTURE = new StringBuilder("CREATE TABLE ")
    .append(TABLE_NAME).append(" ( ")
    .append("uid VARCHAR PRIMARY KEY,_id INTEGER UNIQUE,is_dirty INTEGER,version INTEGER,time_cached TIMESTAMP,time_created TIMESTAMP DEFAULT CURRENT_TIMESTAMP,")
    .append(KEY_TYPE + " VARCHAR,")
    .append(KEY_CREATED_AT + " TIMESTAMP,")
    .append(KEY_READ + " INTEGER,")
    .append(KEY_USERNAME + " VARCHAR,")
    .append(KEY_PROFILE_IMAGE_URL + " VARCHAR,")
    .append(KEY_TOUT_THUMBNAIL_URL + " VARCHAR,")
    .append(KEY_TOUT_VIDEO_URL + " VARCHAR,")
    .append(KEY_USER_UID + " VARCHAR,")
    .append(KEY_TOUT_UID + " VARCHAR")
    .append(")")
    .toString().intern();

    public static final int REQUEST_NOTIFICATIONS_PER_PAGE = 20;

    /**
     * Default constructor.
     */
    public UserNotification() throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // The uid starts empty; inflateFromJson sets it through setUid.
        super("", ToutContentProvider.getTableUri(TABLE_NAME));
    }

    /**
     * Copies the user fields of the notification from the given {@link JSONUser}.
     *
     * @param user the {@link JSONUser}.
     */
    private void inflateJSONUser(JSONUser user) {
        // The user must be non-null here. mJSONUser is kept even when reading its fields fails.
        mJSONUser = user;
        try {
            mUserUid = user.getUid();
            mUsername = user.getUsername();
            // The small avatar serves as the profile image.
            mProfileImageUrl = user.getAvatar().getSmall().getHttpUrl();
        } catch (JSONException exception) {
            // A clearing uid makes putContentValues skip all user columns. This matters because
            // username may already have been set before the failure.
            mUserUid = null;
        }
    }

    /**
     * Copies the tout fields of the notification from the given {@link JSONTout}.
     *
     * @param tout the {@link JSONTout}, may be null.
     */
    private void inflateJSONTout(JSONTout tout) {
        // A notification may carry no tout. A null tout clears mToutUid, so the tout columns are
        // not written.
        mJSONTout = tout;
        if (mJSONTout != null) {
            try {
                mToutUid = tout.getUid();
                mToutThumbnailUrl = tout.getImage().getThumbnail().getHttpUrl();
                mToutVideoUrl = tout.getVideo().getMp4().getHttpUrl();
            } catch (JSONException exception) {
                // The thumbnail may already be set here, but with a null uid it is not written.
                mToutUid = null;
            }
        } else {
            mToutUid = null;
        }
    }

    /**
     * Saves the {@link UserNotification} data to a {@link ContentValues} for
     * inserting into the database.
     *
     * @param values the {@link ContentValues}.
     */
    @Override
    protected void putContentValues(final ContentValues values) {
        values.put(KEY_TYPE, mType);
        // created_at holds a long in milliseconds even though the column is declared TIMESTAMP.
        values.put(KEY_CREATED_AT, mCreatedAt);
        // The boolean is stored as 1 or 0, and inflateFromCursor compares against 1.
        values.put(KEY_READ, mRead);

        // The user columns are written only as a group with a non-empty uid. A failed or empty
        // user leaves them out rather than writing nulls.
        if (!TextUtils.isEmpty(mUserUid)) {
            values.put(KEY_USER_UID, mUserUid);
            values.put(KEY_USERNAME, mUsername);
            values.put(KEY_PROFILE_IMAGE_URL, mProfileImageUrl);
        }

        if (!TextUtils.isEmpty(mToutUid)) {
            values.put(KEY_TOUT_UID, mToutUid);
            values.put(KEY_TOUT_THUMBNAIL_URL, mToutThumbnailUrl);
            values.put(KEY_TOUT_VIDEO_URL, mToutVideoUrl);
        }
    }

    /**
     * Fills this {@link UserNotification} from the current row of a
     * {@link Cursor} over the database.
     *
     * @param cursor the {@link Cursor}.
     */
    @Override
    public UserNotification inflateFromCursor(final Cursor cursor) {
        super.inflateFromCursor(cursor);
        mType = cursor.getString(cursor.getColumnIndex(KEY_TYPE));
        mCreatedAt = cursor.getLong(cursor.getColumnIndex(KEY_CREATED_AT));
        mRead = cursor.getInt(cursor.getColumnIndex(KEY_READ)) == 1;

        // A projection without this column gives -1. The user fields then keep their earlier
        // values. When the uid column is present, username and profile image must be present as
        // well.
        int columnIndex = cursor.getColumnIndex(KEY_USER_UID);
        if (columnIndex != -1) {
            mUserUid = cursor.getString(columnIndex);
            mUsername = cursor.getString(cursor.getColumnIndex(KEY_USERNAME));
            mProfileImageUrl = cursor.getString(cursor.getColumnIndex(KEY_PROFILE_IMAGE_URL));
        }

        // The same rule applies to the tout group: the thumbnail and video columns must come with
        // tout_uid.
        columnIndex = cursor.getColumnIndex(KEY_TOUT_UID);
        if (columnIndex != -1) {
            mToutUid = cursor.getString(columnIndex);
            mToutThumbnailUrl = cursor.getString(cursor.getColumnIndex(KEY_TOUT_THUMBNAIL_URL));
            mToutVideoUrl = cursor.getString(cursor.getColumnIndex(KEY_TOUT_VIDEO_URL));
        }
        return this;
    }

    /**
     * Fills this {@link UserNotification} from a {@link JSONUserNotification}.
     *
     * @param json the {@link JSONUserNotification}.
     */
    @Override
    public UserNotification inflateFromJson(final JSONUserNotification json) {
        setUid(json.getUid());
        mType = json.getType();
        mRead = json.isRead();

        final long createdAt = json.getCreatedAt();
        // -1 marks a missing time, and the current time in milliseconds takes its place. So the
        // stored value is never -1.
        mCreatedAt = createdAt == -1 ? System.currentTimeMillis() : createdAt;

        inflateJSONUser(json.getUser());
        inflateJSONTout(json.getTout());

        return this;
    }

    /**
     * @return the created time of the UserNotification.
     */
    public long getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * @return the type of the UserNotification.
     */
    public String getType() {
        return mType;
    }

    /**
     * @return if the UserNotification has been read.
     */
    public boolean isRead() {
        return mRead;
    }

    /**
     * Sets the read status of the UserNotification.
     *
     * @param read if the notification has been read.
     */
    public void setIsRead(boolean read) {
        mRead = read;
    }

    /**
     * @return the UserUid of the UserNotification.
     */
    public String getUserUid() {
        return mUserUid;
    }

    /**
     * @return the ToutUid of the UserNotification.
     */
    public String getToutUid() {
        return mToutUid;
    }

    /**
     * @return the ToutVideoUrl of the UserNotification.
     */
    public String getToutVideoUrl() {
        return mToutVideoUrl;
    }

    /**
     * @return the User JSON object of the UserNotification.
     */
    public JSONUser getJSONUser() {
        return mJSONUser;
    }

    /**
     * @return the Tout JSON object of the UserNotification.
     */
    public JSONTout getJSONTout() {
        return mJSONTout;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getProfileImageUrl() {
        return mProfileImageUrl;
    }

    public String getToutThumbnailUrl() {
        return mToutThumbnailUrl;
    }

}
