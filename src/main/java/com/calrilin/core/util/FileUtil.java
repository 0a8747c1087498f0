package com.calrilin.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;

import com.calrilin.ToutApplication;
import com.calrilin.core.storage.derp.AppFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A class for handling file storage activities both on the device
 * and for external storage.
 */
public class FileUtil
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
	 * Returns true only if the path existed or could be created, and canWrite also holds.
	 * isDirectory covers mkdirs failing because the directory appeared meanwhile.
	 */
	public static final boolean canWriteToDir(File dir)
	{
		/* Make sure the thing works */
		Logger.d(FileUtil.class.getSimpleName(), "Testing write access " + "for path: " + dir.getAbsolutePath());
		boolean canCreate = false;

		/* Check to see if the dir exists */
		if (!dir.exists())
		{
			/* Nope, make it */
			Logger.d(FileUtil.class.getSimpleName(), "This dir doesn't exist!");
			canCreate = dir.mkdirs() || dir.isDirectory();
		}
		else
		{
			canCreate = true;
		}

		/* Get the result */
		boolean result = dir.canWrite() && canCreate;
		Logger.d(FileUtil.class.getSimpleName(), "This dir is writable:" + result);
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
		// Read-only media counts as available here.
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
			if (hasExternalStorage())
			{
				/* Determine the amount of space remaining */
				StatFs sf = new StatFs(Environment.getExternalStorageDirectory().toString());
				// The cast to long before multiplying keeps large volumes from overflowing int.
				// Missing storage or any failure leaves 0.
				size = (long) sf.getAvailableBlocks() * sf.getBlockSize();
			}
		}
		catch (Exception e)
		{
			Logger.e(AppFile.class.getSimpleName(), "Failed to accedss external storage!");
		}

		return size;
	}
	
	/**
	 * Checks whether a good amount of free space exists on
	 * external storage.
	 * 
	 * @param desiredSize The desired amount of free space in bytes.
	 * @return True if there's enough space.
	 */
	public static final boolean hasEnoughExternalStorage(long desiredSize)
	{
		long size = getAvailableExternalStorageSize();
		// The comparison is strictly greater: with no storage the size is 0, so even a desiredSize
		// of 0 returns false.
		return size > desiredSize;
	}
	
	/**
	 * Checks whether a good amount of free space exists on
	 * internal storage.
	 * 
	 * @param desiredSize The desired amount of free space in bytes.
	 * @return True if there's enough space.
	 */
	public static final boolean hasEnoughInternalStorage(long desiredSize)
	{
		long size = getAvailableInternalStorageSize();
		// Same rule as the external check: 0 bytes available fails even a request for 0.
		return size > desiredSize;
	}
	
	//***************************************************************************
	// DEVICE STORAGE
	//***************************************************************************

	/**
	 * Checks if internal storage is available for read and write.
	 * 
	 * @return True if internal storage is available for read/write.
	 */
	public static final boolean hasInternalStorage()
	{
		// Requires write access by default, tested on the app's files directory.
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
			// Any exception while querying StatFs yields 0.
			size = (long) sf.getAvailableBlocks() * sf.getBlockSize();
		}
		catch (Exception e)
		{
			Logger.e(AppFile.class.getSimpleName(), "Failed to accedss external storage!");
		}

		return size;
	}
	
	/**
	 * Given the input stream of a file, writes it to the given
	 * output stream.
	 * 
	 * @param in The input stream of the file.
	 * @param out The output stream.
	 * @throws IOException Thrown if something goes wrong during reading/writing.
	 */
	public static void copyFile(InputStream in, OutputStream out) throws IOException
	{
		/* Read one kilobyte at a time */
		byte[] buffer = new byte[1024];

		// Reads in 1 KB chunks until end of stream; an empty input writes nothing. Both streams
		// are closed on normal return, so callers must not reuse them afterwards.
		int read;

		try
		{
			/* Read in and write out */
			while ((read = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, read);
			}

			/* Close and flush everything up */
			out.flush();
		}
		finally
		{
			try
			{
				in.close();
			}
			finally
			{
				out.close();
			}
		}
	}

	/**
	 * Copies the file pointed to by the input file path to the
	 * file pointed to by the output path.
	 * 
	 * @param inputFilePath
	 * @param outputFilePath
	 * @throws IOException
	 */
	public static void copyFile(String inputFilePath, String outputFilePath) throws IOException
	{
		/* Create our input and output streams */
		InputStream in = new FileInputStream(inputFilePath);
		OutputStream out = null;
		try
		{
			// The output file is created or truncated. Its parent directory is not created, so a
			// missing one makes this constructor throw FileNotFoundException.
			out = new FileOutputStream(outputFilePath);
		}
		finally
		{
			if (out == null)
			{
				in.close();
			}
		}

		/* Copy the files */
		copyFile(in, out);
	}

	/**
	 * Copies the asset specified by the given filename to the
	 * specified location on the device's internal storage.
	 * 
	 * @param context A handle to the context from which the file is to be copied.
	 * @param destinationPath The path to which the file is to be copied.
	 * @param filename The name of the file to copy.
	 * 
	 * @throws IOException Thrown in the event of an unknown error.
	 */
	public static void copyAssetFile(Context context, String destinationPath, String filename) throws IOException
	{
		// A null source path reads the asset from the root of the assets folder.
		copyAssetFile(context, null, destinationPath, filename);
	}

	/**
	 * Copies the asset specified by the given filename to the
	 * specified location on the device's internal storage.
	 * 
	 * @param context A handle to the context from which the file is to be copied.
	 * @param sourcePath The path in the assets directory from which the file is to be copied.
	 * @param destinationPath The path to which the file is to be copied.
	 * @param filename The name of the file to copy.
	 * 
	 * @throws IOException Thrown in the event of an unknown error.
	 */
	public static void copyAssetFile(Context context, String sourcePath, String destinationPath, String filename) throws IOException
	{
		/* Open the temporary locations */
		InputStream in;
		OutputStream out = null;
		// Asset names are joined with "/": source "fonts" and filename "a.ttf" open "fonts/a.ttf".
		// A null or empty source opens filename at the assets root.
		AssetManager am = context.getAssets();

		/* Open the necessary streams */
		if ((sourcePath != null) && (sourcePath.length() > 0))
		{
			in = am.open(String.format("%s/%s", sourcePath, filename));
		}
		else
		{
			in = am.open(filename);
		}

		// The destination path itself is created as a directory, including missing parents. An
		// empty path resolves to the working directory.
		String p = new File(destinationPath).getAbsolutePath();
		if ((p != null) && (p.length() > 0))
		{
			new File(p).mkdirs();
		}

		try
		{
			if ((destinationPath != null) && (destinationPath.length() > 0))
			{
				// For destination "/data/x" and filename "a.ttf", the output is "/data/x/a.ttf"; an
				// existing file is truncated.
				out = new FileOutputStream(String.format("%s/%s", destinationPath, filename));
			}
			else
			{
				// A relative name resolves against the process working directory.
				out = new FileOutputStream(filename);
			}
		}
		finally
		{
			if (out == null)
			{
				in.close();
			}
		}

		/* Write the file to the device */
		copyFile(in, out);
	}

	/**
	 * Copies the files found in the given directory from the assets
	 * folder to the given destination path on the internal storage.
	 * 
	 * @param context A handle to the context from which the file is to be copied.
	 * @param sourcePath The path in the assets directory from which the file is to be copied.
	 * @param destinationPath The path to which the file is to be copied.
	 * @throws IOException Thrown if there's an error reading from the assets folder.
	 */
	public static void copyAssetFiles(Context context, String sourcePath, String destinationPath) throws IOException
	{
		/* Acquire the list of files to copy */
		AssetManager am = context.getAssets();
		// Names are copied in list order into destinationPath, and an empty list copies nothing.
		// The first failure stops the loop, and earlier copies are left in place.
		String[] files = am.list(sourcePath);

		/* For each file */
		for (int i = 0; i < files.length; i++)
		{
			/* Copy the file */
			copyAssetFile(context, sourcePath, destinationPath, files[i]);
		}
	}

	/**
	 * Copies the file pointed to by the given raw resource id
	 * to the specified location on the device's internal storage.
	 * 
	 * @param resourceId The resource id of the raw file.
	 * @param destinationPath The path to which the file is to be copied.
	 * @param filename The name of the file to copy.
	 * 
	 * @throws IOException Thrown in the event of an unknown error.
	 * @throws PackageManager.NameNotFoundException Declared for callers; not thrown here.
	 */
	public static void copyRawFile(Context context, int resourceId, String destinationPath, String filename) throws IOException, PackageManager.NameNotFoundException
	{
		/* Open the temporary locations */
		InputStream in;
		OutputStream out = null;

		/* Open the necessary streams */
		Resources r = context.getResources();
		in = r.openRawResource(resourceId);

		// Destination handling matches copyAssetFile: the destination path is created as a
		// directory and the file is written under it.
		String p = new File(destinationPath).getAbsolutePath();
		if ((p != null) && (p.length() > 0))
		{
			new File(p).mkdirs();
		}

		try
		{
			if ((destinationPath != null) && (destinationPath.length() > 0))
			{
				out = new FileOutputStream(String.format("%s/%s", destinationPath, filename));
			}
			else
			{
				out = new FileOutputStream(filename);
			}
		}
		finally
		{
			if (out == null)
			{
				in.close();
			}
		}

		/* Write the file to the device */
		copyFile(in, out);
	}

	/**
	 * Copies the file pointed to by the given raw resource id
	 * to the device's internal storage under the given filename.
	 * 
	 * @param resourceId
	 * @param filename
	 * @throws IOException
	 */
	public static void copyRawFile(Context context, int resourceId, String filename) throws IOException
	{
		/* Create our input and output streams */
		Resources r = context.getResources();
		InputStream in = r.openRawResource(resourceId);
		OutputStream out = null;
		try
		{
			// MODE_PRIVATE replaces any existing file in the app's private files directory. The name
			// must not contain a path separator.
			out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		}
		finally
		{
			if (out == null)
			{
				in.close();
			}
		}

		/* Copy the files to their output */
		copyFile(in, out);
	}

	/**
	 * Copies a file to the given destination file.
	 * 
	 * @param source
	 * @param destination
	 * @return True once the copy has finished.
	 * @throws IOException
	 */
	public static boolean copyFile(File source, File destination) throws IOException
	{
		/* Create our input and output streams */
		InputStream in = new FileInputStream(source);
		OutputStream out = null;
		// The loop stops on any non-positive read. With a 1 KB buffer, read never returns 0, so
		// this ends at end of stream like copyFile(InputStream, OutputStream).
		byte[] buf = new byte[1024];
		int len;

		try
		{
			out = new FileOutputStream(destination);

			/* Copy the files to their output */
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
		}
		finally
		{
			/* Close the streams */
			try
			{
				in.close();
			}
			finally
			{
				if (out != null)
				{
					out.close();
				}
			}
		}

		// Always true on completion; failures surface only as IOException.
		return true;
	}
}
