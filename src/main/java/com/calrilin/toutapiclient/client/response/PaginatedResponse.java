package com.calrilin.toutapiclient.client.response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defines a paginated response. Responses that has this
 * trait has additional attributes such as the total number
 * of entries in the response list, the number of entries
 * per page and the current page.
 *
 */
public class PaginatedResponse extends JSONResponse {

	private static final String KEY_CURRENT_PAGE = "current_page";
	private static final String KEY_PER_PAGE = "per_page";
	private static final String KEY_TOTAL_ENTRIES = "total_entries";
	
	private JSONObject mPaginationObject = null;
	
	/**
	 * Expects e.g. {"pagination":{"current_page":2,"per_page":20,"total_entries":45}}. A parse
	 * failure is only printed, leaving mPaginationObject null, so the getters then throw
	 * NullPointerException.
	 */
	public PaginatedResponse(byte[] rawData) throws IllegalArgumentException {
		super(rawData);
		
		// Initialize the pagination data with the raw response data.
		try {
			mPaginationObject = new JSONObject(getValue("pagination"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the current page of this response.
	 * @return current page.
	 */
	public final int getCurrentPage()
			throws JSONException, NullPointerException {
		// getInt throws JSONException when the key is missing or not numeric.
		return mPaginationObject.getInt(KEY_CURRENT_PAGE);
	}
	
	/**
	 * Returns the number of entries per page for this
	 * response.
	 * @return entry counts per page.
	 */
	public final int getEntryCountPerPage()
			throws JSONException, NullPointerException {
		return mPaginationObject.getInt(KEY_PER_PAGE);
	}
	
	/**
	 * Returns the number of total entries in this response.
	 * @return the total number of entries in this response.
	 */
	public final int getTotalEntryCount()
			throws JSONException, NullPointerException {
		return mPaginationObject.getInt(KEY_TOTAL_ENTRIES);
	}
}
