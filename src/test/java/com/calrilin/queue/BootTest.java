package com.calrilin.queue;

import android.content.Intent;

import com.calrilin.StubServers;
import com.calrilin.provider.ToutDatabaseHelper;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.queue.uploadqueue.UploadQueueService;
import com.calrilin.receiver.BootBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * After a reboot BootBroadcastReceiver starts UploadQueueService, which goes on with pending items.
 */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
	@Before
	public void stubs() {
		StubServers.start();
	}

	@Test
	public void afterARebootTheServiceGoesOnWithPendingItems() throws Exception {
		Uploads.signIn();
		// The item was queued before the reboot: it is in the database, no one was told.
		QueueItem item = Uploads.processedItem(Uploads.video(0.2), "before the reboot");
		new ToutDatabaseHelper(Uploads.app()).getWritableDatabase().insert("QueueItem", null, item.getContentValues());

		Uploads.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Uploads.idle();
		// What Android does with the service the receiver started.
		Intent started;
		do {
			started = shadowOf(Uploads.app()).getNextStartedService();
		} while (!UploadQueueService.class.getName().equals(started.getComponent().getClassName()));
		Uploads.uploadQueueService().onStartCommand(started, 0, 1);

		Uploads.await("the item to be uploaded", () -> Uploads.stored(item.getUid()) == null);
	}
}
