/*
 * Models one queued video as a row of the QueueItem table. It carries media metadata, local file
 * paths, upload progress counters, workflow flags and a progress status. putContentValues copies
 * the fields into ContentValues under the KEY_ column names, and inflateFromCursor reads them back
 * from a cursor row after the superclass reads its own part. updateQueueItemDB saves the item
 * through the inherited writeData, passing the unique tout key. dropCache deletes the local video
 * and thumbnail files before delegating to the base class. TABLE_STRUCTURE, putContentValues and
 * inflateFromCursor must name the same columns, or saves and loads fall out of step.
 */
package com.calrilin.provider.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.calrilin.R;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.cache.DBCacheObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Each instance mirrors one row, and the field defaults below are what a new item writes on its
 * first save.
 */
public class QueueItem extends DBCacheObject {
	public static final String KEY_CONNECTIVITY_TYPE = "_connectivity_type";
	public static final String KEY_VIDEO_DURATION = "_video_duration";
	public static final String KEY_VIDEO_FILE_SIZE = "_video_file_size";
	public static final String KEY_VIDEO_WIDTH = "_video_width";
	public static final String KEY_VIDEO_HEIGHT = "_video_height";
	public static final String KEY_UPLOAD_RETRIES = "_upload_retries";
	public static final String KEY_VIDEO_FILENAME  = "_video_filename";
	public static final String KEY_PRIVATE_FLAG = "_private_flag";
	public static final String KEY_THUMBNAIL_FILENAME = "_thumbnail_filename";
	public static final String KEY_READY_TO_UPLOAD_FLAG = "_ready_to_upload_flag";
	public static final String KEY_READY_TO_SUBMIT_FLAG = "_ready_to_submit_flag";
	public static final String KEY_VIDEO_PROCESSING_COMPLETE_FLAG = "_video_processing_complete_flag";
	public static final String KEY_TOUT_DESCRIPTION = "_tout_description";
	public static final String KEY_UPLOAD_CLIENT_IP_ADDRESS = "_upload_client_ip_address";
	public static final String KEY_PROGRESS_STATUS = "_progress_status";
	public static final String KEY_PROGRESS = "_progress";
	public static final String KEY_UNIQUE_TOUT_KEY = "_unique_tout_key";
	public static final String KEY_MULTIPART_UPLOAD_ID = "_multipart_upload_id";
	public static final String KEY_PARTS_UPLOADED = "_parts_uploaded";
	public static final String KEY_PROCESSING_STRATEGY = "_processing_strategy";
	public static final String KEY_SHOULD_UPLOAD_TO_S3 = "_should_upload_to_s3";
	public static final String KEY_SELECTED_CATEGORIES = "_selected_categories";
	public static final String KEY_DATA_PATHS = "_data_paths";

	public static final String TABLE_NAME = "QueueItem";
	/**
	 * The leading uid, _id, is_dirty, version and timestamp columns are not written by
	 * putContentValues in this class. The processing strategy and should-upload-to-S3 columns both
	 * default to 0 when a row is inserted without them.
	 */
	public static final String TABLE_STRUCTURE = "CREATE TABLE "
						+ TABLE_NAME
						+ " ( uid VARCHAR PRIMARY KEY,"
						+ "_id INTEGER UNIQUE,is_dirty INTEGER,version INTEGER,time_cached TIMESTAMP,time_created TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
						+ "," + KEY_CONNECTIVITY_TYPE + " VARCHAR"
						+ "," + KEY_VIDEO_DURATION + " INTEGER"
						+ "," + KEY_VIDEO_FILE_SIZE + " INTEGER"
						+ "," + KEY_VIDEO_WIDTH + " INTEGER"
						+ "," + KEY_VIDEO_HEIGHT + " INTEGER"
						+ "," + KEY_UPLOAD_RETRIES + " INTEGER"
						+ "," + KEY_VIDEO_FILENAME + " VARCHAR"
						+ "," + KEY_PRIVATE_FLAG + " VARCHAR"
						+ "," + KEY_DATA_PATHS + " TEXT"
						+ "," + KEY_THUMBNAIL_FILENAME + " VARCHAR"
						+ "," + KEY_READY_TO_UPLOAD_FLAG + " INTEGER"
						+ "," + KEY_READY_TO_SUBMIT_FLAG + " INTEGER"
						+ "," + KEY_VIDEO_PROCESSING_COMPLETE_FLAG + " INTEGER"
						+ "," + KEY_TOUT_DESCRIPTION + " VARCHAR"
						+ "," + KEY_UPLOAD_CLIENT_IP_ADDRESS + " VARCHAR"
						+ "," + KEY_PROGRESS_STATUS + " INTEGER"
						+ "," + KEY_PROGRESS + " INTEGER"
						+ "," + KEY_UNIQUE_TOUT_KEY + " VARCHAR"
						+ ", " + KEY_MULTIPART_UPLOAD_ID + " VARCHAR"
						+ ", " + KEY_PARTS_UPLOADED + " INTEGER"
						+ "," + KEY_PROCESSING_STRATEGY + " INTEGER" + " DEFAULT " + String.valueOf(QueueItem.SIMPLE_PROCESSING_STRATEGY)
						+ ", " + KEY_SHOULD_UPLOAD_TO_S3 + " INTEGER" + " DEFAULT " + "0"
						+ "," + KEY_SELECTED_CATEGORIES + " VARCHAR"
						+ ")";

	/**
	 * This is the only strategy constant shown, and it is used both as the column default and as
	 * the field default.
	 */
	public static final int SIMPLE_PROCESSING_STRATEGY = 0;

	public static final String PRIVACY_PUBLIC = "public";
	public static final String PRIVACY_PRIVATE = "private";	
		
	private String mConnectivityType = null;
	private String mVideoFilename = null;
	/**
	 * New items start as public. Any string can be stored, because the setter does not check it
	 * against PRIVACY_PUBLIC or PRIVACY_PRIVATE.
	 */
	private String mPrivateFlag = PRIVACY_PUBLIC;
	private String mThumbnailFilename = null;
	private String mToutDescription = null;
	private String mUploadClientIpAddress = null;
	private String mUniqueToutKey = null;
	private String mSelectedCategories = null;
	private String mMultipartUploadId = null;
	private String mDataPaths = null;
	
	private long mVideoDuration = 0L;
	private long mVideoFileSize = 0L;
	
	private int mVideoWidth = 0;
	private int mUploadRetries = 0;
	/**
	 * The three workflow flags are kept as 0 or 1 ints so they can be stored directly in the
	 * INTEGER columns; the boolean accessors convert them.
	 */
	private int mReadyToUploadIntFlag = 0;
	private int mReadyToSubmitIntFlag = 0;
	private int mVideoProcessingComplete = 0;
	private int mVideoHeight = 0;
	private int mProgress = 0;
	private int mPartsUploaded = 0;
	private int mProcessingStrategy = SIMPLE_PROCESSING_STRATEGY;
	private int shouldUploadToS3 = 0;
	
	/**
	 * A new item starts as PENDING; its StateId, 1, is what the status column holds until the
	 * status changes.
	 */
	private ItemStatus mProgressStatus = ItemStatus.PENDING;
	
	/**
	 * Only the table URI for QueueItem is handed to the base class. Callers must handle the
	 * checked encoding and hashing exceptions this constructor declares.
	 */
	public QueueItem() throws UnsupportedEncodingException, NoSuchAlgorithmException {
		super("", ToutContentProvider.getTableUri(QueueItem.TABLE_NAME));
	}
	
	public String getConnectivityType() {
		return mConnectivityType;
	}

	public void setConnectivityType(String connectivityType) {
		this.mConnectivityType = connectivityType;
	}

	public long getVideoDuration() {
		return mVideoDuration;
	}

	public void setVideoDuration(long videoDuration) {
		this.mVideoDuration = videoDuration;
	}

	public long getVideoFileSize() {
		return mVideoFileSize;
	}

	public void setVideoFileSize(long videoFileSize) {
		this.mVideoFileSize = videoFileSize;
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.mVideoWidth = videoWidth;
	}

	public int getUploadRetries() {
		return mUploadRetries;
	}

	/**
	 * There is no setter for retries, so the count changes only through this increment or through
	 * a reload from a cursor.
	 */
	public void incrementRetries() {
		mUploadRetries++;
	}

	public int getPartsUploaded() {
		return mPartsUploaded;
	}

	/**
	 * Like the retry count, the parts counter only grows here; inflateFromCursor is the only other
	 * way to set it.
	 */
	public void incrementPartsUploaded() {
		mPartsUploaded++;
	}

	public String getVideoFilename() {
		return mVideoFilename;
	}

	public void setVideoFilename(String videoFilename) {
		this.mVideoFilename = videoFilename;
	}

	public String getPrivateFlag() {
		return mPrivateFlag;
	}

	public void setPrivateFlag(String privateFlag) {
		this.mPrivateFlag = privateFlag;
	}

	public String getThumbnailFilename() {
		return mThumbnailFilename;
	}

	public void setThumbnailFilename(String thumbnailFilename) {
		this.mThumbnailFilename = thumbnailFilename;
	}

	public boolean isReadyToUpload() {
		// Only a stored 1 reads as true; any other value in the column, such as 2, reads as false.
		return mReadyToUploadIntFlag == 1;
	}

	public void setReadyToUpload(boolean readyToUpload) {
		this.mReadyToUploadIntFlag = readyToUpload ? 1 : 0;
	}
	
	public boolean isReadyToSubmit() {
		return mReadyToSubmitIntFlag == 1;
	}

	public void setReadyToSubmit(boolean readyToSubmit) {
		this.mReadyToSubmitIntFlag = readyToSubmit ? 1 : 0;
	}

	public boolean isVideoProcessingComplete() {
		return mVideoProcessingComplete == 1;
	}

	public void setVideoProcessingComplete(boolean videoProcessingComplete) {
		this.mVideoProcessingComplete = videoProcessingComplete ? 1 : 0;
	}

	public String getToutDescription() {
		return mToutDescription;
	}

	public void setToutDescription(String toutDescription) {
		this.mToutDescription = toutDescription;
	}

	public String getUploadClientIpAddress() {
		return mUploadClientIpAddress;
	}

	public void setUploadClientIpAddress(String uploadClientIpAddress) {
		this.mUploadClientIpAddress = uploadClientIpAddress;
	}
	
	public int getVideoHeight() {
		return mVideoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.mVideoHeight = videoHeight;
	}
	
	public ItemStatus getProgressStatus() {
		return mProgressStatus;
	}

	public void setProgressStatus(ItemStatus progressStatus) {
		this.mProgressStatus = progressStatus;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		this.mProgress = progress;
	}

	public String getUniqueToutKey() {
		return mUniqueToutKey;
	}

	public void setUniqueToutKey(String uniqueToutKey) {
		this.mUniqueToutKey = uniqueToutKey;
	}

	public String getMultipartUploadId() {
		return mMultipartUploadId;
	}

	public void setMultipartUploadId(String multipartUploadId) {
		this.mMultipartUploadId = multipartUploadId;
	}

	public int getProcessingStrategy() {
		return mProcessingStrategy;
	}

	public void setProcessingStrategy(int processingStrategy) {
		this.mProcessingStrategy = processingStrategy;
	}

	public int getShouldUploadToS3() {
		return shouldUploadToS3;
	}

	public void setShouldUploadToS3(int shouldUploadToS3) {
		this.shouldUploadToS3 = shouldUploadToS3;
	}

	
	public String getmDataPaths() {
		return mDataPaths;
	}

	public void setmDataPaths(String mDataPaths) {
		this.mDataPaths = mDataPaths;
	}

	/**
	 * Fills the given ContentValues with every column this class owns, under the same keys
	 * inflateFromCursor reads, so a save followed by a load round-trips the fields.
	 */
	@Override
	public void putContentValues(ContentValues contentValues) {
		contentValues.put(KEY_CONNECTIVITY_TYPE, this.mConnectivityType);
		contentValues.put(KEY_VIDEO_DURATION, this.mVideoDuration);
		contentValues.put(KEY_VIDEO_FILE_SIZE, this.mVideoFileSize);
		contentValues.put(KEY_VIDEO_WIDTH, this.mVideoWidth);
		contentValues.put(KEY_VIDEO_HEIGHT, this.mVideoHeight);
		contentValues.put(KEY_UPLOAD_RETRIES, this.mUploadRetries);
		
		// Null filenames are stored as empty strings so that "startsWith()"
		// operations work; the empty string cases are handled in code.
		contentValues.put(KEY_VIDEO_FILENAME, 
				this.mVideoFilename == null ? "" : this.mVideoFilename);
		contentValues.put(KEY_PRIVATE_FLAG, this.mPrivateFlag);
		
		contentValues.put(KEY_THUMBNAIL_FILENAME,
				this.mThumbnailFilename == null ? "" : this.mThumbnailFilename);
		contentValues.put(KEY_READY_TO_UPLOAD_FLAG, this.mReadyToUploadIntFlag);
		contentValues.put(KEY_READY_TO_SUBMIT_FLAG, this.mReadyToSubmitIntFlag);
		contentValues.put(KEY_VIDEO_PROCESSING_COMPLETE_FLAG, this.mVideoProcessingComplete);
		contentValues.put(KEY_TOUT_DESCRIPTION, this.mToutDescription);
		contentValues.put(KEY_UPLOAD_CLIENT_IP_ADDRESS, this.mUploadClientIpAddress);
		
		// The status is stored as its numeric StateId, so mProgressStatus must not be null here or
		// the field access throws.
		contentValues.put(KEY_PROGRESS_STATUS, this.mProgressStatus.StateId);
		contentValues.put(KEY_PROGRESS, this.mProgress);
		contentValues.put(KEY_UNIQUE_TOUT_KEY, this.mUniqueToutKey);
		contentValues.put(KEY_MULTIPART_UPLOAD_ID, this.mMultipartUploadId);
		contentValues.put(KEY_PARTS_UPLOADED, this.mPartsUploaded);
		contentValues.put(KEY_PROCESSING_STRATEGY, this.mProcessingStrategy);
		contentValues.put(KEY_SHOULD_UPLOAD_TO_S3, this.shouldUploadToS3);
		contentValues.put(KEY_SELECTED_CATEGORIES, this.mSelectedCategories);
		contentValues.put(KEY_DATA_PATHS, mDataPaths);
	}
	
	/**
	 * The cursor must be on a row and include every KEY_ column: a missing column makes
	 * getColumnIndex return -1, and the getter then throws. The superclass reads first, and then
	 * this class fills its own fields.
	 */
	@Override
	public QueueItem inflateFromCursor(Cursor c) {
		super.inflateFromCursor(c);
		this.mConnectivityType = c.getString(c
				.getColumnIndex(KEY_CONNECTIVITY_TYPE));
		this.mVideoDuration = c.getLong(c.getColumnIndex(KEY_VIDEO_DURATION));
		this.mVideoFileSize = c.getLong(c.getColumnIndex(KEY_VIDEO_FILE_SIZE));
		this.mVideoWidth = c.getInt(c.getColumnIndex(KEY_VIDEO_WIDTH));
		this.mVideoHeight = c.getInt(c.getColumnIndex(KEY_VIDEO_HEIGHT));
		this.mUploadRetries = c.getInt(c.getColumnIndex(KEY_UPLOAD_RETRIES));
		// A filename saved as null reads back here as an empty string, because putContentValues
		// stored it as "".
		this.mVideoFilename  = c.getString(c
				.getColumnIndex(KEY_VIDEO_FILENAME));
		this.mPrivateFlag = c.getString(c.getColumnIndex(KEY_PRIVATE_FLAG));
		this.mThumbnailFilename = c.getString(c.getColumnIndex(KEY_THUMBNAIL_FILENAME));	
		this.mReadyToUploadIntFlag = c.getInt(c.getColumnIndex(KEY_READY_TO_UPLOAD_FLAG));
		this.mReadyToSubmitIntFlag = c.getInt(c.getColumnIndex(KEY_READY_TO_SUBMIT_FLAG));
		this.mVideoProcessingComplete = c.getInt(c.getColumnIndex(KEY_VIDEO_PROCESSING_COMPLETE_FLAG));
		this.mToutDescription = c.getString(c.getColumnIndex(KEY_TOUT_DESCRIPTION));
		this.mUploadClientIpAddress = c.getString(c.getColumnIndex(KEY_UPLOAD_CLIENT_IP_ADDRESS));
		// A stored status id with no matching constant, for example 0, leaves the status null.
		this.mProgressStatus = ItemStatus.findById(c.getInt(c.getColumnIndex(KEY_PROGRESS_STATUS)));
		this.mProgress = c.getInt(c.getColumnIndex(KEY_PROGRESS));
		this.mUniqueToutKey = c.getString(c.getColumnIndex(KEY_UNIQUE_TOUT_KEY));
		this.mMultipartUploadId = c.getString(c.getColumnIndex(KEY_MULTIPART_UPLOAD_ID));
		this.mPartsUploaded = c.getInt(c.getColumnIndex(KEY_PARTS_UPLOADED));
		this.mProcessingStrategy = c.getInt(c.getColumnIndex(KEY_PROCESSING_STRATEGY));
		this.shouldUploadToS3 = c.getInt(c.getColumnIndex(KEY_SHOULD_UPLOAD_TO_S3));
		this.mSelectedCategories = c.getString(c.getColumnIndex(KEY_SELECTED_CATEGORIES));
		this.mDataPaths = c.getString(c.getColumnIndex(KEY_DATA_PATHS));
		return this;
	}
	
	/**
	 * Builds the values with the inherited getContentValues and writes them through writeData,
	 * keyed by the unique tout key. That key should be set before this is called.
	 */
	public void updateQueueItemDB(ContentResolver cr) {
		ContentValues cv = this.getContentValues();
		super.writeData(cr, cv, getUniqueToutKey());
	}
	
	public String getSelectedCategories() {
		return mSelectedCategories;
	}

	public void setSelectedCategories(String mSelectedCategories) {
		this.mSelectedCategories = mSelectedCategories;
	}	

	/**
	 * Deletes the local video and thumbnail files and then returns whatever the base class's
	 * dropCache returns. TextUtils.isEmpty skips both null paths and the empty strings stored for
	 * null filenames.
	 */
	@Override
	public boolean dropCache(Object... params) {
		if(!TextUtils.isEmpty(mVideoFilename))
		{
			File f = new File(mVideoFilename);
			// File.delete reports failure only through its return value, which is ignored here, so
			// a missing or locked file does not stop the base cache drop.
			f.delete();
		}
		
		if(!TextUtils.isEmpty(mThumbnailFilename))
		{
			File t = new File(mThumbnailFilename);
			t.delete();
		}
		return super.dropCache(params);
	}


	/**
	 * Each constant pairs the id stored in the progress status column with a string resource for
	 * its label. WAITING_ON_CAPTION reuses the pending label. Changing an id changes how rows
	 * already stored are read back.
	 */
	public enum ItemStatus {
		PENDING(1, R.string.txt_queue_pending)
		,PROCESSING(2, R.string.txt_queue_processing)
		,UPLOADING(3, R.string.txt_queue_uploading)
		,WAITING_ON_CAPTION(4,R.string.txt_queue_pending)
		,FINISHED(5, R.string.txt_queue_finished)
		,ERROR_UPLOADING(6, R.string.txt_queue_error_uploading)
		,ERROR_PROCESSING(7, R.string.txt_queue_error_processing)	
		;
		
		public final int StateId;
		public final int LabelResourceId;
		
		private ItemStatus(int id, int labelResourceId) {
			StateId = id;
			LabelResourceId = labelResourceId;
		}
		
		/**
		 * Scans the constants in order and returns the first one whose StateId matches: 3 gives
		 * UPLOADING, while 0 or 8 gives null.
		 */
		public static ItemStatus findById(int stateId) {
			ItemStatus state = null;
			for(ItemStatus s : ItemStatus.values()) {
				if(s.StateId == stateId) {
					state = s;
					break;
				}
			}
			return state;
		}
	}
}
