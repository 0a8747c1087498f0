package com.calrilin.app.bus;

/**
 * Otto event telling whether capture is available; BaseActivity shows or drops its capture item
 * by it.
 */
public class CameraAvailabilityEvent {

	private final boolean mAvailable;

	public CameraAvailabilityEvent(boolean available) {
		mAvailable = available;
	}

	public boolean isAvailable() {
		return mAvailable;
	}
}
