package com.calrilin.app.bus;

/**
 * greenrobot event: asks TextOverlayActivity to save the overlay being edited.
 */
public class TextOverlayWriteToDiskEvent {
}
