package com.calrilin.toutapiclient.client.request;

import com.calrilin.toutapiclient.IClientBridge;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;

import java.util.concurrent.ExecutorService;

import org.apache.http.client.HttpClient;

/**
 * Defines a JSON request bound to the {@link DirectionType} rules.
 * A DirectionalRequest gives a resource direction to the the request
 * based on the {@link DirectionType} logic.
 * 
 * This request adds the parameter {@code per_page} and, depending on
 * the direction type, either {@code before_uid} or {@code after_uid}.
 *
 */
public class DirectionalRequest extends JSONRequest {
	
	/**
	 * Sent as per_page from construction onward, until setPerPage changes it.
	 */
	public static final int DEFAULT_PER_PAGE = 20;
	private static final String KEY_BEFORE_UID = "before_uid";
	private static final String KEY_AFTER_UID = "after_uid";
	private static final String KEY_PER_PAGE = "per_page";
	
	/**
	 * Defines direction for the request resources. Only one
	 * direction type is active at a time.
	 *
	 */
	public enum DirectionType {

		/**
		 * Sort fetched resources using a 'server-defined'
		 * rank order. No need to dynamically update {@code before_uid}
		 * or {@code after_uid}.
		 */
		RANK,
		
		/**
		 * Adds {@code before_uid} into the request parameters. Requires
		 * the call site to update {@code before_uid} parameter dynamically
		 * depending on conditions.
		 */
		BEFORE_UID,
		
		/**
		 * Adds {@code after_uid} into the request parameters. Requires
		 * the call site to update {@code after_uid} parameter dynamically
		 * depending on conditions.
		 */
		AFTER_UID
	};
	
	/**
	 * Starts null, so the first setDirectionType call from the constructor has no earlier uid
	 * parameter to remove.
	 */
	private DirectionType mDirectionType;
	/**
	 * Stores whatever uid was last passed, even for RANK, where it is never sent as a parameter.
	 */
	private String mUid;
	
	public DirectionalRequest(
			IToutBaseRequestCallback callback,
			HttpClient httpClient,
			IClientBridge platformBridge,
			ExecutorService asyncThreadPool) {
		super(callback, httpClient, platformBridge, asyncThreadPool);
		
		// Initialize with defaults
		setDirectionType(DirectionType.RANK, null);
		setPerPage(DEFAULT_PER_PAGE);
	}
	
	/**
	 * Returns the current direction type for this request.
	 */
	public DirectionType getDirectionType() {
		return mDirectionType;
	}
	
	/**
	 * Returns the current number of entries fetched for this
	 * request. Returns {@code -1} if there the parameter is
	 * not set. Returns {@code 0} for entries of size zero.
	 * @return number of entries.
	 */
	public int getPerPage() {
		String newVal = getParam(KEY_PER_PAGE);
		if (newVal == null || newVal.isEmpty()) {
			// Missing or empty per_page reads as -1, which differs from an explicit 0.
			return -1;
		} else {
			return Integer.valueOf(newVal);
		}
	}
	
	/**
	 * Returns the uid parameter for this request. Returns {@code null}
	 * if the uid parameter is not set.
	 */
	public String getUidParam() {
		return mUid;
	}
	
	/**
	 * Modify the request's direction type. See {@link DirectionType}
	 * documentation for details.
	 * @param directionType the new direction type.
	 * @param uid the new uid associated with this direction type.
	 * Ignored if the new direction is another type other than {@code
	 * BEFORE_UID} or {@code AFTER_UID}.
	 * @throws IllegalArgumentException if a custom {@code uid}
	 * is required but {@code uid} is analogous to null.
	 */
	public void setDirectionType(DirectionType directionType, String uid)
		throws IllegalArgumentException {
		
		// A uid is only required for BEFORE_UID and AFTER_UID; RANK accepts null. It is checked
		// before anything changes.
		if ((directionType == DirectionType.BEFORE_UID || directionType == DirectionType.AFTER_UID)
				&& (uid == null || uid.isEmpty())) {
			throw new IllegalArgumentException("DirectionType." + directionType + " requires the uid parameter");
		}
		
		// The old direction's key is removed first, so the request never carries both before_uid
		// and after_uid.
		if (mDirectionType == DirectionType.BEFORE_UID) {
			removeParam(KEY_BEFORE_UID);
		} else if (mDirectionType == DirectionType.AFTER_UID) {
			removeParam(KEY_AFTER_UID);
		}
		
		if (directionType == DirectionType.BEFORE_UID) {
			addParam(KEY_BEFORE_UID, uid);
		} else if (directionType == DirectionType.AFTER_UID) {
			addParam(KEY_AFTER_UID, uid);
		}
		// Recorded after the parameters change, so the next call knows which key to remove.
		mDirectionType = directionType;
		mUid = uid;
	}
	
	/**
	 * Set the number of entries to fetch per request.
	 * @param amount the requested number of entries per request.
	 */
	public void setPerPage(int amount) {
		// Negative amounts are clamped, e.g. -5 sends per_page=0.
		amount = Math.max(amount, 0);
		addParam(KEY_PER_PAGE, String.valueOf(amount));
	}
}
