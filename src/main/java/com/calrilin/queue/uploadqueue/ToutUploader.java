/*
 * Contract for uploading one queue item, with pause and delete controls and a listener for
 * success, failure and progress.
 */
package com.calrilin.queue.uploadqueue;

import com.calrilin.provider.model.QueueItem;

public interface ToutUploader {

	public interface UploadProcessorListener
    {
    	void onUploadSuccess(QueueItem qi);
    	void onUploadFailure();
    	void onProgress(int percentage);
    	void resetFailures();
    }
	
	public boolean upload();

    public void pause();
    
    public void delete();


}
