/*
 * Runs the submit screen and the processing queue for a user created fresh for each test, signed
 * in through the local API with mounted external storage faked. Clips are made by running ffmpeg
 * into a temporary folder and registered as composition segments, and then the composition is
 * submitted. await and idle alternate between sleeping and running Robolectric's main looper, so
 * the app's own threads and its posted callbacks both make progress. Results are read back from
 * the content provider and checked with ffprobe and single-pixel ffmpeg frame grabs.
 */
package com.calrilin.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrilin.R;
import com.calrilin.Screens;
import com.calrilin.StubServers;
import com.calrilin.app.activity.CategorySelectionActivity;
import com.calrilin.app.activity.SelectThumbnailActivity;
import com.calrilin.app.activity.ToutSubmitActivity;
import com.calrilin.auth.SessionManager;
import com.calrilin.composition.project.model.ProjectSegment;
import com.calrilin.composition.project.model.ProjectTout;
import com.calrilin.core.shellcommand.ChmodCommand;
import com.calrilin.provider.ToutContentProvider;
import com.calrilin.provider.VisualSegmentManager;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.provider.model.TextOverlay;
import com.calrilin.provider.model.User;
import com.calrilin.toutapiclient.ToutSession;
import com.calrilin.toutapiclient.client.response.JSONResponse;
import com.calrilin.toutapiclient.client.response.LoginResponse;
import com.calrilin.toutapiclient.client.response.MeResponse;
import com.calrilin.toutapiclient.core.request.IToutBaseRequestCallback;
import com.calrilin.toutapiclient.core.request.ToutBaseRequest;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Submitting a composition (ToutSubmitActivity) and processing it (ProcessQueueManager →
 * ProcessQueueService → ProcessVideoTask → VideoProcessor2, through the stand-in ffmpeg), signed in
 * as a new user against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SubmitAndProcessTest {
	/**
	 * Holds the generated clips and the chmod targets; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	private Application mApp;

	@Before
	public void signInANewUser() throws Exception {
		StubServers.start();
		mApp = RuntimeEnvironment.getApplication();
		shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		// The phone's mounted external storage and its free space.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1 << 20 is 1,048,576 blocks for the total, free and available counts, so the storage
		// reports all of its space free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		// nanoTime makes each run's address new, so the login below, with autocreate_user, is
		// always for an address not seen before.
		final String email = "process" + System.nanoTime() + "@example.com";
		final ToutBaseRequestFactory factory = ToutBaseRequestFactory.getInstance();
		// answer blocks until the callback fires; a failure comes back as a "failed: " string, so
		// this cast throws ClassCastException and stops the test here.
		final String token = new LoginResponse((JSONResponse) answer(callback -> {
			ToutBaseRequest login = factory.createEmailLoginRequest(callback, email, "secret");
			login.addParam("autocreate_user", "true");
			return login;
		})).getAccessToken();
		// The token is installed in both ToutSession and SessionManager before the me request is
		// made.
		ToutSession.getInstance().init(token);
		SessionManager.getInstance().createAccount(email, "secret", token);
		final MeResponse me = new MeResponse((JSONResponse) answer(factory::createGetMeRequest));
		SessionManager.getInstance().setUserId(new User().inflateFromJson(me.getUser()).getUid());
		// Runs whatever the sign-in posted to the main looper before the test starts.
		idle();
		// Uploading is another job: the queue screen's switch keeps processed items in the queue.
		QueueManager.getInstance().disableQueue();
	}

	@Test
	public void submitKeepsTheDraftUntilTheToutIsQueued() throws Exception {
		File a = clip("a", "color=red:s=320x240", 0), b = clip("b", "color=white:s=320x240", 0);
		compose(a, -1, -1, b, -1, -1);
		// What the phone's decoder gives SelectThumbnailActivity: a frame of each clip at any moment.
		for (long ms = 0; ms < 4000; ms++) {
			ShadowMediaMetadataRetriever.addFrame(a.getPath(), ms * 1000, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
			ShadowMediaMetadataRetriever.addFrame(b.getPath(), ms * 1000, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
		}
		ToutSubmitActivity submit = Robolectric.buildActivity(ToutSubmitActivity.class).setup().get();
		EditText caption = submit.findViewById(R.id.et_caption);
		caption.setText("First tout");
		// 246 is what the counter shows once the 10 characters of "First tout" are in the field.
		assertEquals("246", text(submit, R.id.tv_text_counter));
		submit.findViewById(R.id.view_extra_settings).performClick();
		assertEquals("Private", text(submit, R.id.txt_private));

		// Categories: the server's IAB tree; open "Arts & Entertainment", tick "Movies", save.
		submit.findViewById(R.id.submit_category_selector).performClick();
		CategorySelectionActivity categories = (CategorySelectionActivity) Screens.followStarted(submit);
		RecyclerView list = categories.findViewById(R.id.recycler_category_selection);
		// The category rows arrive asynchronously, so they are awaited before any row is looked
		// up.
		await(() -> list.getAdapter().getItemCount() > 0);
		rowNamed(categories, "Arts & Entertainment").performClick();
		// Idling after each click lets the expanded group's rows exist before the next lookup.
		idle();
		rowNamed(categories, "Movies").performClick();
		idle();
		tapAction(categories, R.id.category_save);
		// Robolectric does not pass a result from one activity to another by itself, so
		// returnResult delivers it.
		returnResult(categories, submit);
		assertEquals("1", text(submit, R.id.selected_categories_count));

		// Thumbnail: eight frames spread over the composition's clips.
		submit.findViewById(R.id.thumbnail_layout).performClick();
		SelectThumbnailActivity thumbnails = (SelectThumbnailActivity) Screens.followStarted(submit);
		ViewGroup strip = thumbnails.findViewById(R.id.thumbnail_selection__layout);
		// Checking the eighth view's drawable, not only the count, waits until that view has a
		// frame, not just until eight views exist.
		await(() -> strip.getChildCount() == 8 && ((ImageView) strip.getChildAt(7)).getDrawable() != null);
		thumbnails.onBackPressed();
		returnResult(thumbnails, submit);

		// Leaving keeps the draft; coming back shows it again.
		submit.onBackPressed();
		// A fresh instance must show the draft that was kept when the first one was left with
		// back.
		submit = Robolectric.buildActivity(ToutSubmitActivity.class).setup().get();
		assertEquals("First tout", ((EditText) submit.findViewById(R.id.et_caption)).getText().toString());
		assertEquals("1", text(submit, R.id.selected_categories_count));
		assertEquals("Private", text(submit, R.id.txt_private));

		tapAction(submit, R.id.action_submit);
		assertTrue(submit.isFinishing());
		QueueItem item = onlyItem();
		assertEquals("First tout", item.getToutDescription());
		assertEquals("private", item.getPrivateFlag());
		// The one chosen category is stored as its id followed by a comma.
		assertEquals("IAB1-5,", item.getSelectedCategories());
		// One VisualSegment row for each composed clip, now tied to the item's uid.
		assertEquals(2, count("VisualSegment", "tout_uid=?", item.getUid()));
		assertNull(PreferenceManager.getDefaultSharedPreferences(mApp).getString("tout_caption", null));
		awaitProcessed(); // submitting starts processing; it ends before the next test
	}

	@Test
	public void processingMakesOne640x360VideoReadyToUpload() throws Exception {
		// commit writes synchronously, so processing reads the setting and copies the video to
		// Movies, as checked at the end.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("capture_save_to_gallery", true).commit();
		// A: red left, blue right, recorded turned (shown turned 90° clockwise: red on top). B: white,
		// trimmed to 1-4 s, with a subtitle-only overlay over all of it (7 s: 4 s of A, 3 s of B).
		compose(clip("a", "color=red:s=160x240[l];color=blue:s=160x240[r];[l][r]hstack", 270), -1, -1,
				clip("b", "color=white:s=320x240", 0), 1000, 3000);
		// Spans 4000 to 7000 ms, the part of the 7 s output that comes from clip B.
		TextOverlay overlay = new TextOverlay(4000, 7000);
		overlay.setSubtitle("Only a subtitle, no heading");
		mApp.getContentResolver().insert(TextOverlay.getTableUri(), overlay.getContentValues());

		QueueItem item = submitAndProcess();
		assertTrue(item.isReadyToUpload());
		File video = new File(item.getVideoFilename());
		assertEquals("640x360", item.getVideoWidth() + "x" + item.getVideoHeight());
		// probe cuts the duration to one decimal, so 7.023 reads as duration=7.0.
		assertEquals("width=640\nheight=360\nduration=7.0", probe(video));
		// The turned 240x320 picture, scaled to 360 high, is 270 wide, which leaves about 185
		// black columns on each side of the 640 frame. So x = 40 lies in the padding, while (320,
		// 60) and (320, 300) fall in the upper and lower halves of the picture.
		int[] top = pixel(video, 1, 320, 60), bottom = pixel(video, 1, 320, 300), side = pixel(video, 1, 40, 180);
		assertTrue("turned: red on top " + top[0], top[0] > 200 && top[2] < 60);
		assertTrue("turned: blue below " + bottom[2], bottom[2] > 200 && bottom[0] < 60);
		assertTrue("padded black " + side[1], side[0] < 30 && side[1] < 30);
		// At 6.5 s the frame is from white clip B under the overlay. White is high in every
		// channel, so a green value below 215 near the bottom, with more than 240 above it, marks
		// the overlay box.
		int band = pixel(video, 6.5, 400, 300)[1], above = pixel(video, 6.5, 400, 100)[1];
		assertTrue("overlay box on the trimmed clip's end: " + band + " under " + above, above > 240 && band < 215);
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), video.getName());
		assertEquals(video.length(), copy.length());
		// The log of the local events server must name this item's uid as upload_uid.
		assertTrue(events().contains("\"upload_uid\":\"" + item.getUid() + "\""));
	}

	@Test
	public void aClipFfmpegCannotReadFailsTheItem() throws Exception {
		File broken = clip("b", "color=white:s=320x240", 0);
		compose(clip("a", "color=red:s=320x240", 0), -1, -1, broken, -1, -1);
		// Overwritten only after compose has seen its duration, so the segment is registered but
		// ffmpeg fails when processing it.
		Files.write(broken.toPath(), "not a video".getBytes(StandardCharsets.US_ASCII));

		QueueItem item = submitAndProcess();
		assertEquals(QueueItem.ItemStatus.ERROR_PROCESSING, item.getProgressStatus());
		assertFalse(item.isReadyToUpload());
		// No event may mention the failed item at all.
		assertFalse(events().contains(item.getUid()));
	}

	/** A project parcelled and read back keeps its clips, its overlay and its working folder. */
	@Test
	public void aParcelledProjectKeepsItsClipsAndOverlay() {
		ProjectTout project = new ProjectTout(mApp);
		project.addSegment(new ProjectSegment(Uri.parse("content://media/1"), "/clips/a.mp4"));
		project.addTextOverlaySegment(new TextOverlay(0, 3000));
		Parcel parcel = Parcel.obtain();
		project.writeToParcel(parcel, 0);
		// Rewinds to the start so createFromParcel reads what writeToParcel wrote.
		parcel.setDataPosition(0);
		ProjectTout restored = (ProjectTout) ProjectTout.CREATOR.createFromParcel(parcel);
		assertEquals("/clips/a.mp4", restored.getSegments().get(0).getDataPath());
		assertTrue(restored.hasTextOverlays() && restored.isTextoverlayProcessingRequired());
		// Equal paths show that both objects use the same working folder.
		assertEquals(project.createNewProjectFile("concat-list.txt").getAbsolutePath(),
				restored.createNewProjectFile("concat-list.txt").getAbsolutePath());
	}

	/** One chmod command run twice (as the binaries are installed) gives each run its own file. */
	@Test
	public void aShellCommandRunAgainTakesOnlyItsNewArguments() throws Exception {
		File a = mFolder.newFile("a"), b = mFolder.newFile("b");
		ChmodCommand chmod = new ChmodCommand(mApp);
		assertTrue(chmod.chmod("755", a.getPath()));
		// b ending up executable shows that the second run acted on b and not on a again.
		assertTrue(chmod.chmod("755", b.getPath()));
		assertTrue(b.canExecute());
	}

	/**
	 * Makes a 4 s clip with sound from a lavfi video graph. 5.1 writes -metadata rotate=270 as the
	 * matrix of a clip a phone shows turned 90° clockwise (what it used to write for rotate=90).
	 */
	private File clip(String name, String graph, int rotate) throws Exception {
		File plain = new File(mFolder.getRoot(), name + "-plain.mp4"), clip = new File(mFolder.getRoot(), name + ".mp4");
		// Encodes 4 s of the graph at 24 fps (96 frames) with a sine tone, as H.264 in yuv420p
		// with AAC audio.
		run("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", graph + ",fps=24,trim=duration=4", "-f", "lavfi",
				"-i", "sine=duration=4", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", plain.getPath());
		// A second pass copies the streams unchanged and only sets the video stream's rotate tag.
		run("ffmpeg", "-v", "error", "-y", "-i", plain.getPath(), "-c", "copy", "-metadata:s:v:0", "rotate=" + rotate,
				clip.getPath());
		return clip;
	}

	/** Adds the clips as the composition screen does (trim start and duration after each, -1: none). */
	private void compose(File a, long aStart, long aDuration, File b, long bStart, long bDuration) {
		VisualSegmentManager.addNewVideoSegment(mApp, Uri.fromFile(a), 0, aStart, aDuration, a.getPath());
		VisualSegmentManager.addNewVideoSegment(mApp, Uri.fromFile(b), 1, bStart, bDuration, b.getPath());
		// Segment durations are filled in afterwards, so this waits until both rows have a
		// positive total_duration_ms.
		await(() -> count("VisualSegment", "total_duration_ms>0") == 2);
	}

	private QueueItem submitAndProcess() {
		ToutSubmitActivity submit = Robolectric.buildActivity(ToutSubmitActivity.class).setup().get();
		tapAction(submit, R.id.action_submit);
		return awaitProcessed();
	}

	private QueueItem awaitProcessed() {
		// Matches a finished item whether processing succeeded or failed, so the success test and
		// the error test can both wait on it; exactly one such row is expected.
		await(() -> count("QueueItem", "_video_processing_complete_flag=1 OR _progress_status=?",
				String.valueOf(QueueItem.ItemStatus.ERROR_PROCESSING.StateId)) == 1);
		return onlyItem();
	}

	private QueueItem onlyItem() {
		try (Cursor cursor = mApp.getContentResolver().query(ToutContentProvider.getTableUri("QueueItem"), null, null, null,
				null)) {
			// moveToFirst fails on an empty table; the count check rejects a second row.
			assertTrue(cursor.moveToFirst());
			assertEquals(1, cursor.getCount());
			return new QueueItem().inflateFromCursor(cursor);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private int count(String table, String where, String... args) {
		try (Cursor cursor = mApp.getContentResolver().query(ToutContentProvider.getTableUri(table), null, where, args,
				null)) {
			return cursor.getCount();
		}
	}

	/** Taps the action bar button with the given id. */
	private static void tapAction(Activity activity, int id) {
		// Idling first lets the action bar's views be created; idling afterwards runs what the
		// click posted.
		idle();
		// Searched from the decor view because action bar buttons lie outside the content view.
		activity.getWindow().getDecorView().findViewById(id).performClick();
		idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static View rowNamed(Activity activity, String name) {
		ViewGroup list = activity.findViewById(R.id.recycler_category_selection);
		// measure and layout make the RecyclerView create its row views; only rows placed within
		// the 4000 px height are searched.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.category_name)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Hands the finished activity's result to the one that started it for a result. */
	private static void returnResult(Activity finished, Activity caller) {
		assertTrue(finished.isFinishing());
		// The finished activity's own intent is passed as the request, and receiveResult matches
		// it to the caller's pending startActivityForResult.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		idle();
	}

	private static Object answer(Function<IToutBaseRequestCallback, ToutBaseRequest> make) throws InterruptedException {
		final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
		make.apply(new IToutBaseRequestCallback() {
			@Override
			public void onRequestSuccess(ToutBaseRequest request) {
				answers.add(request.getResult());
			}

			@Override
			public void onRequestFailed(ToutBaseRequest request) {
				answers.add("failed: " + request.getStatusCode());
			}
		}).submit(false);
		// Waits 30 s at most; on a timeout poll returns null.
		return answers.poll(30, TimeUnit.SECONDS);
	}

	private static String events() throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:18080/events").openStream()) {
			// Unescapes \" so JSON carried inside a string can be searched with plain quotes, as
			// the upload_uid check does.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\\\"", "\"");
		}
	}

	private static String probe(File video) throws Exception {
		String out = new String(run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries",
				"stream=width,height:format=duration", "-of", "default=nw=1", video.getPath()), StandardCharsets.US_ASCII);
		// Keeps only the first decimal of the duration, without rounding, and trims the trailing
		// newline.
		return out.replaceAll("duration=(\\d+\\.\\d)\\d*", "duration=$1").trim();
	}

	/** The RGB of one pixel of the frame at the given second. */
	private static int[] pixel(File video, double second, int x, int y) throws Exception {
		byte[] frame = run("ffmpeg", "-v", "error", "-ss", String.valueOf(second), "-i", video.getPath(), "-frames:v", "1",
				"-f", "rawvideo", "-pix_fmt", "rgb24", "-");
		// rgb24 uses 3 bytes per pixel in rows 640 wide; for example, (320, 60) starts at
		// (60*640+320)*3 = 116160.
		int at = (y * 640 + x) * 3;
		// & 0xff turns Java's signed bytes into values from 0 to 255.
		return new int[] { frame[at] & 0xff, frame[at + 1] & 0xff, frame[at + 2] & 0xff };
	}

	private static byte[] run(String... command) throws Exception {
		// stderr goes to the test's own output, and stdout is read fully before waitFor, so a
		// large frame cannot fill the pipe and stall the process.
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		byte[] out = process.getInputStream().readAllBytes();
		// The command line is the failure message, so a nonzero exit shows what was run.
		assertEquals(String.join(" ", command), 0, process.waitFor());
		return out;
	}

	private static void idle() {
		// Advances the main looper's clock by 100 ms and runs every task due within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Lets the app's threads and main looper run until the condition holds (60 s at most). */
	private static void await(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 60000;
		// Each round checks the deadline, runs the main looper, then sleeps 50 ms so the app's own
		// threads get time; a condition that never holds fails the test instead of hanging it.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
