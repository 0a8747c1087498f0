package com.calrilin.queue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.net.Uri;

import com.calrilin.StubServers;
import com.calrilin.ToutApplication;
import com.calrilin.app.upgrade_3_11_4.UpgradeTout;
import com.calrilin.auth.SessionManager;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.toutapiclient.ToutSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Upgrading from 3.11.4 (UpgradeTout.checkForUpdate, run as the app starts): the account, token and
 * upload queue that version kept in preferences and a serialized file move into the AccountManager
 * and the QueueItem table, and the old data goes, all but the queued video.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	@Before
	public void stubs() {
		StubServers.start();
	}

	@Test
	public void oldAccountTokenAndQueueMoveIntoTheAccountManagerAndTheQueueTable() throws Exception {
		Application app = Uploads.app();
		app.getSharedPreferences("userData", 0).edit().putString("userDataUid", "old-uid")
				.putString("userDataUsername", "old@example.com").putString("userDataAuthTokenValue", "old-token").commit();
		File videos = app.getExternalFilesDir("ToutVideos");
		File video = new File(videos, "tout.mp4");
		assertTrue(Uploads.video(0.2).renameTo(video));
		for (int i = 0; i < 3; i++) {
			assertTrue(new File(videos, "old" + i + ".tmp").createNewFile());
		}
		File queueFile = new File(app.getDir("ToutUploadQueue", 0), "uploadQueueItems");
		try (FileOutputStream out = new FileOutputStream(queueFile)) {
			OldQueueFile.write(out, video.getPath(), "old caption", true);
		}
		// What the phone's media player reads of the video.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(video.getPath())),
				new ShadowMediaPlayer.MediaInfo(2000, 0));

		UpgradeTout.checkForUpdate((ToutApplication) app);
		Uploads.await("the old data to be cleared", () -> !queueFile.exists());

		Account account = AccountManager.get(app).getAccountsByType("calrilin.com")[0];
		assertEquals("old@example.com", account.name);
		assertEquals("old-token", AccountManager.get(app).peekAuthToken(account, "com.calrilin"));
		assertEquals("old-token", ToutSession.getInstance().getAuthToken());
		assertEquals("old-uid", SessionManager.getInstance().getUserId());
		List<QueueItem> queue = Uploads.queue();
		assertEquals(1, queue.size());
		QueueItem item = queue.get(0);
		assertEquals("old caption", item.getToutDescription());
		assertEquals("private", item.getPrivateFlag());
		assertEquals(video.getPath(), item.getVideoFilename());
		assertEquals(2000, item.getVideoDuration());
		assertTrue(item.isVideoProcessingComplete() && item.isReadyToUpload());
		assertTrue(app.getSharedPreferences("userData", 0).getAll().isEmpty());
		assertTrue(video.exists());
		for (int i = 0; i < 3; i++) {
			assertFalse(new File(videos, "old" + i + ".tmp").exists());
		}
	}
}
