package com.calrilin.queue;

import com.calrilin.StubServers;
import com.calrilin.provider.model.QueueItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Items that can't be uploaded: one whose video is gone goes back to processing and lets the
 * queue go on; one whose upload S3 fails stays queued with the error, to be tried again.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadFailureTest {
	@Before
	public void stubs() {
		StubServers.start();
	}

	@Test
	public void itemsThatCannotBeUploadedStayQueuedAndDoNotHoldUpTheQueue() throws Exception {
		Uploads.signIn();
		QueueItem lost = Uploads.processedItem(new File(Uploads.app().getExternalCacheDir(), "gone.mp4"), "lost");
		lost.syncCache(Uploads.app().getContentResolver());
		// A video S3 can't be sent: its path holds a folder.
		File unreadable = new File(Uploads.app().getExternalCacheDir(), "folder.mp4");
		assertTrue(new File(unreadable, "clip").mkdirs());
		QueueItem failing = Uploads.processedItem(unreadable, "failing");
		failing.syncCache(Uploads.app().getContentResolver());

		Uploads.await("the second item's upload to fail", () -> Uploads.stored(failing.getUid()).getUploadRetries() > 0);

		assertFalse(Uploads.stored(lost.getUid()).isVideoProcessingComplete());
		QueueItem failed = Uploads.stored(failing.getUid());
		assertEquals(QueueItem.ItemStatus.ERROR_UPLOADING, failed.getProgressStatus());
		assertTrue(failed.isReadyToUpload());
		assertFalse(failed.isReadyToSubmit());
	}
}
