/*
 * Reads a paginated response listing user notifications. The unread_count value is read once at
 * construction. The user_notifications array is parsed on each call, and every element's
 * user_notification object becomes a JSONUserNotification.
 */
package com.calrilin.toutapiclient.client.response;

import com.calrilin.toutapiclient.client.response.model.JSONUserNotification;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paginated response object holding user notifications. See parent class
 * documentation for more details.
 *
 */
public class UserNotificationsResponse extends PaginatedResponse {

	private static final String KEY_BASE = "user_notifications";
	private static final String KEY_USER_NOTIFICATION = "user_notification";
	private static final String KEY_UNREAD_COUNT = "unread_count";
	
	private String mUnreadCount;
	
	public UserNotificationsResponse(JSONResponse jsonResponse) {
		super(jsonResponse.getRawData());

		// Kept as the raw string with no number parsing; it is null when the key is absent.
		mUnreadCount = getValue(KEY_UNREAD_COUNT);
	}
	
	public String getUnreadCount() {
		return mUnreadCount;
	}

	/**
	 * Each call re-parses the stored text into a new list. An element missing user_notification
	 * makes the whole call throw a JSONException.
	 */
	public List<JSONUserNotification> getUserNotificationList() throws JSONException {
		String obj = getValue(KEY_BASE);
		JSONArray jsonArray = new JSONArray(obj);
		List<JSONUserNotification> models = new ArrayList<JSONUserNotification>();
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonItr = jsonArray.getJSONObject(i);
			models.add(new JSONUserNotification(jsonItr.getJSONObject(KEY_USER_NOTIFICATION)));
		}
		return models;
	}

}
