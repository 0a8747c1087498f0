/*
 * Register, unregister and notify operations that MediaPlayerState offers to playback observers.
 */
package com.calrilin.composition;

public interface MediaPlayerSubject {

	public void registerObserver(MediaPlayerPlaybackObserver o);

	public void unregisterObserver(MediaPlayerPlaybackObserver o);

	public void notifyObservers(int sender);
}
