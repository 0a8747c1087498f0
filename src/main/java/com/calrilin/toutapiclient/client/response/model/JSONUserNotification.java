/*
 * Parses one notification object into immutable fields, all read in the constructor. uid, read,
 * type and user are required, and a missing one throws JSONException; the tout is optional and
 * left null when absent. The created_at string becomes epoch milliseconds through parseDate.
 */
package com.calrilin.toutapiclient.client.response.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUserNotification extends JSONModelObject {
	
	private final String mUid;
	private final boolean mIsRead;
	private final String mType;
	private final JSONUser mUser;
	private final long mCreatedAt;
	private final JSONTout mTout;
	
	public static final String KEY_UID = "uid";
	public static final String KEY_READ = "read";
	public static final String KEY_TYPE = "type";
	public static final String KEY_USER = "user";
	public static final String KEY_CREATED_AT = "created_at";
	public static final String KEY_TOUT = "tout";
	
	public JSONUserNotification(JSONObject jsonObject) throws JSONException, IllegalArgumentException {
		super();
		
		if (jsonObject == null) {
			throw new IllegalArgumentException("'jsonObject' cannot be null!");
		}
		
		mUid = jsonObject.getString(KEY_UID);
		mIsRead = jsonObject.getBoolean(KEY_READ);
		mType = jsonObject.getString(KEY_TYPE);
		mUser = new JSONUser(jsonObject.getJSONObject(KEY_USER));
		// created_at must be present as a string, but a value that does not fit the pattern yields
		// -1 instead of an exception.
		mCreatedAt = parseDate(jsonObject.getString(KEY_CREATED_AT));
		
		final JSONObject toutJSON = jsonObject.optJSONObject(KEY_TOUT);
		if (toutJSON != null) {
			mTout = new JSONTout(toutJSON);
		}
		else {
			mTout = null;
		}
	}
	
	/**
	 * Creates a fresh SimpleDateFormat on each call and parses in the JVM default time zone. parse
	 * reads from the start of the string and can leave trailing text unread. On ParseException it
	 * returns -1, so callers must check for -1 before using getCreatedAt as a time.
	 */
	private long parseDate(String dateString) {
		final String formatString = "yyyy-MM-dd'T'HH:mm:ss";
		final SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
		
		long time;
		try {
			Date date = dateFormat.parse(dateString);
			time = date.getTime();
		} catch (ParseException e) {
			time = -1;
		}
		
		return time;
	}
	
	public long getCreatedAt() {
		return mCreatedAt;
	}
	
	public JSONTout getTout() {
		return mTout;
	}
	
	public String getType() {
		return mType;
	}
	
	public String getUid() {
		return mUid;
	}
	
	public JSONUser getUser() {
		return mUser;
	}
	
	public boolean isRead() {
		return mIsRead;
	}
}
