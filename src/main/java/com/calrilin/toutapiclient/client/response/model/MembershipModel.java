/*
 * Holds a membership read once from JSON. role, status and the organization object are all
 * required, so a missing key throws JSONException from the constructor. The nested object is
 * passed to OrganizationModel, whose own required keys can fail in the same way.
 */
package com.calrilin.toutapiclient.client.response.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MembershipModel {
	
	private final OrganizationModel mOrganization;
	private final String mRole;
	private final String mStatus;
	
	public static final String KEY_ORGANIZATION = "organization";
	public static final String KEY_ROLE = "role";
	public static final String KEY_STATUS = "status";
	
	public MembershipModel(JSONObject jsonObject) throws JSONException, IllegalArgumentException {
		if (jsonObject == null) {
			throw new IllegalArgumentException("'jsonObject' cannot be null!");
		}
		
		mRole = jsonObject.getString(KEY_ROLE);
		mStatus = jsonObject.getString(KEY_STATUS);
		
		final JSONObject organaizationObj = jsonObject.getJSONObject(KEY_ORGANIZATION);
		mOrganization = new OrganizationModel(organaizationObj);
	}
	
	public OrganizationModel getOrganization() {
		return mOrganization;
	}
	
	public String getRole() {
		return mRole;
	}
	
	public String getStatus() {
		return mStatus;
	}
	
}
