package com.calrilin.task;

import com.calrilin.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A thumbnail upload that S3 fails is reported as a failure, not as a thumbnail URL.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadThumbnailTaskTest {
	@Before
	public void stubs() {
		StubServers.start();
	}

	@Test
	public void failedUploadIsReportedAsAFailure() {
		// An image S3 can't be sent: its path holds a folder.
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "folder.jpg");
		assertTrue(new File(image, "inside").mkdirs());
		final String[] outcome = new String[1];
		SimpleTaskFactory.getInstance().createUploadThumbnailTask(image.toURI().toString(),
				new SimpleTask.Callback<UploadThumbnailTask>() {
					@Override
					public void onRequestSuccess(UploadThumbnailTask task) {
						outcome[0] = "uploaded " + task.getResult();
					}

					@Override
					public void onRequestFailure(UploadThumbnailTask task) {
						outcome[0] = "failed";
					}
				}).submit();

		assertEquals("failed", outcome[0]);
	}
}
