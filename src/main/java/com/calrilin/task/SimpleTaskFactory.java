package com.calrilin.task;

import android.content.Context;
import android.text.TextUtils;

import com.calrilin.core.util.Logger;
import com.calrilin.toutapiclient.IClientBridge;

import java.io.File;
import java.util.concurrent.ExecutorService;

/**
 * A singleton factory that creates the upload, processing and submit tasks.
 */
public class SimpleTaskFactory {

	/**
	 * Guards creation of sInstance so concurrent createInstance calls build at most one factory.
	 */
	private static final Object LOCK = new Object();
	private static final String TAG = SimpleTaskFactory.class.getSimpleName();
	private static SimpleTaskFactory sInstance = null;

	private final IClientBridge mClientBridge;
	private final ExecutorService mExecutorService;

	private SimpleTaskFactory(IClientBridge clientBridge, ExecutorService executorService) {
		mClientBridge = clientBridge;
		mExecutorService = executorService;
	}

	/**
	 * Param validation which throws {@link IllegalArgumentException} any of the parameters are null
	 */
	private static void assertNotNull(String id, Object obj) throws IllegalArgumentException {
		if (obj == null)
			throw new IllegalArgumentException(String.format("'%s' cannot be null", id));
	}
	
	/**
	 * Param validation which throws {@link IllegalArgumentException} any of the parameters are null
	 * or an empty string.
	 */
	private static void assertNotNullOrEmpty(String id, String obj) {
		if (TextUtils.isEmpty(obj))
			throw new IllegalArgumentException(String.format("'%s' cannot be null or empty", id));
	}

	/**
	 * Param validation which throws {@link IllegalArgumentException} any of the parameters are
	 * null, or the file has a length of 0.
	 */
	private static void assertNotNullOrEmpty(String id, File obj) {
		// File.length() is 0 for a file that does not exist, so a missing file is rejected here as
		// well as an empty one.
		if (obj == null || obj.length() == 0)
			throw new IllegalArgumentException(String.format("'%s' cannot be null or empty", id));
	}

	/**
	 * Only the first successful call's arguments are used. Later calls return the existing factory
	 * and ignore their own clientBridge and executorService. Arguments are still checked on every
	 * call, before the lock.
	 */
	public static SimpleTaskFactory createInstance(IClientBridge clientBridge, ExecutorService executorService)
		throws IllegalArgumentException 
	{
		assertNotNull("clientBridge", clientBridge);
		assertNotNull("executorService", executorService);

		synchronized(LOCK) {
			if (sInstance == null)
				sInstance = new SimpleTaskFactory(clientBridge, executorService);
		}

		return sInstance;
	}

	/**
	 * Throws until createInstance has been called once.
	 */
	public static SimpleTaskFactory getInstance() throws IllegalStateException {
		if (sInstance == null)
			throw new IllegalStateException("No instance created!");
		return sInstance;
	}

	public void shutdown() {
	}

	/**
	 * Creates a task suitable for uploading a video to S3. The result is reported
	 * via the callback.
	 *  
	 * @param keyName The destination name to use for the video in our S3 bucket
	 * @param file The video to upload
	 * @param callback Callback delegate
	 */
	public UploadVideoTask createUploadVideoRequest(String keyName, File file,
		SimpleTask.Callback<BaseUploadVideoTask> callback)
	{
		// Validation runs before the task is built, so bad input fails on the caller's thread
		// rather than on the executor.
		assertNotNullOrEmpty("keyName", keyName);
		assertNotNullOrEmpty("file", file);
		assertNotNull("callback", callback);

		UploadVideoTask request = new UploadVideoTask(
			mExecutorService, keyName, file, callback);
		return request;
	}
	
	public ProcessVideoTask createProcessVideoRequest(Context context, String uri, 
		SimpleTask.Callback<ProcessVideoTask> callback)
	{
		assertNotNull("context", context);
		assertNotNullOrEmpty("filename", uri);
		assertNotNull("callback", callback);
			
		ProcessVideoTask request = new ProcessVideoTask(
			mExecutorService, context, uri, callback);
		return request;
	}

	/**
	 * Creates a task used to submit a tout to our backend. This method does not
	 * make any server calls itself; the returned task does the work when submitted.
	 * 
	 * @param restId Tout rest ID (a.k.a. toutkey)
	 * @param toutDescription Tout description field.
	 * @param isPrivate Defines the access level of the tout.
	 * @param callback Callback delegate
	 * @param iThumbnailImageUrl set the customary thumbnail image url
	 */
	public SubmitToutTask createSubmitToutRequest(String restId, 
		String toutDescription, 
		String isPrivate,
		String iThumbnailImageUrl,
		String selectedCategories,
		SimpleTask.Callback<SubmitToutTask> callback)
	{
		// Only restId and callback are checked. Description, privacy flag, thumbnail URL and
		// categories may be null and are passed through as given.
		assertNotNullOrEmpty("keyName", restId);
		assertNotNull("callback", callback);
		Logger.v(TAG,"Submitting tout request with the following parameters : \n"
		    +" Keyname : " + restId + "\n"
		    +"tout desc : " + toutDescription + "\n"
		    +" Private :" + isPrivate + "\n"
		    +" CustomImageUrl : " + iThumbnailImageUrl);

		SubmitToutTask request = new SubmitToutTask(
			mExecutorService, restId, toutDescription, isPrivate, iThumbnailImageUrl, selectedCategories, callback);
		return request;
	}

	/**
	 * Creates a task suitable for multipart uploading a video to S3. The result is
	 * reported via the callback.
	 * 
	 * @param keyName The destination name to use for the video in our S3 bucket
	 * @param file The video to upload
	 * @param uploadId The identifier used by S3 for caching prior multipart uploads
	 * @param callback Callback delegate
	 */
	public MultipartUploadVideoTask createMultipartUploadVideoTask(String keyName,
		File file, String uploadId, SimpleTask.Callback<BaseUploadVideoTask> callback)
	{
		// This must stay the same bucket SubmitToutTask presigns from, or the submitted URI will
		// not point at this video.
		String bucketName = "tout-production.source-video";
				
		// uploadId is not checked and may be null.
		assertNotNullOrEmpty("keyName", keyName);
		assertNotNullOrEmpty("file", file);
		assertNotNull("callback", callback);
		
		MultipartUploadVideoTask request = new MultipartUploadVideoTask(
			mExecutorService, bucketName, keyName, file, uploadId, callback);
		return request;
	}
	
	/**
	 * Creates a task suitable for uploading a thumbnail image.
	 * 
	 * @param fullLocalIconPath The path of the thumbnail image to upload
	 * @param callback Callback delegate
	 */
	public UploadThumbnailTask createUploadThumbnailTask(String fullLocalIconPath,
		SimpleTask.Callback callback) 
	{
		UploadThumbnailTask request = 
			new UploadThumbnailTask(mExecutorService, fullLocalIconPath, callback);
		return request;
	}
}
