/*
 * Tout carries one tout record between three forms: the nested JSON model from the API client, a
 * row of the Tout table described by TABLE_STRUCTURE, and the ContentValues used to write that
 * row. inflateFromJson flattens the user, avatar, image, video and retouted tout into flat string
 * and int fields. putContentValues and inflateFromCursor then move those same fields to and from
 * the columns named by the KEY_ constants. The DBCacheObject base handles the uid and the shared
 * cache columns. A new field has to be added to the schema string, both column mappings and equals
 * together, or rows and comparisons drift apart.
 */
package com.calrilin.provider.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.cache.DBCacheObject;
import com.calrilin.toutapiclient.client.response.model.JSONAvatar;
import com.calrilin.toutapiclient.client.response.model.JSONImage;
import com.calrilin.toutapiclient.client.response.model.JSONMedium;
import com.calrilin.toutapiclient.client.response.model.JSONMp4;
import com.calrilin.toutapiclient.client.response.model.JSONPoster;
import com.calrilin.toutapiclient.client.response.model.JSONThumbnail;
import com.calrilin.toutapiclient.client.response.model.JSONTout;
import com.calrilin.toutapiclient.client.response.model.JSONUser;
import com.calrilin.toutapiclient.client.response.model.JSONVideo;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

/**
 * Holds one tout as flat fields, with no nested objects, so each field maps to exactly one column
 * of the Tout table.
 */
public class Tout extends DBCacheObject implements JsonInflater<JSONTout> {

/**
 * Column names here must match TABLE_STRUCTURE exactly, because the cursor lookups find columns by
 * these strings.
 */
public static final String KEY_TOUT_REPLIES_COUNT = "TOUT_replies_count";
public static final String KEY_POSTER_HTTP_URL = "POSTER_http_url";
public static final String KEY_THUMBNAIL_HTTP_URL = "THUMBNAIL_http_url";
public static final String KEY_MP4_HTTP_URL = "MP4_http_url";
public static final String KEY_TOUT_PUBLISHED_AT = "TOUT_published_at";
public static final String KEY_TOUT_VIEWS_COUNT = "TOUT_views_count";
public static final String KEY_TOUT_TEXT = "TOUT_text";
public static final String KEY_USER_FULLNAME = "USER_fullname";
public static final String KEY_MEDIUM_HTTP_URL = "MEDIUM_http_url";
public static final String KEY_USER_USERNAME = "USER_username";
/**
 * Stored as INTEGER 1 or 0, since the table has no boolean type.
 */
public static final String KEY_IS_RETOUT = "is_retout";
public static final String KEY_RETOUT_USER_UID = "retout_user_uid";
public static final String KEY_RETOUT_USERNAME = "retout_username";
public static final String KEY_RETOUT_FULLNAME = "retout_fullname";
public static final String KEY_RETOUT_MEDIUM_HTTP_URL = "retout_medium_http_url";
public static final String KEY_USER_UID = "USER_uid";
public static final String TABLE_NAME = "Tout";
public static final String KEY_TOUT_PRIVACY = "tout_privacy";
public static final String KEY_TOUT_CUSTOM_IMAGE_PROVIDED = "custom_image_provided";
public static final String KEY_TOUT_CUSTOM_IMAGE_STATE = "custom_image_state";
public static final String KEY_TOUT_CATEGORIES = "iab_categories";

public static final int REQUEST_TOUTS_PER_PAGE = 20;

/**
 * The first six columns (uid, _id, is_dirty, version, time_cached, time_created) are the cache
 * bookkeeping columns; every later column is filled by putContentValues. custom_image_provided
 * defaults to 0 when a row is inserted without it.
 */
public static final String TABLE_STRUCTURE = "CREATE TABLE Tout ( uid VARCHAR PRIMARY KEY,_id INTEGER UNIQUE,is_dirty INTEGER,version INTEGER,time_cached TIMESTAMP,time_created TIMESTAMP DEFAULT CURRENT_TIMESTAMP,TOUT_replies_count INTEGER,TOUT_published_at VARCHAR,TOUT_views_count INTEGER,TOUT_text VARCHAR,POSTER_http_url VARCHAR,THUMBNAIL_http_url VARCHAR,MP4_http_url VARCHAR,USER_uid VARCHAR,USER_fullname VARCHAR,USER_username VARCHAR,MEDIUM_http_url VARCHAR, is_retout INTEGER, retout_user_uid VARCHAR, retout_username VARCHAR, retout_fullname VARCHAR, retout_medium_http_url VARCHAR, tout_privacy VARCHAR, custom_image_provided INTEGER DEFAULT 0, custom_image_state VARCHAR, iab_categories VARCHAR )";

private String mCustomImageStatus;
private String mPrivacy;

public static final int DEFAULT_MAX_TOUT_DURATION_SECS = 15;

private int mTOUTRepliesCount = 0;
private String mPOSTERHttpUrl = null;
private String mTHUMBNAILHttpUrl = null;
private String mMP4HttpUrl = null;
private String mTOUTPublishedAt = null;
private int mTOUTViewsCount = 0;
private String mTOUTText = null;
private String mUSERUid = null;
private String mUSERFullname = null;
private String mMEDIUMHttpUrl = null;
private String mUSERUsername = null;
private boolean mIsRetout = false;
private String mRetoutUserUid = null;
private String mRetoutUsername = null;
private String mRetoutFullname = null;
private String mRetoutMediumHttpUrl = null;
private int mCustomImageProvided = 0;
private String mCategories = null;

/**
 * Starts with a null uid and binds the object to this table's provider URI. Callers must handle
 * the checked exceptions this constructor declares.
 */
public Tout() throws UnsupportedEncodingException, NoSuchAlgorithmException {
	super(null,ToutContentProvider.getTableUri(TABLE_NAME));
}

public int getTOUTRepliesCount() {
    return mTOUTRepliesCount;
}

public String getPOSTERHttpUrl() {
    return mPOSTERHttpUrl;
}


public String getMP4HttpUrl() {
    return mMP4HttpUrl;
}

public String getToutPublishedAt() {
    return mTOUTPublishedAt;
}

public int getTOUTViewsCount() {
    return mTOUTViewsCount;
}

public String getTOUTText() {
    return mTOUTText;
}

public String getUSERFullname() {
    return mUSERFullname;
}

public String getMEDIUMHttpUrl() {
    return mMEDIUMHttpUrl;
}

public String getUSERUsername() {
    return mUSERUsername;
}


public boolean isRetout() {
	return mIsRetout;
}

public String getRetoutUserUid() {
	return mRetoutUserUid;
}

public String getRetoutUsername() {
	return mRetoutUsername;
}

public String getRetoutFullname() {
	return mRetoutFullname;
}

public String getRetoutMediumHttpUrl() {
	return mRetoutMediumHttpUrl;
}

public String getUSERUid() {
	return mUSERUid;
}

public String getPrivacy() {
	return mPrivacy;
}

public int getCustomImageProvided() {
	return mCustomImageProvided;
}

public String getTHUMBNAILHttpUrl() {
	return mTHUMBNAILHttpUrl;
}

public String getCustomImageStatus() {
	return mCustomImageStatus;
}

/**
 * Writes every tout-specific column; the cache columns are not put here.
 */
@Override
public void putContentValues(ContentValues values) {
	values.put(KEY_TOUT_REPLIES_COUNT, mTOUTRepliesCount);
	values.put(KEY_POSTER_HTTP_URL, mPOSTERHttpUrl);
	values.put(KEY_THUMBNAIL_HTTP_URL, mTHUMBNAILHttpUrl);
	values.put(KEY_MP4_HTTP_URL, mMP4HttpUrl);
	values.put(KEY_TOUT_PUBLISHED_AT, mTOUTPublishedAt);
	values.put(KEY_TOUT_VIEWS_COUNT, mTOUTViewsCount);
	values.put(KEY_TOUT_TEXT, mTOUTText);
	values.put(KEY_USER_UID, mUSERUid);
	values.put(KEY_USER_FULLNAME, mUSERFullname);
	values.put(KEY_MEDIUM_HTTP_URL, mMEDIUMHttpUrl);
	values.put(KEY_USER_USERNAME, mUSERUsername);
	// true becomes 1 and false becomes 0, which is the mapping inflateFromCursor reads back.
	values.put(KEY_IS_RETOUT, mIsRetout == true?1:0);
	values.put(KEY_RETOUT_USER_UID, mRetoutUserUid);
	values.put(KEY_RETOUT_USERNAME, mRetoutUsername);
	values.put(KEY_RETOUT_FULLNAME, mRetoutFullname);
	values.put(KEY_RETOUT_MEDIUM_HTTP_URL, mRetoutMediumHttpUrl);
	values.put(KEY_TOUT_PRIVACY, mPrivacy);
	values.put(KEY_TOUT_CUSTOM_IMAGE_PROVIDED, mCustomImageProvided);
	values.put(KEY_TOUT_CUSTOM_IMAGE_STATE, mCustomImageStatus);
	values.put(KEY_TOUT_CATEGORIES, mCategories);
}

@Override
public Tout inflateFromCursor(Cursor cursor) throws IllegalArgumentException {
	// The base class restores its own columns first, and only then are the tout fields read. The
	// cursor must sit on a row whose projection includes every column named below.
	super.inflateFromCursor(cursor);
	mTOUTRepliesCount = cursor.getInt(cursor.getColumnIndex(KEY_TOUT_REPLIES_COUNT));
	mPOSTERHttpUrl = cursor.getString(cursor.getColumnIndex(KEY_POSTER_HTTP_URL));
	mTHUMBNAILHttpUrl = cursor.getString(cursor.getColumnIndex(KEY_THUMBNAIL_HTTP_URL));
	mMP4HttpUrl = cursor.getString(cursor.getColumnIndex(KEY_MP4_HTTP_URL));
	mTOUTPublishedAt = cursor.getString(cursor.getColumnIndex(KEY_TOUT_PUBLISHED_AT));
	mTOUTViewsCount = cursor.getInt(cursor.getColumnIndex(KEY_TOUT_VIEWS_COUNT));
	mTOUTText = cursor.getString(cursor.getColumnIndex(KEY_TOUT_TEXT));
	mUSERUid = cursor.getString(cursor.getColumnIndex(KEY_USER_UID));
	mUSERFullname = cursor.getString(cursor.getColumnIndex(KEY_USER_FULLNAME));
	mMEDIUMHttpUrl = cursor.getString(cursor.getColumnIndex(KEY_MEDIUM_HTTP_URL));
	mUSERUsername = cursor.getString(cursor.getColumnIndex(KEY_USER_USERNAME));
	// Only a stored 1 reads as a retout, so any other value, 0 included, gives false.
	mIsRetout = (cursor.getInt(cursor.getColumnIndex(KEY_IS_RETOUT)) == 1);
	mRetoutUserUid = cursor.getString(cursor.getColumnIndex(KEY_RETOUT_USER_UID));
	mRetoutUsername = cursor.getString(cursor.getColumnIndex(KEY_RETOUT_USERNAME));
	mRetoutFullname = cursor.getString(cursor.getColumnIndex(KEY_RETOUT_FULLNAME));
	mRetoutMediumHttpUrl = cursor.getString(cursor.getColumnIndex(KEY_RETOUT_MEDIUM_HTTP_URL));
	mPrivacy = cursor.getString(cursor.getColumnIndex(KEY_TOUT_PRIVACY));
	mCustomImageProvided = cursor.getInt(cursor.getColumnIndex(KEY_TOUT_CUSTOM_IMAGE_PROVIDED));
	mCustomImageStatus = cursor.getString(cursor.getColumnIndex(KEY_TOUT_CUSTOM_IMAGE_STATE));
	mCategories = cursor.getString(cursor.getColumnIndex(KEY_TOUT_CATEGORIES));
	return this;
}

@Override
public Tout inflateFromJson(JSONTout json) throws JSONException {
	// user, image, video, poster, thumbnail and mp4 are all dereferenced without null checks, so
	// the JSON must carry each of them; only the avatars may be missing.
	JSONUser user = json.getUser();
	JSONAvatar avatar = user.getAvatar();
	JSONMedium medium = (avatar != null ? avatar.getMedium() : null);
	JSONImage image = json.getImage();
	JSONPoster poster = image.getPoster();
	JSONThumbnail thumbnail = image.getThumbnail();
	JSONVideo video = json.getVideo();
	JSONMp4 mp4 = video.getMp4();
	// The uid from the JSON becomes the cache key for this row.
	setUid(json.getUid());
	mTOUTRepliesCount = json.getRepliesCount();
	mPOSTERHttpUrl = poster.getHttpUrl();
	mTHUMBNAILHttpUrl = thumbnail.getHttpUrl();
	mMP4HttpUrl = mp4.getHttpUrl();
	mTOUTPublishedAt = json.getPublishedAt();
	mTOUTViewsCount = json.getViewsCount();
	mTOUTText = json.getText();
	mUSERUid = user.getUid();
	mUSERFullname = user.getFullname();
	// A missing avatar leaves the URL null. When an avatar is present, its medium image is assumed
	// to exist.
	mMEDIUMHttpUrl = (avatar != null ? medium.getHttpUrl() : null);
	mUSERUsername = user.getUsername();
	mPrivacy = json.getPrivacy();
	// The boolean is stored as an int, 1 or 0, to match the INTEGER column.
	mCustomImageProvided = (json.isCustomImageProvided() ? 1 : 0);
	mCustomImageStatus = json.customImageStatus();
	mCategories = json.getCategories();
	
	// A non-null retouted tout marks this object as a retout and supplies the retout user fields.
	// When it is null, the retout fields are not touched, so on a new instance they stay null.
	JSONTout retoutTout = json.getRetoutedTout();
	mIsRetout = (retoutTout == null ? false : true);
	if(mIsRetout) {
		JSONUser retoutUser = retoutTout.getUser();
		mRetoutUserUid = retoutUser.getUid();
		mRetoutUsername = retoutUser.getUsername();
		mRetoutFullname = retoutUser.getFullname();
		JSONAvatar retoutAvatar = retoutUser.getAvatar();
		// A retout user without an avatar leaves mRetoutMediumHttpUrl as it was.
		if(retoutAvatar != null) {
			JSONMedium retoutMedium = retoutAvatar.getMedium();
			mRetoutMediumHttpUrl = retoutMedium.getHttpUrl();
		}
	}
	return this;
}

/**
 * Two touts are equal when every content field matches; uid is not part of the comparison.
 */
@Override
public boolean equals(Object o) {
	boolean result = false;
	// Requires the exact class Tout, so an instance of a subclass never equals a Tout.
	if(o != null && o.getClass().equals(Tout.class)) {
		Tout newTout = (Tout)o;
		if(newTout != null
			&& mCustomImageProvided == newTout.getCustomImageProvided()
			&& compare(mCustomImageStatus, newTout.getCustomImageStatus())
			&& compare(mPOSTERHttpUrl, newTout.getPOSTERHttpUrl())
			&& compare(mTHUMBNAILHttpUrl, newTout.getTHUMBNAILHttpUrl())
			&& compare(mMP4HttpUrl, newTout.getMP4HttpUrl())
			&& mTOUTRepliesCount == newTout.getTOUTRepliesCount()
			&& compare(mTOUTPublishedAt, newTout.getToutPublishedAt())
			&& mTOUTViewsCount == newTout.getTOUTViewsCount()
			&& compare(mTOUTText, newTout.getTOUTText())
			&& compare(mUSERUid, newTout.getUSERUid())
			&& compare(mUSERFullname, newTout.getUSERFullname())
			&& compare(mMEDIUMHttpUrl, newTout.getMEDIUMHttpUrl())
			&& compare(mUSERUsername, newTout.getUSERUsername())
			&& mIsRetout == newTout.isRetout()
			&& compare(mRetoutUserUid, newTout.getRetoutUserUid())
			&& compare(mRetoutUsername, newTout.getRetoutUsername())
			&& compare(mRetoutFullname, newTout.getRetoutFullname())
			&& compare(mRetoutMediumHttpUrl, newTout.getRetoutMediumHttpUrl())
			&& compare(mPrivacy, newTout.getPrivacy())
			&& compare(mCategories, newTout.getCategories())) {
			result = true;
		}
	}
	return result;
}

@Override
public int hashCode() {
	// Applies the String.hashCode formula to the uid alone. For example, uid "ab" gives
	// 0*31+97=97, then 97*31+98=3105. The uid must be set first, or length() is called on null.
	int hash = 0;
	final String toutid = getUid();
	for (int i = 0; i < toutid.length(); i++) {
		hash = hash * 31 + toutid.charAt(i);
	}
	return hash;
}
      
/**
 * Null-safe string equality: two nulls give true, exactly one null gives false, and otherwise
 * String.equals decides.
 */
public static boolean compare(String str1, String str2){
	return(str1 != null && str2 != null)? str1.equals(str2):
	      (str1 == null && str2 == null);
} 

public String getCategories() {
	return mCategories;
}

/**
 * This is the only setter. The value is written to the iab_categories column on the next
 * putContentValues call.
 */
public void setCategories(String mCategories) {
	this.mCategories = mCategories;
}

}
