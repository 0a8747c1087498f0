/*
 * Queues cache operations and runs them in order through performWork, which hands each step to the
 * subclass's sync, resurrect or drop hook with the same arguments.
 */
package com.calrilin.provider.cache;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public abstract class CacheObject {

	public enum WORK {
		SYNC,
		RESURRECT,
		DROP;
	}	

	private String mCacheKey = null;
	private List<WORK> mWorkQueue = new ArrayList<WORK>();
	private boolean mIsCancelled = false;

	/**
	 * A non-null key is stored as its MD5 digest; a null key leaves it null.
	 */
	protected CacheObject(String cacheKey) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		if (cacheKey != null) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(cacheKey.getBytes("UTF-8"));	
			mCacheKey = new String (digest);
		}
	}
	
	public void addWork(WORK work) {
		mWorkQueue.add(work);
	}
	
	/**
	 * Because ret is checked first, the later hooks are skipped once any step returns false. If a
	 * cancel is seen before a step, the method returns false at once and leaves the queue
	 * uncleared, while a full run empties it.
	 */
	public boolean performWork(Object... args) {
		boolean ret = true;
		
		mIsCancelled = false;
		
		for (WORK work : mWorkQueue) {

			if (mIsCancelled) {
				return false;
			}
			
			if (work == WORK.SYNC) {
				ret = (ret && syncCache(args)) ? true : false;
			}
	
			if (work == WORK.RESURRECT) {
				ret = (ret && resurrectCache(args)) ? true : false;
			}

			if (work == WORK.DROP) {
				ret = (ret && dropCache(args)) ? true : false;
			}
		}
		
		mWorkQueue.clear();
		
		return ret && !mIsCancelled;
	}
	
	public void cancel() {
		mIsCancelled = true;
	}
	
	protected abstract boolean syncCache(Object... args);

	protected abstract boolean resurrectCache(Object... args);

	protected abstract boolean dropCache(Object... args);
	
}
