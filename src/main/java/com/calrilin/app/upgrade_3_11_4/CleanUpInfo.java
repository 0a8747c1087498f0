package com.calrilin.app.upgrade_3_11_4;

/** Helper class for clean up activities */
public class CleanUpInfo {
	/** The number of files deleted */
	protected int filesDeleted = 0;
	/** The number of files observed */
	protected int filesObserved = 0;
	/** Is it appropriate to delete the directory? */
	protected boolean deleteDirectory = true;

	/**
	 * Counts start at zero and the directory starts as deletable.
	 */
	protected CleanUpInfo() {}
}
