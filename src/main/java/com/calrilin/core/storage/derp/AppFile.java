package com.calrilin.core.storage.derp;

import com.calrilin.core.util.FileUtil;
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
 * A wrapper for the standard library File class. 
 * Allows for a more efficient, simpler interface for an Android Application,
 * and enforces/creates a directory based structure.
 * 
 */
public class AppFile implements Serializable {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -1435442621785951407L;
	
	/**
	 * Current Version
	 */
	private static final int VERSION = 1;

	/**
	 * Base path for the file
	 */
	private String mBasePath = null;
	
	/**
	 * The name of the file (without path(s))
	 */
	private String mFileName = null;
	
	/**
	 * The actual file handle
	 */
	private File mFile = null;
	
	/**
	 * Whether the file was initialized
	 */
	private boolean mIsInitialized = false;

	/**
	 * Constructor
	 * @param basePath - The base path of the file.
	 * @param fileName - The name of the file
	 */
	public AppFile(String basePath, String fileName){
		
		// Nothing touches the disk here. Each of read, write, append and delete runs init() first.
		Logger.d("AppFile", "File Name: " + fileName);
		Logger.d("AppFile", "Base Path: " + basePath);	
		
		// Save the file name
		this.mFileName = fileName;
		// For example, base "/data/files" and name "a.txt" give a handle to "/data/files/a.txt".
		this.mBasePath = basePath;
		
		// Construct the File handle
		this.mFile = new File(this.mBasePath, this.mFileName);
	}
	
	/**
	 * Copy constructor
	 * @param af - file to copy
	 */
	public AppFile(AppFile af){
		// Only the base path and name are copied. mIsInitialized starts false, so the copy runs
		// its own init().
		this(af.getBasePath(), af.getFileName());
	}
	
	/**
	 * Initialize the object
	 */
	private void init(){
		// Once init succeeds it is skipped from then on. A failed check is retried on the next
		// call.
		if(!this.mIsInitialized){
			// The write check is made against the parent base path, not the file itself.
			if(FileUtil.hasEnoughExternalStorage() && FileUtil.canWriteToDir(new File(this.mBasePath))){
				// Create the new file
				try {				
					// createNewFile() returns false when the file already exists, so isFile()
					// keeps an existing file counted as initialized.
					this.mIsInitialized = this.mFile.createNewFile() || this.mFile.isFile();
				} catch(IOException e){
					// The IOException is only logged. The caller goes on and opens the stream
					// anyway.
					e.printStackTrace();
					Logger.e("AppFile", "Failed to create a new file");
				}
			}
		}
	}
	
	/**
	 * Checks whether the file currently exists
	 * @return true if the file exits, false otherwise
	 */
	public boolean exits(){
		// Checks the disk on every call and does not depend on mIsInitialized.
		return this.mFile.exists();
	}
	

	/**
	 * Get the base path of the file, not
	 * inluding the file name
	 * @return - the base path of the file
	 */
	public String getBasePath(){
		return this.mBasePath;
	}
	
	/**
	 * Set the new base path of this file
	 * 
	 * @param path - the new base path of this file
	 */
	public void setBasePath(String path){
		// The handle is rebuilt for the new base, and init() runs again on the next operation.
		this.mBasePath = path;
		this.mFile = new File(this.mBasePath, this.mFileName);
		this.mIsInitialized = false;
	}
	
	/**
	 * Get the absolute path of this file
	 * @return - the absolute path of the file
	 */
	public String getAbsolutePath(){
		
		// Get the file name
		String filePath = this.mBasePath + "/" + this.mFileName;
		
		// Joined as plain strings rather than taken from mFile. For example, base "/a/" and name
		// "b" give "/a//b".
		return filePath;
	}
	
	/**
	 * Get the underlying file handle
	 * @return
	 */
	public File getFile(){
		return this.mFile;
	}
	
	/**
	 * Get the name of the file
	 * @return - the name of the file (without the path)
	 */
	public String getFileName(){
		return this.mFileName;
	}
	
	/**
	 * Read in the contents of the file and return
	 * it as a byte array.
	 * 
	 * NOTE: Must have read permissions for the internal or external storage
	 * 		 If reading from the assets folder/drawable, use getResources()
	 * 
	 * @return - the contents of the file
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws IllegalStateException
	 */
	public byte[] read() throws IOException, FileNotFoundException, IllegalStateException {
		// Make sure the objec was initialized
		this.init();

		// init() has already created an empty file if one was missing and the location was
		// writable, so a missing file then reads as a zero-length array.
		byte[] contents = null;

		// Create a new file input stream
		FileInputStream fis = new FileInputStream(mFile);

		try {
			// Determine how large our send buffer needs to be
			int size = (int) this.mFile.length();
			// The buffer is sized from the length at this moment. The int cast limits this to lengths
			// up to Integer.MAX_VALUE bytes.
			contents = new byte[size];

			// Read the whole file
			fis.read(contents);
		}
		finally {
			// Close off the stream
			fis.close();
		}

		return contents;
	}
	
	/**
	 * Read the file into a String
	 * @return - The string contents of the file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public String readAsString() throws FileNotFoundException, IOException {
		// read() either returns an array or throws.
		byte[] data = this.read();

		String str = null;
		if(null != data) {
			// The bytes are decoded as UTF-8. Malformed sequences become replacement characters.
			str = new String(data, "UTF-8");
		}

		return str;
	}
	
	/**
	 * Write bytes to a file
	 * NOTE: Must have write permissions for the internal or external storage
	 * @param contents - The bytes to write to the file
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void write(byte[] contents) throws IOException, FileNotFoundException {
		// Initialize the object
		this.init();

		// A plain FileOutputStream truncates, so the previous contents are replaced.
		FileOutputStream fos = null;
		
		try {
			// Save a new file from the byte[]
			fos = new FileOutputStream(mFile);
			fos.write(contents);
			fos.flush();
		}
		finally {
			// fos stays null when opening failed, and then there is nothing to close.
			if(fos != null){
				fos.close();
			}
		}
	}
	
	/**
	 * Append to a file
	 * NOTE: Must have write permissions for the internal or external storage
	 * 
	 * @param data - The bytes to append to the file
	 * @throws FileNotFoundException 
	 * @throws IOException
	 */
	public void append(byte[] data) throws IOException, FileNotFoundException {
		// Initialize the object
		this.init();

		// The stream is opened with append set to true, so existing bytes are kept and data goes
		// after them.
		FileOutputStream fos = null;
		
		try {
			// Open the file in append mode
			fos = new FileOutputStream(mFile, true);
			fos.write(data);
			fos.flush();
		}
		finally {
			if(fos != null){
				fos.close();
			}
		}
	}
	
	/**
	 *  Delete a file
	 * @return true if the file was deleted
	 */
	public boolean delete(){
		
		// A missing file is not created just to be deleted.
		if(!this.mFile.exists()){
			return false;
		}

		// Make sure the object was initialized
		this.init();

		// Delete
		return mFile.delete();				
	}
	
	/**
	 *  Serialize
	 * @param oos
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		// Stream format is version, base path, name, File, then the initialized flag.
		oos.writeInt(VERSION);
		oos.writeObject(mBasePath);
		oos.writeObject(mFileName);
		oos.writeObject(mFile);
		oos.writeBoolean(mIsInitialized);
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
		mBasePath = (String) ois.readObject();
		mFileName = (String) ois.readObject();
		mFile = (File) ois.readObject();
		mIsInitialized = ois.readBoolean();
	}
}
