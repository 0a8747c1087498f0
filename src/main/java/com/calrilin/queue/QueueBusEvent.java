/*
 * Holds one of four queue event kinds in a mutable object posted on the shared bus;
 * ProcessQueueManager acts only on NEW_ITEM_ADDED.
 */
package com.calrilin.queue;

public class QueueBusEvent {

	public static enum QueueEvent {
		NEW_ITEM_ADDED,
		ITEM_DELETED,
		ITEM_PROCESSED_AND_READY_TO_UPLOAD,
		ITEM_PROCESSED_WITH_ERROR_STATE
	}
	
	public QueueEvent currentEvent;

	public QueueBusEvent(QueueEvent event) {
		currentEvent = event;
	}

	public QueueEvent getCurrentEvent() {
		return currentEvent;
	}

	public void setCurrentEvent(QueueEvent currentEvent) {
		this.currentEvent = currentEvent;
	}

}
