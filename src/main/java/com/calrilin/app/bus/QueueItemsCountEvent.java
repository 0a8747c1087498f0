package com.calrilin.app.bus;

/**
 * Otto event carrying the number of items in the upload queue.
 */
public class QueueItemsCountEvent {

	private final int mCount;

	public QueueItemsCountEvent(int count) {
		mCount = count;
	}
}
