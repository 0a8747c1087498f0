package com.calrilin.core.storage.util;

import android.os.Environment;
import android.os.StatFs;

import com.calrilin.ToutApplication;
import com.calrilin.core.storage.file.ToutFile;
import com.calrilin.core.util.Logger;

import java.io.File;

/**
 * Static storage checks. The free-space queries return 0 instead of throwing when storage cannot
 * be read.
 */
public class ToutFileUtil
{
	/**
	 * Define the space constants.
	 */
	public static final long LOW_STORAGE_THRESHOLD = 512 * 1024;
	public static final long NO_STORAGE_ERROR = -1L;
	public static final long CANNOT_STAT_ERROR = -2L;
	
	/**
	 * Storage status constants.
	 */
	public static final int STORAGE_STATUS_NONE = 2;
	public static final int STORAGE_STATUS_LOW = 1;
	public static final int STORAGE_STATUS_OK = 0;
	public static final int STORAGE_STATUS_FAIL = 3;

	private void registerMediaReceiver()
	{
	}
	
	/**
	 * Checks if a dir is writable, creating it first if it doesn't exist.
	 * 
	 * @param dir The dir to write to.
	 * @return True iff the dir is writable.
	 */
	public static final boolean canWriteToDir(File dir)
	{
		/* Make sure the thing works */
		Logger.d(ToutFileUtil.class.getSimpleName(), "Testing write access " + "for path: " + dir.getAbsolutePath());
		// Returns true only if the path existed or could be created, and canWrite also holds.
		boolean canCreate = false;

		/* Check to see if the dir exists */
		if (!dir.exists())
		{
			/* Nope, make it */
			Logger.d(ToutFileUtil.class.getSimpleName(), "This dir doesn't exist!");
			// isDirectory accepts the case where mkdirs returned false because the directory
			// appeared in the meantime.
			canCreate = dir.mkdirs() || dir.isDirectory();
		}
		else
		{
			canCreate = true;
		}

		/* Get the result */
		boolean result = dir.canWrite() && canCreate;
		Logger.d(ToutFileUtil.class.getSimpleName(), "This dir is writable:" + result);
		return result;
	}

	/**
	 * Checks whether a good amount of free space exists on
	 * external storage.
	 * 
	 * @return True if there's enough space.
	 */
	public static final boolean hasEnoughExternalStorage()
	{
		/* Check if it has more than 512KB of free space */
		return getAvailableExternalStorageSize() > LOW_STORAGE_THRESHOLD;
	}

	/**
	 * Checks if external storage is available for reading.
	 * 
	 * @return True if external storage is available for reading.
	 */
	public static final boolean hasExternalStorage()
	{
		// The no-argument form accepts read-only media, so free space is still measured on storage
		// that cannot be written.
		return hasExternalStorage(false);
	}

	/**
	 * Checks if external storage is available.
	 * 
	 * @param requireWriteAccess True if the storage area must be writable.
	 * @return
	 */
	public static boolean hasExternalStorage(boolean requireWriteAccess)
	{
		/* Determine if the storage status can be used */
		String state = Environment.getExternalStorageState();
		boolean canUse = false;

		/* Determine our result */
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			/* Let's check for write access now */
			if (requireWriteAccess)
			{
				/* Check to make sure it works */
				File directory = Environment.getExternalStorageDirectory();
				// Write access is tested on the storage root, which canWriteToDir may try to
				// create.
				canUse = canWriteToDir(directory);
			}
			else
			{
				/* We can use this */
				canUse = true;
			}
		}
		else if (!requireWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			/* We can use this storage */
			canUse = true;
		}

		/* Set our result */
		return canUse;
	}

	/**
	 * Determines the amount of external storage that's available for use.
	 * 
	 * @return
	 */
	public static long getAvailableExternalStorageSize()
	{
		long size = 0;

		/* Try to get the size */
		try
		{
			// Unavailable storage leaves size at 0, which every threshold comparison treats as not
			// enough.
			if (hasExternalStorage())
			{
				/* Determine the amount of space remaining */
				StatFs sf = new StatFs(Environment.getExternalStorageDirectory().toString());
				// The cast to long happens before multiplying. 1,000,000 blocks of 4096 bytes give
				// 4,096,000,000 instead of overflowing int's 2,147,483,647.
				size = (long) sf.getAvailableBlocks() * sf.getBlockSize();
			}
		}
		catch (Exception e)
		{
			Logger.e(ToutFile.class.getSimpleName(), "Failed to accedss external storage!");
		}

		return size;
	}

	/**
	 * Checks whether a good amount of free space exists on
	 * internal storage.
	 * 
	 * @return True if there's enough space.
	 */
	public static final boolean hasEnoughInternalStorage()
	{
		/* Check if it has more than 512KB of free space */
		return getAvailableInternalStorageSize() > LOW_STORAGE_THRESHOLD;
	}

	/**
	 * Checks if internal storage is available for read and write.
	 * 
	 * @return True if internal storage is available for read/write.
	 */
	public static final boolean hasInternalStorage()
	{
		// The no-argument form requires write access, unlike hasExternalStorage().
		return hasInternalStorage(true);
	}

	/**
	 * Checks if internal storage is available.
	 * 
	 * @param requireWriteAccess True if the storage area must be writable.
	 * @return
	 */
	public static boolean hasInternalStorage(boolean requireWriteAccess)
	{
		/* Determine if the storage status can be used */
		boolean canUse = true;

		/* Let's check for write access now */
		if (requireWriteAccess)
		{
			/* Check to make sure it works */
			File directory = ToutApplication.getContext().getFilesDir();
			canUse = canWriteToDir(directory);
		}

		/* Set our result */
		return canUse;
	}

	/**
	 * Determines the amount of internal storage that's available for use.
	 * 
	 * @return
	 */
	public static long getAvailableInternalStorageSize()
	{
		long size = 0;

		/* Try to get the size */
		try
		{
			/* Determine the amount of space remaining */
			StatFs sf = new StatFs(Environment.getDataDirectory().toString());
			// Any failure, including StatFs rejecting the path, yields 0.
			size = (long) sf.getAvailableBlocks() * sf.getBlockSize();
		}
		catch (Exception e)
		{
			Logger.e(ToutFile.class.getSimpleName(), "Failed to accedss external storage!");
		}

		return size;
	}
}
