package com.calrilin.core.storage.file;

import android.content.Context;

import com.calrilin.core.storage.StorageUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * Serialized state adds only a version number on top of what ToutFile writes; Java serialization
 * writes the ToutFile fields first through ToutFile's own writeObject.
 */
public class ToutCacheFile extends ToutFile implements Serializable
{
	/**
	 * Generated serial version
	 */
	private static final long serialVersionUID = -3080893790054251620L;

	/**
	 * Version for serialization
	 */
	private static final int VERSION = 1;
	
	/**
	 * Held weakly, so getContext returns null once the context has been collected.
	 */
	private WeakReference<Context> mContext = null;

	/**
	 * Creates a new instance with the given parameters
	 * 
	 * @param context
	 * @param parent
	 */
	public ToutCacheFile(Context context, ToutFile parent)
	{
		super(parent);
		mContext = new WeakReference<Context>(context);
	}

	/**
	 * Creates a new instance with the given parameters
	 * 
	 * @param context
	 * @param name
	 */
	public ToutCacheFile(Context context, String name)
	{
		// getExternalCacheDir returns null while shared storage is unavailable; the internal cache
		// is used then.
		super(StorageUtils.getCacheDir(context).getAbsolutePath(), name);
		mContext = new WeakReference<Context>(context);
	}

	/**
	 * Creates a new instance inside the given directory of the external cache.
	 * 
	 * @param context
	 * @param directory
	 * @param name
	 */
	public ToutCacheFile(Context context, String directory, String name)
	{
		// For cache "/x/cache", directory "img" and name "a.png", the base path is "/x/cache/img".
		// The directory is created later by init through canWriteToDir.
		super(StorageUtils.getCacheDir(context).getAbsolutePath() + "/" + directory, name);
		mContext = new WeakReference<Context>(context);
	}

	public final Context getContext()
	{
		return mContext.get();
	}
	
	/**
	 * Writes the serialized version of the file to the given ObjectOutputStream.
	 * 
	 * @param oos
	 * @throws IOException 
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException
	{
		/* Write the version of this class */
		oos.writeInt(VERSION);
	}

	/**
	 * Reads a saved version of the file.
	 * @param ois
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException
	{
		/* Acquire the version number */
		@SuppressWarnings("unused")
		int version = ois.readInt();
		mContext = new WeakReference<Context>(null);
	}
}
