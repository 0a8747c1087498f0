/*
 * Lazily created singleton that holds the index of the currently playing video and tells
 * registered observers when it changes. setCurrentlyPlayingVideo stores the index and then passes
 * only the sender to each observer, which reads the new index back through
 * getCurrentlyPlayingVideo.
 */
package com.calrilin.composition;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayerState implements MediaPlayerSubject {

	private static MediaPlayerState state = null;
	private int currentlyPlayingVideo = 0;
	private List<MediaPlayerPlaybackObserver> mediaPlayerPlaybackObservers;

	private MediaPlayerState() {
		mediaPlayerPlaybackObservers = new ArrayList<MediaPlayerPlaybackObserver>();
	}

	public static MediaPlayerState getInstance() {
		if (state == null) {
			state = new MediaPlayerState();
		}
		return state;
	}

	public int getCurrentlyPlayingVideo() {
		return currentlyPlayingVideo;
	}

	public void setCurrentlyPlayingVideo(int currentlyPlaying, int sender) {
		this.currentlyPlayingVideo = currentlyPlaying;
		notifyObservers(sender);
	}

	@Override
	public void registerObserver(MediaPlayerPlaybackObserver observer) {
		this.mediaPlayerPlaybackObservers.add(observer);

	}

	@Override
	public void unregisterObserver(MediaPlayerPlaybackObserver observer) {
		this.mediaPlayerPlaybackObservers.remove(observer);
	}

	/**
	 * Observers are called in registration order. An observer must not register or unregister
	 * inside its callback, since changing the list during this loop throws
	 * ConcurrentModificationException.
	 */
	@Override
	public void notifyObservers(int sender) {
		for (MediaPlayerPlaybackObserver mediaPlayerPlaybackObserver : mediaPlayerPlaybackObservers) {
			mediaPlayerPlaybackObserver.updateCurrentlyPlayingVideoIndex(sender);
		}
		
	}

}
