package com.calrilin.core.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.calrilin.core.util.Logger;

import java.io.File;

public class StorageUtils {
	private static final String LOG_TAG = "StorageUtils";
	
	/**
	 * True only if at least one file was deleted, so an already empty cache reports false.
	 */
	public static boolean clearInternalCache(Context context) {
		// attempt to clear the internal cache, and return status..
		return StorageUtils.purgeDirectory(context.getCacheDir()) > 0;
	}

	/**
	 * getExternalCacheDir can return null when external storage is unavailable; purgeDirectory
	 * then returns 0 and this returns false.
	 */
	public static boolean clearExternalCache(Context context) {
		// attempt to clear the external cache, and return status..
		return StorageUtils.purgeDirectory(context.getExternalCacheDir()) > 0;
	}

	/**
	 * The external cache directory, or the internal one while external storage is unavailable.
	 */
	public static File getCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		return dir != null ? dir : context.getCacheDir();
	}

	/**
	 * Attempts to clear the shared preferences in /data/data/...../shared_prefs directory.
	 * 
	 * @return
	 * - true if we were able to find and delete files in the shared prefs directory; false otherwise.
	 */
	public static boolean clearSharedPreferences(Context context) {
		// clear the default preferences.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.clear();
				editor.apply();
			}
		}
		
		// clear the queue preferences.
		sp = context.getSharedPreferences("queue_preferences", Context.MODE_MULTI_PROCESS);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.clear();
				editor.apply();
			}
		}
		
		// lastly, delete the actual directory contents.
		File dir = null;
		if(context.getFilesDir() != null) {
			// Resolves to the shared_prefs directory beside files in the app's data directory.
			dir = new File(context.getFilesDir().getAbsoluteFile() + "/../shared_prefs");
		}
		
		return purgeDirectory(dir) > 0;
	}
	
	public static boolean clearDataDirectory(Context context) {
		// attempt to clear the app's data directory, and return status..
		File dir = null;
		if(context.getFilesDir() != null) {
			// This is the parent of the files directory. Only files are deleted, so the directory
			// tree itself remains.
			dir = new File(context.getFilesDir().getAbsoluteFile() + "/../");
		}
		
		return purgeDirectory(dir) > 0;
	}
	
	/**
	 * Removes all files contained within the specified directory and its
	 * subdirectories; the directories themselves are kept.
	 * 
	 * @param dir
	 * - the directory to purge files from.
	 * @return
	 * - the total number of files that were purged.
	 */
	public static int purgeDirectory(File dir) {
		int purgedCount = 0;

		// validate the fact it is a directory, and delete all files in the
		// directory tree.
		if (dir != null && dir.isDirectory()) {
			Logger.i(LOG_TAG, "Purging '" + dir.getAbsolutePath());

			File[] files = dir.listFiles();
			
			// no files found; that's OK, but return.
			if (files == null) {
				// listFiles returns null on an I/O error, so nothing is counted.
				return purgedCount;
			}

			for (File file : files) {
				try {

					// purge the contents of subdirectories recursively.
					if (file.isDirectory()) {
						// Subdirectory files are added to the count; the subdirectory itself stays
						// because only isFile entries are deleted.
						purgedCount += purgeDirectory(file);
					}
					
					if (file.isFile() && file.delete()) {
						purgedCount++;
					}

				} catch (Exception e) {
					// A failure on one entry is logged, and the loop continues with the rest.
					Logger.e(LOG_TAG, "Failed removing files in '" + dir.getAbsolutePath() + "'!");
					e.printStackTrace();
				}
			}
		}

		return purgedCount;
	}
}
