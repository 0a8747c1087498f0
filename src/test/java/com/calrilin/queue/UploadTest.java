package com.calrilin.queue;

import com.calrilin.StubServers;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.queue.uploadqueue.UploadQueueService;
import com.calrilin.task.MultipartUploadVideoTask;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The upload job: UploadQueueService takes a processed item, UploadFileToutUploader sends its
 * video to S3 in parts (MultipartUploadVideoTask), then creates the tout (SubmitToutTask) and the
 * item leaves the queue; AnalyticsManager reports the upload to the events endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	@Before
	public void stubs() {
		StubServers.start();
	}

	@Test
	public void processedItemIsUploadedAndListedOnMyProfile() throws Exception {
		Uploads.signIn();
		File video = Uploads.video(1.2);
		byte[] bytes = Files.readAllBytes(video.toPath());
		String text = "first tout " + System.nanoTime();
		QueueItem item = Uploads.processedItem(video, text);
		item.syncCache(Uploads.app().getContentResolver());

		Uploads.await("the finished item to leave the queue", () -> Uploads.stored(item.getUid()) == null);

		Uploads.Answer touts = new Uploads.Answer();
		JSONArray mine = new JSONArray(touts.await(ToutBaseRequestFactory.getInstance().createGetMeToutsRequest(touts))
				.getValue("touts"));
		JSONObject tout = mine.getJSONObject(0).getJSONObject("tout");
		assertEquals(text, tout.getString("text"));
		assertArrayEquals(bytes, Uploads.get(tout.getJSONObject("video").getJSONObject("mp4").getString("http_url")));
		// The analytics events of the upload reach the events endpoint.
		Uploads.await("the tout_created event", () -> Uploads.events(item.getUid()).size() == 3);
		assertEquals(Arrays.asList("upload_started", "upload_stopped upload_finished", "upload_stopped tout_created"),
				Uploads.events(item.getUid()));
	}
}
