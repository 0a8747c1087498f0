/*
 * Holds six on/off push settings, one per notification kind, all starting as true. The second
 * constructor reads the "notifications" value of a JSONResponse as JSON text and copies each
 * kind's "push" flag. Any kind that is missing or unreadable keeps true, as does every kind when
 * the whole value is missing or unreadable. Setters can change the flags afterwards, and toString
 * prints one "key value" line per kind.
 */
package com.calrilin.toutapiclient.client.response.model;

import com.calrilin.toutapiclient.client.response.JSONResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsModel
{
	private boolean mNewToutEnabled;
	private boolean mNewRetoutEnabled;
	private boolean mNewReplyEnabled;
	private boolean mNewLikeEnabled;
	private boolean mNewFollowEnabled;
	private boolean mNewMentionEnabled;
	
	public static final String KEY_NEW_FOLLOW = "new_follow";
	public static final String KEY_NEW_LIKE = "new_like";
	public static final String KEY_NEW_MENTION = "new_mention";
	public static final String KEY_NEW_REPLY = "new_reply";
	public static final String KEY_NEW_RETOUT = "new_retout";
	public static final String KEY_NEW_TOUT = "new_tout";
	
	public NotificationsModel()
	{
		mNewToutEnabled = true;
		mNewRetoutEnabled = true;
		mNewReplyEnabled = true;
		mNewLikeEnabled = true;
		mNewFollowEnabled = true;
		mNewMentionEnabled = true;
	}
	
	/**
	 * Calling this() first sets every flag to true before parsing, so a null "notifications" value
	 * or a JSONException leaves all six enabled. getPushValue cannot throw, so only the JSONObject
	 * constructor reaches the catch. For example, notifications text {"new_like":{"push":false}}
	 * gives isNewLikeEnabled() false and the other five true.
	 */
	public NotificationsModel(JSONResponse jsonObject)
	{
		this();
		String notJson = jsonObject.getValue("notifications");
	
		try
		{
			if( notJson != null )
			{
					JSONObject notObj = new JSONObject(notJson);
					mNewFollowEnabled = getPushValue(notObj.optJSONObject(KEY_NEW_FOLLOW), true);
					mNewToutEnabled = getPushValue(notObj.optJSONObject(KEY_NEW_TOUT), true);
					mNewRetoutEnabled = getPushValue(notObj.optJSONObject(KEY_NEW_RETOUT), true);
					mNewReplyEnabled = getPushValue(notObj.optJSONObject(KEY_NEW_REPLY), true);
					mNewLikeEnabled = getPushValue(notObj.optJSONObject(KEY_NEW_LIKE), true);
					mNewMentionEnabled = getPushValue(notObj.optJSONObject(KEY_NEW_MENTION), true);
			}
		}
		catch(JSONException ex)
		{
			//nothing to do here, we have allready initialised all values to true so
			//only need this as an indicator.
			System.out.println("Failed to initialize the NotificationModel");
		}
		
	}
	
	/**
	 * Returns defVal when the kind's object is absent or not an object. optBoolean also returns
	 * defVal when "push" is missing or not boolean-like, so only a push value that org.json reads
	 * as false turns a kind off.
	 */
	private static boolean getPushValue(JSONObject json, boolean defVal)
	{
		if(json != null)
			return json.optBoolean("push", defVal);
		return defVal;
	}
 
	public boolean isNewFollowEnabled()
	{
		return mNewFollowEnabled;
	}
	
	public boolean isNewLikeEnabled()
	{
		return mNewLikeEnabled;
	}
	
	public boolean isNewMentionEnabled()
	{
		return mNewMentionEnabled;
	}
	
	public boolean isNewReplyEnabled()
	{
		return mNewReplyEnabled;
	}
	
	public boolean isNewRetoutEnabled()
	{
		return mNewRetoutEnabled;
	}
	
	public boolean isNewToutEnabled()
	{
		return mNewToutEnabled;
	}
	
	public void setNewFollowEnabled(boolean mNewFollowEnabled)
	{
		this.mNewFollowEnabled = mNewFollowEnabled;
	}
	
	public void setNewLikeEnabled(boolean mNewLikeEnabled)
	{
		this.mNewLikeEnabled = mNewLikeEnabled;
	}
	
	public void setNewMentionEnabled(boolean mNewMentionEnabled)
	{
		this.mNewMentionEnabled = mNewMentionEnabled;
	}
	
	public void setNewReplyEnabled(boolean mNewReplyEnabled)
	{
		this.mNewReplyEnabled = mNewReplyEnabled;
	}
	
	public void setNewRetoutEnabled(boolean mNewRetoutEnabled)
	{
		this.mNewRetoutEnabled = mNewRetoutEnabled;
	}
	
	public void setNewToutEnabled(boolean mNewToutEnabled)
	{
		this.mNewToutEnabled = mNewToutEnabled;
	}
	
	@Override
	public String toString()
	{
		// Prints in the order tout, retout, reply, like, follow, mention, each line ending in a
		// newline; for example, "new_like false\n" when likes are off.
		String val = "new_tout "+Boolean.toString(mNewToutEnabled)+"\n";
		val += "new_retout "+Boolean.toString(mNewRetoutEnabled)+"\n";
		val += "new_reply "+Boolean.toString(mNewReplyEnabled)+"\n";
		val += "new_like "+Boolean.toString(mNewLikeEnabled)+"\n";
		val += "new_follow "+Boolean.toString(mNewFollowEnabled)+"\n";
		val += "new_mention "+Boolean.toString(mNewMentionEnabled)+"\n";
		return val;
	}
	
	
}
