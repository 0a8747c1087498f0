package com.calrilin.app.bus;

/**
 * greenrobot event carrying the overlay heading as it is typed.
 */
public class TextOverlayHeaderUpdateEvent {

	private final CharSequence mHeader;

	public TextOverlayHeaderUpdateEvent(CharSequence header) {
		mHeader = header;
	}

	public CharSequence getHeader() {
		return mHeader;
	}
}
