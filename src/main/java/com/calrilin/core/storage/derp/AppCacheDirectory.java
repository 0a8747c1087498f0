package com.calrilin.core.storage.derp;

import android.content.Context;

import com.calrilin.core.storage.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;

/**
 * Very similar to AppDirectory except this always points to the external Cache Directory
 */
public class AppCacheDirectory extends AppDirectory implements Serializable {
	
	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = 6240473203254062551L;
	
	/**
	 * Current Version
	 */
	private static final int VERSION = 1;
	
	/**
	 * Reference to context
	 */
	private WeakReference<Context> mContext = null;
	
	/**
	 * Constructor
	 * @param context
	 * @param directoryName
	 */
	public AppCacheDirectory(Context context, String directoryName){
		// The parent constructor runs init() against the external cache directory before mContext
		// is assigned, so nothing during construction can reach the Context through this object.
		super(StorageUtils.getCacheDir(context), directoryName);
		
		// Held weakly so this object does not keep the Context alive.
		mContext = new WeakReference<Context>(context);
	}
	
	/**
	 * Get the context
	 * @return
	 */
	public final Context getContext(){
		// Returns null once the Context has been collected, or when restored from serialization.
		return mContext == null ? null : mContext.get();
	}
	
	/**
	 *  Serialize
	 * @param oos
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException{
		// The version int comes first. readObject reads the same fields in this exact order.
		oos.writeInt(VERSION);
		oos.writeObject(mDirectory);
		oos.writeObject(mBasePath);
		oos.writeObject(mFilePath);
	}
	
	/**
	 * Deserialize
	 * @param ois
	 * @throws ClassNotFoundException
	 * @throws IOException
	 */
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException{
		// The version is read and discarded. The reads must stay in the order writeObject uses.
		ois.readInt();
		mDirectory = (File) ois.readObject();
		mBasePath = (String) ois.readObject();
		mFilePath = (String) ois.readObject();
	}
	
	

}
