package com.calrilin.app.bus;

/**
 * greenrobot event carrying the overlay subheading as it is typed.
 */
public class TextOverlaySubHeaderUpdateEvent {

	private final CharSequence mSubHeader;

	public TextOverlaySubHeaderUpdateEvent(CharSequence subHeader) {
		mSubHeader = subHeader;
	}

	public CharSequence getSubHeader() {
		return mSubHeader;
	}
}
