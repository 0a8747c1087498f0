package com.calrilin.toutapiclient;

import java.util.Locale;

/**
 * Interface for bridging top-level platform-specific APIs into
 * the ToutAPIClient
 *
 */
public interface IClientBridge {
	/**
	 * Returns the name of the platform that this version of the
	 * client belongs to (e.g. BlackBerryOS, AndroidOS, etc.)
	 * @return The internal name of this platform.
	 */
	public String getPlatformName();
	/**
	 * Returns the current version of the specific platform with which
	 * this client was created for.
	 * @return The version of the current platform.
	 */
	public String getPlatformVersion();
	/**
	 * Returns the current version of the application that this client
	 * is in use.
	 * @return The version of the current application.
	 */
	public String getAppVersion();
	/**
	 * Returns whether the network connection is currently active or not.
	 * @return True if the network can be used for I/O. False, otherwise.
	 */
	public boolean isNetworkActive();
	/**
	 * Calls the runable's run() method on the UI thread.
	 */
	public void runOnUiThread(Runnable run);
	/**
	 * Shows a message to the user.
	 * @param title the title of the messaged dialog.
	 * @param msg the content of the message to user.
	 * @param t non-null if this message is from an exception.
	 */
	public void showMessage(String title, String msg, Throwable t);
	/**
	 * Returns the locale that is currently in action by the application.
	 */
	public Locale getLocale();
}
