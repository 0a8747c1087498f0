package com.calrilin.app.bus;

/**
 * greenrobot event: the text overlay was removed, so the preview hides it.
 */
public class RemoveTextoverlayEvent {
}
