/*
 * Rebuilds a queued upload entry from a stream that starts with a version int and a fixed run of
 * fields, including a nested video clip and QueueBean. Only a version equal to VERSION carries
 * four more trailing fields. Any other version gets explicit defaults for them.
 */
package com.calrilin.app.upgrade_3_11_4;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**QueueItem */
public class QueueItem implements Serializable {
	/** The version of this model */
	private static final int VERSION = 2;
	
	private static final long serialVersionUID = -4690640281992409955L;
	protected int mQueueItemId = -1;
	protected VideoClip mVideoClip = null;
	protected String mCameraType = null;
	protected String mThumbnailFilePath = null;
	protected String mReplyToId = null;
	protected Double mLatitude = null;
	protected Double mLongitude = null;
	protected long mUploadStartTime = -1;
	protected long mUploadStopTime = -1;
	protected int mNumberOfRetries = 0;
	protected long mFileSize = -1;
	protected String mConnectivityType = null;
	protected String mClientIpAddr = null;
	protected QueueBean mQueueBean = null;
	protected boolean mUploadRO = false;
	protected boolean mIsPrivate = false;

	/** Should never be instantiated */
	protected QueueItem() {}
	
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		final int version = ois.readInt();

		mQueueItemId = ois.readInt();
		mVideoClip = (VideoClip) ois.readObject();
		mCameraType = (String) ois.readObject();
		mThumbnailFilePath = (String) ois.readObject();
		mReplyToId = (String) ois.readObject();
		// Each double is boxed into a Double here, so after reading, the coordinates are never
		// null even though the fields allow null.
		mLatitude = ois.readDouble();
		mLongitude = ois.readDouble();
		mQueueBean = (QueueBean) ois.readObject();
		mUploadRO = ois.readBoolean();
		mIsPrivate = ois.readBoolean();
		
		// Field initializers do not run during deserialization, so these resets, and the ones in
		// the else branch, are what produce -1 and 0. Without them the times and file size would
		// read as 0. Upload times are never restored from the stream.
		mUploadStartTime = -1;
		mUploadStopTime = -1;
		
		// For example, version 2 reads file size, retry count, connectivity type and client IP in
		// that order, while version 1 stops after mIsPrivate.
		if(version == VERSION){
			mFileSize = ois.readLong();
			mNumberOfRetries = ois.readInt();
			mConnectivityType = (String) ois.readObject();
			mClientIpAddr = (String) ois.readObject();
		} else {
			mFileSize = -1;
			mNumberOfRetries = 0;
			mConnectivityType = null;
			mClientIpAddr = null;
		}
	}
}
