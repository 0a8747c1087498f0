package com.calrilin.queue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;

import com.calrilin.auth.SessionManager;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.provider.model.User;
import com.calrilin.queue.uploadqueue.UploadQueueService;
import com.calrilin.toutapiclient.ToutSession;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.client.response.LoginResponse;
import com.calrilin.toutapiclient.client.response.MeResponse;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the upload tests share: a new user signed in as the sign-in screen does it, a video made by
 * this machine's ffmpeg, a queue item as the processing step leaves it, and waiting on the app's
 * threads while the main looper runs.
 */
final class Uploads {
	private Uploads() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers a new user (oauth/token with autocreate_user) and signs in as the sign-in screen does. */
	static String signIn() throws Exception {
		String email = "upload" + System.nanoTime() + "@example.com";
		Answer login = new Answer();
		ToutBaseRequest register = ToutBaseRequestFactory.getInstance().createEmailLoginRequest(login, email, "secret1");
		register.addParam("autocreate_user", "true");
		String token = new LoginResponse(login.await(register)).getAccessToken();
		ToutSession.getInstance().init(token);
		SessionManager.getInstance().createAccount(email, "secret1", token);
		Answer me = new Answer();
		// As AuthenticateLauncherActivity takes the profile: the user, then the session's user id.
		User user = new User().inflateFromJson(new MeResponse(me.await(ToutBaseRequestFactory.getInstance()
				.createGetMeRequest(me))).getUser());
		SessionManager.getInstance().setUserId(user.getUid());
		user.syncCache(app().getContentResolver());
		idle();
		return user.getUid();
	}

	/** The answer to one request, which must succeed. */
	static final class Answer implements IToutBaseRequestCallback {
		private final CountDownLatch mDone = new CountDownLatch(1);
		/** Submits the request made with this callback and returns its answer. */
		JSONResponse await(ToutBaseRequest request) throws Exception {
			request.submit(false);
			if (!mDone.await(60, TimeUnit.SECONDS) || request.getStatusCode() != 200) {
				throw new AssertionError("HTTP " + request.getStatusCode() + " " + request.getResult());
			}
			return (JSONResponse) request.getResult();
		}

		@Override
		public void onRequestSuccess(ToutBaseRequest request) {
			mDone.countDown();
		}

		@Override
		public void onRequestFailed(ToutBaseRequest request) {
			mDone.countDown();
		}
	}

	/** A 640x360 mp4 of the given length, made by ffmpeg; one second of noise is about 7 MB. */
	static File video(double seconds) throws Exception {
		File file = new File(app().getExternalCacheDir(), System.nanoTime() + ".mp4");
		Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
				"nullsrc=s=640x360:r=24,geq=random(1)*255:128:128", "-t", String.valueOf(seconds),
				"-c:v", "mpeg4", "-q:v", "1", "-pix_fmt", "yuv420p", file.getPath()).inheritIO().start();
		if (ffmpeg.waitFor() != 0) {
			throw new IllegalStateException("ffmpeg failed");
		}
		return file;
	}

	/** A queue item in the state ProcessQueueService leaves a processed one: ready to upload. */
	static QueueItem processedItem(File video, String text) throws Exception {
		QueueItem item = new QueueItem();
		item.setToutDescription(text);
		item.setVideoDuration(1000);
		item.setVideoFilename(video.getPath());
		item.setVideoFileSize(video.length());
		item.setVideoWidth(640);
		item.setVideoHeight(360);
		item.setVideoProcessingComplete(true);
		item.setReadyToUpload(true);
		item.setProgressStatus(QueueItem.ItemStatus.PENDING);
		return item;
	}

	/**
	 * The running UploadQueueService, which the test host created and bound: the binder UploadQueueManager
	 * holds is the service's own Stub.
	 */
	static UploadQueueService uploadQueueService() throws Exception {
		final IBinder[] binder = new IBinder[1];
		app().bindService(new Intent(app(), UploadQueueService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder[0] = service;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		idle();
		Field service = binder[0].getClass().getDeclaredField("this$0");
		service.setAccessible(true);
		return (UploadQueueService) service.get(binder[0]);
	}

	/** The queue item with this uid as it is stored now, or null when the queue no longer holds it. */
	static QueueItem stored(String uid) throws Exception {
		for (QueueItem item : queue()) {
			if (item.getUid().equals(uid)) {
				return item;
			}
		}
		return null;
	}

	/** The rows of the QueueItem table. */
	static List<QueueItem> queue() throws Exception {
		List<QueueItem> items = new ArrayList<QueueItem>();
		Cursor c = app().getContentResolver().query(ToutContentProvider.getTableUri("QueueItem"), null, null, null,
				"time_created ASC");
		try {
			while (c.moveToNext()) {
				items.add(new QueueItem().inflateFromCursor(c));
			}
		} finally {
			c.close();
		}
		return items;
	}

	/** The analytics events the stand-in received for this upload: trigger, then reason if any. */
	static List<String> events(String uploadUid) throws Exception {
		JSONArray all = new JSONObject(new String(get("http://127.0.0.1:18080/events"), "UTF-8")).getJSONArray("events");
		List<String> events = new ArrayList<String>();
		for (int i = 0; i < all.length(); i++) {
			JSONObject event = new JSONObject(all.getString(i));
			if (uploadUid.equals(event.optString("upload_uid"))) {
				events.add(event.getString("trigger") + (event.has("reason") ? " " + event.getString("reason") : ""));
			}
		}
		return events;
	}

	static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Runs what is due on the main looper. */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper's clock run on, as time passes on a phone. */
	static void idleFor(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * Waits up to 60 s for the condition while the main looper runs and its clock goes on twice as
	 * fast as real time, so that the app's delayed messages come due as on a phone.
	 */
	static void await(String what, Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idleFor(100);
			Thread.sleep(50);
		}
	}
}
