package com.calrilin.core.storage.file;

import com.calrilin.core.storage.util.ToutFileUtil;
import com.calrilin.core.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Wraps one file as a base path plus a file name. The file itself is only created on the first
 * read, write or append, through init.
 */
public class ToutFile implements Serializable
{
	/**
	 * Generated serial version
	 */
	private static final long serialVersionUID = -1435442621785951407L;

	/**
	 * Version for serialization
	 */
	private static final int VERSION = 1;
	
	private String mBasePath = null;
	
	private String mFileName = null;
	
	private File mFile = null;
	
	/**
	 * A flag denoting whether or not this application file object has been
	 * properly initialized.
	 */
	private boolean mIsInitialized = false;
	
	/**
	 * Creates an application file that points to the given path.
	 * @param url
	 */
	public ToutFile(String url)
	{
		/* Fix the url if needed */
		if (url.endsWith("/"))
		{
			// Only one trailing slash is removed: "/a/b/c.txt/" gives name "c.txt" and base path
			// "/a/b".
			url = url.substring(0, url.length() - 1);
		}
		
		String[] parts = url.split("/");
		mFileName = parts[parts.length - 1];
		mBasePath = url.lastIndexOf("/") >= 0 ? url.substring(0, url.lastIndexOf("/")) : url;
		mFile = new File(url);
	}
	
	/**
	 * Creates a new instance with the given parent directory
	 * and the child file name.
	 * 
	 * @param parent
	 * @param child
	 */
	public ToutFile(String parent, String child)
	{
		/* Store the base path */
		Logger.d("ToutFile", "File Name: " + child);
		Logger.d("ToutFile", "Base Path: " + parent);
		mFileName = child;
		mBasePath = parent;
		
		/* Create the desired file */
		mFile = new File(mBasePath, mFileName);
	}
	
	/**
	 * Creates a new instance pointing to the same file as the given one.
	 * @param parent
	 */
	public ToutFile(ToutFile parent)
	{
		// Copies the path of the given file, so the new instance names the same file rather than a
		// child of it.
		this(parent.getBasePath(), parent.getFileName());
	}
	
	/**
	 * Creates the file if there is enough external storage and the
	 * base directory is writable.
	 */
	private void init()
	{
		// Creation is retried on every call until it succeeds. The flag stays false when free
		// space is at or below 524,288 bytes, when the directory is not writable, or when creation
		// throws.
		if (!mIsInitialized && ToutFileUtil.hasEnoughExternalStorage()
				&& ToutFileUtil.canWriteToDir(new File(mBasePath)))
		{
			try
			{
				// createNewFile returns false for a file that already exists, so isFile is needed
				// to accept it.
				mIsInitialized = mFile.createNewFile() || mFile.isFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				Logger.e("ToutFile", "Failed to create a new file");
			}
		}
	}
	
	public boolean exists()
	{
		return mFile.exists();
	}
	
	public String getBasePath()
	{
		return mBasePath;
	}
	
	public void setBasePath(String path)
	{
		mBasePath = path;
		mFile = new File(mBasePath, mFileName);
		mIsInitialized = false;
	}
	
	/**
	 * Returns the full, absolute path to the file.
	 * @return
	 */
	public String getAbsolutePath()
	{
		// Built from the stored strings, not from mFile.
		String filePath = mBasePath + "/" + mFileName;
		return filePath;
	}
	
	public File getFile()
	{
		return mFile;
	}
	
	public String getFileName()
	{
		return mFileName;
	}
	
	/**
	 * 
	 * @return
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public byte[] read() throws IOException, FileNotFoundException, IllegalStateException
	{
		/* Initialize */
		init();
		
		/* Stage it */
		FileInputStream fis = new FileInputStream(mFile);
		int len = (int) mFile.length();
		byte[] buffer = new byte[len];
		
		/* Read the data */
		fis.read(buffer);
		fis.close();
		
		return buffer;
	}

	/**
	 * Returns a string representation of the contents of this file.
	 * @return
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public String readAsString() throws FileNotFoundException, IOException
	{
		/* Read the data */
		byte[] data = read();
		
		/* Return them */
		String result = null;
		if (data != null)
		{
			result = new String(data, "UTF-8");
		}
		
		return result;
	}
	
	/**
	 * 
	 * @param data
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void write(byte[] data) throws IOException, FileNotFoundException
	{
		/* Initialize */
		init();
		
		/* Stage it */
		FileOutputStream out = null;
		
		try
		{
			// Opening without the append flag truncates any existing contents.
			out = new FileOutputStream(mFile);
			out.write(data);
			out.flush();
		}
		finally
		{
			if (out != null)
			{
				out.close();
			}
		}
	}
	
	/**
	 * 
	 * @param data
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void append(byte[] data) throws IOException, FileNotFoundException
	{
		/* Initialize */
		init();
		
		/* Stage it */
		FileOutputStream out = null;

		try
		{
			out = new FileOutputStream(mFile, true);
			out.write(data);
			out.flush();
		}
		finally
		{
			if (out != null)
			{
				out.close();
			}
		}
	}
	
	public boolean delete()
	{
		if (!mFile.exists())
		{
			return false;
		}
		
		/* Initialize */
		init();
		
		/* Delete the file */
		return mFile.delete();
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
		
		/* Write the base path and file name */
		oos.writeObject(mBasePath);
		// The order here must match readObject exactly: version, base path, name, File, then the
		// flag.
		oos.writeObject(mFileName);
		oos.writeObject(mFile);
		
		/* Write the flags */
		oos.writeBoolean(mIsInitialized);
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
		int version = ois.readInt();
		
		/* Read the base path and file name */
		mBasePath = (String) ois.readObject();
		mFileName = (String) ois.readObject();
		mFile = (File) ois.readObject();
		
		/* Read the flags */
		mIsInitialized = ois.readBoolean();
	}
}
