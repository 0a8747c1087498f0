package com.calrilin.queue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.net.Uri;

import com.calrilin.StubServers;
import com.calrilin.ToutApplication;
import com.calrilin.app.Api;
import com.calrilin.app.upgrade_3_11_4.UpgradeTout;
import com.calrilin.auth.SessionManager;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.toutapiclient.ToutSession;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Upgrading from 3.11.4 (UpgradeTout.checkForUpdate, run as the app starts): the account, token and
 * upload queue that version kept in preferences and a serialized file move into the AccountManager
 * and the QueueItem table, and the old data goes, all but the queued video; the old queue was on,
 * so the video then uploads with no switch touched.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	@Before
	public void stubs() {
		StubServers.start();
	}

	@Test
	public void oldAccountTokenAndQueueMoveIntoTheAccountManagerAndTheQueueTableAndUpload() throws Exception {
		Application app = Uploads.app();
		// The user that 3.11.4 signed in, known to the server.
		String token = Api.newUser("old", "@example.com");
		JSONObject user = Api.me(token);
		String email = user.getString("email"), uid = user.getString("uid");
		app.getSharedPreferences("userData", 0).edit().putString("userDataUid", uid)
				.putString("userDataUsername", email).putString("userDataAuthTokenValue", token).commit();
		app.getSharedPreferences("uploadQueue", 0).edit().putBoolean("uploadQueueState", true).commit();
		File videos = app.getExternalFilesDir("ToutVideos");
		File video = new File(videos, "tout.mp4");
		assertTrue(Uploads.video(0.2).renameTo(video));
		byte[] bytes = Files.readAllBytes(video.toPath());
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
		// Waits for the old data to be cleared without running the main looper, where the upload's
		// answers come, so that the queue and the video are checked as the upgrade left them.
		for (long end = System.currentTimeMillis() + 60000; queueFile.exists() && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}

		Account account = AccountManager.get(app).getAccountsByType("calrilin.com")[0];
		assertEquals(email, account.name);
		assertEquals(token, AccountManager.get(app).peekAuthToken(account, "com.calrilin"));
		assertEquals(token, ToutSession.getInstance().getAuthToken());
		assertEquals(uid, SessionManager.getInstance().getUserId());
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

		Uploads.await("the migrated tout to upload", () -> Uploads.queue().isEmpty());
		Uploads.Answer touts = new Uploads.Answer();
		JSONObject tout = new JSONArray(touts.await(ToutBaseRequestFactory.getInstance().createGetMeToutsRequest(touts))
				.getValue("touts")).getJSONObject(0).getJSONObject("tout");
		assertEquals("old caption", tout.getString("text"));
		assertArrayEquals(bytes, Uploads.get(tout.getJSONObject("video").getJSONObject("mp4").getString("http_url")));
	}
}
