/*
 * Callback for changes to the shared currently playing video index.
 */
package com.calrilin.composition;

public interface MediaPlayerPlaybackObserver {

	public void updateCurrentlyPlayingVideoIndex(int sender);
}
