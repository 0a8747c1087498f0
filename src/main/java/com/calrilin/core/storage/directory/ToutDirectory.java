package com.calrilin.core.storage.directory;

import com.calrilin.core.storage.file.ToutFile;
import com.calrilin.core.storage.util.ToutFileUtil;
import com.calrilin.core.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A wrapper for the standard library File oriented for application use.
 * This class allows themabibilty to write to application directories in local and/or external storage
 *
 */
public class ToutDirectory implements Serializable {
	
	/**
	 * Default Serial Version UID
	 */
	private static final long serialVersionUID = 908884416401495274L;
	
	/**
	 * Version
	 */
	private static final int VERSION = 1;
	
	/**
	 * The target directory
	 */
	protected File mDirectory = null;
	
	/**
	 * The base path in which the directory will point to
	 */
	protected String mBasePath = null;	
	
	/**
	 *  The directory extension path
	 */
	protected String mFilePath = null;
					
	/**
	 *  Whether the directory should be considered writable
	 */
	protected boolean mIsInitialized = false;
	
	/**
	 * ToutDirectory Constructor
	 * @param basePath
	 * @param filePath
	 */
	public ToutDirectory(String basePath, String filePath){
		
		// Construction tries to create the directory right away. mIsInitialized ends up true only
		// if the storage checks pass and the directory exists afterwards. mkdirs() returns false
		// for a directory that already exists, which is why init() also accepts isDirectory().
		Logger.d("ToutDirectory", "Base path: " + basePath);
		Logger.d("ToutDirectory", "Directory Path: " + filePath);
		
		// Save the paths
		this.mFilePath = filePath;
		// The directory is resolved as new File(base, filePath). For example, base "/sdcard/cache"
		// and filePath "images" give "/sdcard/cache/images".
		this.mBasePath = basePath;
		
		// Set the new File object
		this.mDirectory = new File(this.mBasePath, this.mFilePath);
		
		// Initialize the object
		init();			
	}
	
	/**
	 * ToutDirectory Constructor
	 * @param dir
	 * @param filePath
	 */
	public ToutDirectory(File dir, String filePath){
		
		// Delegates with the absolute path of dir, so dir must be non-null.
		this(dir.getAbsolutePath(), filePath);
			
	}
	
	/**
	 * Initialize the object
	 */
	private void init(){		
		/**
		 * Make sure we have enough external storage && can write to the desired directory
		 */
		if(ToutFileUtil.hasEnoughExternalStorage() && ToutFileUtil.canWriteToDir(this.mDirectory)){	
			// Attempt to make the dirs if they don't exist
			this.mIsInitialized = this.mDirectory.mkdirs() || this.mDirectory.isDirectory();
		}	
	}
	
	/**
	 * Get the files in this directory
	 * @return
	 */
	public File[] getFiles(){
		// File.listFiles() returns null when the directory does not exist or is not a directory.
		return this.mDirectory.listFiles();
	}
	
	/**
	 * Get the base path of the directory
	 * @return
	 */
	public String getBasePath(){
		return this.mBasePath;
	}
	
	/**
	 * Get the file path of the directory
	 * @return
	 */
	public String getFilePath(){
		return this.mFilePath;
	}
	
	/**
	 * Create a new file that is relative to this ToutDirectory
	 * @param fileName
	 * @return - The new file that was created relative to this directory.
	 */
	public ToutFile createNewFile(String fileName){
		// This only builds the ToutFile handle, so the file is not created on disk here.
		ToutFile file = new ToutFile(this.getAbsolutePath(), fileName);
		
		return file;
	}
	
	/***
	 * Add an existing ToutFile to the directory
	 * TODO:
	 * 		Need to add ability to transfer the file to the new directory.
	 * 
	 * @param file - The existing ToutFile
	 */
	public void addToutFile(ToutFile file){
		if(!this.mIsInitialized) return;
		
		
	}
	
	/***
	 * Delete a file that is relative to this Directory
	 * TODO: Implement
	 * @param file
	 */
	public void deleteToutfile(ToutFile file){
		if(!this.mIsInitialized) return;
	}	

	/** 
	 * Wipe the directory's contents and delete the directory
	 * 
	 * @return boolean true is the delete was successful
	 */
	public boolean delete(){
		boolean success = false;
		
		// Can't do something that's not there...
		if(!this.mIsInitialized){
			// An uninitialized directory is never purged or deleted, so this returns false without
			// touching the disk.
			success = false;
		}
		else {
			// File.delete() removes only empty directories, so the contents are purged first.
			this.purgeDirectory(this.mDirectory);
			success = this.mDirectory.delete();
		}
		
		return success;
	}
	
	/**
	 * Purge the files withing the directory
	 * @param dir
	 * @return the number of deleted files
	 */
	private int purgeDirectory(File dir){
		
		Logger.i("ToutDirectory", "Purging '" + dir.getAbsolutePath());
		
		// Only regular files that were actually deleted are counted. Subdirectories are recursed
		// into but not counted.
		int totalDeleted = 0;
		
		if(null != dir && dir.isDirectory()){
			File[] files = dir.listFiles();
			if(null == files) return totalDeleted;
			for(File file : files){
				// A failure on one entry is logged and the loop moves on to the next entry.
				try {
					if(file.isDirectory()){
						// Recurse first so the subdirectory's files are counted in the total.
						totalDeleted += this.purgeDirectory(file);
						file.delete();
					}
					if(file.isFile()){
						if(file.delete()){
							totalDeleted++;
						}						
					}
				}
				catch(Exception e){
					Logger.e("ToutDirectory", "Failed removing files in '" + dir.getAbsolutePath() + "'!");
					e.printStackTrace();
				}
			}
		}
		
		return totalDeleted;
	}
	
	
	/**
	 * Get the absolute path of the directory
	 * @return
	 */
	public String getAbsolutePath(){
		// Built from mDirectory, not from the stored strings.
		return this.mDirectory.getAbsolutePath();
	}
	
	/**
	 *  Serialize
	 * @param oos
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// Stream format is version, File, base path, then file path. mIsInitialized is not
		// written, so it reads back as false.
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
