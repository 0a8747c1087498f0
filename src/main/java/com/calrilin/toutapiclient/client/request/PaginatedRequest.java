package com.calrilin.toutapiclient.client.request;

import com.calrilin.toutapiclient.IClientBridge;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;

import java.util.concurrent.ExecutorService;

import org.apache.http.client.HttpClient;

/**
 * Defines a basic paginated JSON request.
 *
 */
public class PaginatedRequest extends JSONRequest {
	
	/**
	 * Sent as per_page from construction onward; page starts at 1.
	 */
	public static final int DEFAULT_PER_PAGE = 20;
	private static final String KEY_PAGE = "page";
	private static final String KEY_PER_PAGE = "per_page";
	
	public PaginatedRequest(IToutBaseRequestCallback callback, HttpClient httpClient,
			IClientBridge platformBridge, ExecutorService asyncThreadPool) {
		super(callback, httpClient, platformBridge, asyncThreadPool);
		
		//Initialize with defaults
		setPerPage(DEFAULT_PER_PAGE);
		setPage(1);
	}
	
	/**
	 * Returns the current page of the response entries fetched for
	 * this request. Returns {@code -1} if the parameter is not set.
	 * @return the current page of entries fetched for this request.
	 */
	public int getPage() {
		String newVal = getParam(KEY_PAGE);
		if (newVal == null || newVal.isEmpty()) {
			// Missing or empty page reads as -1.
			return -1;
		} else {
			return Integer.valueOf(newVal);
		}
	}
	
	/**
	 * Returns the current number of entries fetched for this
	 * request. Returns {@code -1} if the parameter is not set.
	 * @return number of entries.
	 */
	public int getPerPage() {
		String newVal = getParam(KEY_PER_PAGE);
		if (newVal == null || newVal.isEmpty()) {
			return -1;
		} else {
			return Integer.valueOf(newVal);
		}
	}
	
	/**
	 * Automatically increment page by 1.
	 * @return {@code true} if successfully spawned a request.
	 */
	public boolean requestNextPage() {
		// The page advances before submit, so it stays advanced even when submit returns false.
		// With no page set, -1 + 1 = 0 is clamped to 1.
		setPage(getPage() + 1);
		return submit();
	}
	
	/**
	 * Requests the given page.
	 * @return {@code true} if successfully spawned a request.
	 */
	public boolean requestPage(int page) {
		// The page stays set whether or not submit succeeds.
		setPage(page);
		return submit();
	}
	
	/**
	 * Set the page to fetch resources.
	 * @param page the requested page.
	 */
	public void setPage(int page) {
		// Pages start at 1, so 0 or -3 both send page=1.
		page = Math.max(page, 1);
		addParam(KEY_PAGE, String.valueOf(page));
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
