package com.calrilin.queue;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.ListMultipartUploadsRequest;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.calrilin.StubServers;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.task.MultipartUploadVideoTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

/**
 * An upload that was cut off goes on from the multipart upload id the queue item keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class ResumeUploadTest {
	private static final String S3 = "http://127.0.0.1:18081/";
	private static final String BUCKET = "tout-production.source-video";

	@Before
	public void stubs() {
		StubServers.start();
	}

	@Test
	public void interruptedUploadResumesFromItsStoredUploadId() throws Exception {
		Uploads.signIn();
		File video = Uploads.video(1.2);
		byte[] bytes = Files.readAllBytes(video.toPath());
		// An earlier attempt stopped after the first part: S3 holds that part, the item its key and
		// upload id, as UploadFileToutUploader keeps them after a failure.
		AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials("key", "secret"));
		s3.setEndpoint(S3);
		String key = "resumed_" + System.nanoTime() + ".mp4";
		String uploadId = s3.initiateMultipartUpload(new InitiateMultipartUploadRequest(BUCKET, key)).getUploadId();
		s3.uploadPart(new UploadPartRequest().withBucketName(BUCKET).withKey(key).withUploadId(uploadId)
				.withPartNumber(1).withFile(video).withFileOffset(0).withPartSize(MultipartUploadVideoTask.PART_SIZE_BYTES));
		QueueItem item = Uploads.processedItem(video, "resumed");
		item.setUniqueToutKey(key);
		item.setMultipartUploadId(uploadId);
		item.setProgressStatus(QueueItem.ItemStatus.ERROR_UPLOADING);
		item.syncCache(Uploads.app().getContentResolver());

		Uploads.await("the finished item to leave the queue", () -> Uploads.stored(item.getUid()) == null);

		// The stored upload was completed, not left behind for a new one.
		assertTrue(s3.listMultipartUploads(new ListMultipartUploadsRequest(BUCKET).withPrefix(key)).getMultipartUploads().isEmpty());
		assertArrayEquals(bytes, Uploads.get(S3 + BUCKET + "/" + key));
	}
}
