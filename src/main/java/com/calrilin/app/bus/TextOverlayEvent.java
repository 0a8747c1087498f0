package com.calrilin.app.bus;

import com.calrilin.provider.model.TextOverlay;

/**
 * greenrobot event carrying the current text overlay to the preview.
 */
public class TextOverlayEvent {

	private final TextOverlay mTextOverlay;

	public TextOverlayEvent(TextOverlay textOverlay) {
		mTextOverlay = textOverlay;
	}

	public TextOverlay getTextOverlay() {
		return mTextOverlay;
	}
}
