/*
 * Signs up a new account on the stub OAuth server before each test, then drives the composition
 * screens by taps, touch events and dialog answers, and checks both the visible texts and the rows
 * the content provider holds. The user-step helpers each pass one screen's result to the screen
 * that opened it, through Phone.returnResult, and return the next screen to act on. The reading
 * helpers look at the clip list and query the segment and overlay tables through one shared
 * resolver. Background work is waited for with await, which idles the main looper between polls.
 * Clips come from CameraActivity.record or the camera screen, and the texts checked below imply a
 * 15 second limit on a composition: a 4 s clip leaves 11 s, and a 20 s gallery clip is cut to 15
 * s.
 */
package com.calrilin.composition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.calrilin.Phone;
import com.calrilin.R;
import com.calrilin.Screens;
import com.calrilin.StubServers;
import com.calrilin.app.activity.MainActivity;
import com.calrilin.app.activity.ToutSubmitActivity;
import com.calrilin.app.util.MediaUtil;
import com.calrilin.app.widget.SimpleToutMediaPlayer;
import com.calrilin.auth.SessionManager;
import com.calrilin.composition.activity.CompositionActivity;
import com.calrilin.composition.activity.TextOverlayActivity;
import com.calrilin.composition.activity.TextOverlayLayout;
import com.calrilin.provider.VisualSegmentManager;
import com.calrilin.provider.model.TextOverlay;
import com.calrilin.provider.model.VisualSegment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import phone.CameraActivity;
import phone.MediaStoreProvider;

/**
 * The composition jobs, signed in, from the capture menu item: capture, gallery, trim, reorder and
 * delete, text overlay, sharing into the app, resume or discard, and Next.
 */
@RunWith(RobolectricTestRunner.class)
public class CompositionTest {
	/**
	 * Item positions in the capture chooser dialog, passed to clickOnItem in startCapture.
	 */
	private static final int CAMERA = 0, GALLERY = 1;
	/**
	 * Used by every table read below, so all of them see the same provider as the app.
	 */
	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Before
	public void signIn() throws Exception {
		StubServers.start();
		Phone.install();
		// nanoTime makes the email unique, so with autocreate_user each test signs in as a user
		// with no earlier touts.
		String email = "compose" + System.nanoTime() + "@example.com";
		// A password grant posted to the stub server on the local port; the response body is JSON
		// holding access_token.
		HttpURLConnection request = (HttpURLConnection) new URL("http://127.0.0.1:18080/oauth/token").openConnection();
		request.setDoOutput(true);
		OutputStream out = request.getOutputStream();
		out.write(("grant_type=password&autocreate_user=true&client_id=tout-android&client_secret=tout-android-secret"
				+ "&scope=read+write&password=secret&email=" + email).getBytes("UTF-8"));
		out.close();
		// The \A delimiter makes the Scanner return the whole body as one token.
		String token = new JSONObject(new Scanner(request.getInputStream(), "UTF-8").useDelimiter("\\A").next())
				.getString("access_token");
		// With the account stored, the screens built afterwards open already signed in.
		SessionManager.getInstance().createAccount(email, "secret", token);
	}

	@Test
	public void captureAClip() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity camera = startCapture(main, CAMERA);
		record(camera, 4);
		Phone.returnResult(main, camera);
		Activity composition = Screens.followStarted(main);
		assertTrue(composition instanceof CompositionActivity);
		await(() -> listed(composition) == 1);

		ContentValues clip = segments().get(0);
		// Width, height and rotation come from the camera's recording; total and trim duration are
		// both 4000 because a captured clip is kept whole.
		assertEquals("320x240 90 4000 4000", clip.getAsString("width") + "x" + clip.getAsString("height") + " "
				+ clip.getAsString("rotation") + " " + clip.getAsString("total_duration_ms") + " "
				+ clip.getAsString("trim_duration_ms"));
		// 15 s limit minus the 4 s clip gives 11.
		assertTrue(Screens.visibleTexts(composition).contains("TextView: 11 seconds left"));
		composition.findViewById(R.id.btn_play).performClick();
		// Play hides its button while the clip plays, and the video view is given the clip's own
		// file.
		assertEquals(View.INVISIBLE, composition.findViewById(R.id.btn_play).getVisibility());
		assertEquals(clip.getAsString("data_path"), shadowOf(videoView(composition)).getVideoPath());
	}

	@Test
	public void pickALongClipFromTheGallery() throws Exception {
		// Recorded before main starts so the gallery lists it at position 0; 20 s is longer than
		// the 15 s limit.
		CameraActivity.record(RuntimeEnvironment.getApplication(), 20000, 0);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity trim = pick(main, startCapture(main, GALLERY), 0);
		assertTrue(Screens.visibleTexts(trim).contains("TextView: 15.0s")); // the time left
		Activity composition = trimAndReturn(main, trim);
		await(() -> listed(composition) == 1);

		ContentValues clip = segments().get(0);
		// The gallery clip has rotation -1, and its trim starts at 0 and is capped at 15000 of its
		// 20000 ms.
		assertEquals("-1 20000 0 15000", clip.getAsString("rotation") + " " + clip.getAsString("total_duration_ms")
				+ " " + clip.getAsString("trim_start_ms") + " " + clip.getAsString("trim_duration_ms"));
		assertTrue(Screens.visibleTexts(composition).contains("TextView: 0 seconds left"));
		// With 0 seconds left, the camera button is disabled.
		assertFalse(composition.findViewById(R.id.btn_camera).isEnabled());
	}

	@Test
	public void backingOutOfTheGalleryLeavesTheButtonsOn() {
		Activity composition = composition(2);
		composition.findViewById(R.id.btn_gallery).performClick();
		assertFalse(composition.findViewById(R.id.btn_camera).isEnabled()); // off while the gallery is open
		Activity gallery = Phone.open(composition);
		// Backing out returns no clip; the checks below require both buttons to be enabled again
		// anyway.
		gallery.onBackPressed();
		Phone.returnResult(composition, gallery);
		assertTrue(composition.findViewById(R.id.btn_gallery).isEnabled());
		assertTrue(composition.findViewById(R.id.btn_camera).isEnabled());
	}

	@Test
	public void trimAndTrimAgain() throws Exception {
		CameraActivity.record(RuntimeEnvironment.getApplication(), 10000, 0);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity trim = pick(main, startCapture(main, GALLERY), 0);
		ViewGroup thumbnails = (ViewGroup) trim.findViewById(R.id.trimmer_layout_thumbnails);
		// A 10 s clip gives nine thumbnails, with a 5 pixel gap between neighbours.
		assertEquals(9, thumbnails.getChildCount());
		assertEquals(5, thumbnails.getChildAt(1).getLeft() - thumbnails.getChildAt(0).getRight()); // spaced
		View range = trim.findViewById(R.id.trimmer_range_seekbar);
		// The start thumb moves from 0 to 2000 of 10000 ms, leaving 8.0 s selected.
		drag(range, thumb(range, 0, 10000, -1), thumb(range, 2000, 10000, -1)); // the start to 2 s
		assertTrue(Screens.visibleTexts(trim).contains("TextView: 8.0s"));
		Activity composition = trimAndReturn(main, trim);
		await(() -> listed(composition) == 1);
		assertEquals("2000 8000", trimOf(segments().get(0)));

		// Selecting the clip shows its trim button, which reopens the trimmer on the same clip.
		View retrimButton = select(composition, 0).findViewById(R.id.btn_trim);
		assertTrue(retrimButton.isShown());
		retrimButton.performClick();
		Activity retrim = Phone.open(composition);
		assertTrue(Screens.visibleTexts(retrim).contains("TextView: 8.0s"));
		range = retrim.findViewById(R.id.trimmer_range_seekbar);
		// The range still spans the whole 10000 ms clip, so the end thumb moves from 10 s to 5 s;
		// with the start kept at 2 s, the trim becomes 2000 and 3000.
		drag(range, thumb(range, 10000, 10000, 1), thumb(range, 5000, 10000, 1)); // the end to 5 s
		tapAction(retrim, R.id.action_trim);
		Phone.returnResult(composition, retrim);
		await(() -> "2000 3000".equals(trimOf(segments().get(0))));
		// 15 s minus the 3 s left after trimming gives 12.
		await(() -> Screens.visibleTexts(composition).contains("TextView: 12 seconds left"));
	}

	@Test
	public void reorderByDragAndDelete() throws Exception {
		// Two clips of 2 s and 3 s, listed in that order.
		Activity composition = composition(2, 3);
		View first = select(composition, 0);
		RecyclerView list = (RecyclerView) composition.findViewById(R.id.recycler_composition_video);
		float y = first.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// Touches the middle of the first clip in the list's coordinates; the move events come
		// from the same down time so they form one gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, first.getWidth() / 2f, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // a long press lifts the clip
		// Moves in 10 pixel steps until x is one and a half clip widths, which carries the first
		// clip past the middle of the second; the looper runs after each step so the drag can
		// follow.
		for (int x = first.getWidth() / 2; x <= first.getWidth() * 3 / 2; x += 10) {
			list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
			ShadowLooper.idleMainLooper();
		}
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
				first.getWidth() * 3 / 2f, y, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// segments() is sorted by sequence_order, so the swapped order reads as "3000 2000".
		await(() -> "3000 2000".equals(durations()));

		// After the swap, position 1 holds the 2 s clip.
		View delete = select(composition, 1).findViewById(R.id.btn_delete);
		assertTrue(delete.isShown());
		delete.performClick();
		assertEquals("Delete this clip?", answer(AlertDialog.BUTTON_POSITIVE));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		await(() -> "3000".equals(durations()) && listed(composition) == 1);
		// The deleted clip stays in the table marked delete_state=1; segments() leaves it out,
		// which is why only 3000 is listed.
		assertEquals(1, count("delete_state=1"));
		// Only the 3 s clip counts against the limit: 15 minus 3 is 12.
		await(() -> Screens.visibleTexts(composition).contains("TextView: 12 seconds left"));
	}

	@Test
	public void textOverlayIsSavedAndShownAndItsDiscardAsksFirst() throws Exception {
		// One 8 s clip, long enough for the widened overlay below.
		Activity composition = composition(8);
		composition.findViewById(R.id.btn_text_overlay).performClick();
		Activity overlay = Phone.open(composition);
		await(() -> preview(overlay).getNumberOfSegments() == 1);
		addOverlay(overlay, "Discarded");
		overlay.onBackPressed();
		assertEquals("Discard the text you entered?", answer(AlertDialog.BUTTON_POSITIVE));
		assertTrue(overlay.isFinishing());
		// Discarding with the positive button saves no overlay row.
		assertEquals(0, rows(TextOverlay.getTableUri()).size());

		composition.findViewById(R.id.btn_text_overlay).performClick();
		Activity overlay2 = Phone.open(composition);
		await(() -> preview(overlay2).getNumberOfSegments() == 1);
		addOverlay(overlay2, "Heading");
		View right = overlay2.findViewById(R.id.right);
		View span = overlay2.findViewById(R.id.overlay);
		// The overlay span's right edge, in screen coordinates, is where the right handle is
		// grabbed.
		int[] at = new int[2];
		span.getLocationOnScreen(at);
		float end = at[0] + span.getWidth();
		long down = SystemClock.uptimeMillis();
		right.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, end, 10, 0));
		// Dragging to 7/5 of that x widens the span; the layout is run before the finger lifts so
		// the new width is in place when it does.
		right.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, end * 7 / 5, 10, 0));
		ShadowLooper.idleMainLooper(); // laid out anew
		right.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, end * 7 / 5, 10, 0));
		tapAction(overlay2, R.id.category_save);
		Phone.returnResult(composition, overlay2);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		List<ContentValues> saved = rows(TextOverlay.getTableUri());
		assertEquals(1, saved.size());
		assertEquals("Heading Subheading 0 7000", saved.get(0).getAsString("heading") + " " // 5 s widened by 2 s
				+ saved.get(0).getAsString("subtitle") + " " + saved.get(0).getAsString("start_time") + " "
				+ saved.get(0).getAsString("end_time"));
		// After saving, the composition shows the heading over its preview.
		TextView heading = (TextView) composition.findViewById(R.id.headerTxtView);
		assertEquals("Heading", heading.getText().toString());
		assertTrue(heading.isShown());
	}

	@Test
	public void shareAVideoIntoTheApp() throws Exception {
		// A 5 s clip is added to the media store, and its URI is what the share sends.
		Uri shared = CameraActivity.record(RuntimeEnvironment.getApplication(), 5000, 0);
		grantPermissions();
		Intent send = new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, shared);
		// The intent is given the component that the package manager resolves for a video
		// ACTION_SEND.
		send.setComponent(send.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
		Activity composition = Robolectric.buildActivity(CompositionActivity.class, send).setup().get();
		Activity trim = Phone.open(composition);
		tapAction(trim, R.id.action_trim);
		ShadowLooper.idleMainLooper();
		await(trim::isFinishing);
		Phone.returnResult(composition, trim);
		await(() -> listed(composition) == 1);
		// The trim was accepted unchanged, so the clip is kept whole from 0 for 5000 ms.
		assertEquals("0 5000", trimOf(segments().get(0)));
	}

	@Test
	public void restoreOrDiscardAnUnfinishedComposition() throws Exception {
		// Leftover clips make MainActivity offer the restore prompt as it starts.
		unfinished(3);
		grantPermissions();
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("You have an unfinished tout. Restore it?", answer(AlertDialog.BUTTON_POSITIVE));
		Activity composition = Screens.followStarted(main);
		await(() -> listed(composition) == 1);
		composition.onBackPressed(); // leaving asks first
		assertEquals("Discard this tout and its clips?", answer(AlertDialog.BUTTON_POSITIVE));
		assertTrue(composition.isFinishing());
		// The positive discard answer removes the clips, so no undeleted segment remains.
		await(() -> segments().isEmpty());

		// Same leftover, now with an overlay row; the negative answer to the restore prompt must
		// clear both tables.
		unfinished(3);
		mResolver.insert(TextOverlay.getTableUri(), new TextOverlay(0, 3000).getContentValues());
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("You have an unfinished tout. Restore it?", answer(AlertDialog.BUTTON_NEGATIVE));
		await(() -> rows(VisualSegment.getTableUri()).isEmpty() && rows(TextOverlay.getTableUri()).isEmpty());
	}

	@Test
	public void nextOpensTheSubmitScreenWithThePreview() throws Exception {
		Activity composition = composition(3);
		tapAction(composition, R.id.action_next);
		Activity submit = Phone.open(composition);
		assertTrue(submit instanceof ToutSubmitActivity);
		await(() -> preview(submit).getNumberOfSegments() == 1);
		preview(submit).findViewById(R.id.btn_play).performClick();
		// The submit screen's preview plays the same file as the composition's clip.
		assertEquals(segments().get(0).getAsString("data_path"), shadowOf(videoView(submit)).getVideoPath());
	}

	@Test
	public void anInvalidVideoIsRefused() throws Exception {
		// A text file named .mp4 is scanned into the media store so the gallery offers it.
		File broken = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "broken.mp4");
		FileWriter writer = new FileWriter(broken);
		writer.write("not a video");
		writer.close();
		MediaStoreProvider.scan(mResolver, broken);
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Activity gallery = startCapture(main, GALLERY);
		shadowOf((ListView) gallery.findViewById(android.R.id.list)).performItemClick(0);
		Phone.returnResult(main, gallery);
		assertEquals("This video cannot be used.", answer(AlertDialog.BUTTON_POSITIVE));
		// After the refusal, no screen is started for a result.
		assertNull(shadowOf(main).getNextStartedActivityForResult()); // no trimmer
	}

	@Test
	public void theScreensKeepWorkingWhenRecreated() throws Exception {
		unfinished(3);
		grantPermissions();
		// A 3 s leftover clip is listed before the recreation, so the recreated screen must reload
		// it.
		ActivityController<CompositionActivity> controller = Robolectric.buildActivity(CompositionActivity.class).setup();
		await(() -> listed(controller.get()) == 1);
		Activity recreated = controller.recreate().get();
		recreated.findViewById(R.id.btn_camera).performClick();
		Activity camera = Phone.open(recreated);
		record(camera, 2);
		Phone.returnResult(recreated, camera);
		await(() -> listed(recreated) == 2);
		// 15 s minus the 3 s and 2 s clips gives 10.
		assertTrue(Screens.visibleTexts(recreated).contains("TextView: 10 seconds left"));

		// Recreated once before use, then again while its overlay is still unsaved; the heading
		// must survive the second recreation.
		ActivityController<TextOverlayActivity> overlays = Robolectric.buildActivity(TextOverlayActivity.class).setup();
		Activity overlay = overlays.recreate().get();
		await(() -> preview(overlay).getNumberOfSegments() == 2);
		addOverlay(overlay, "Heading");
		assertEquals(1, ((ViewGroup) overlay.findViewById(R.id.text_overlay_background)).getChildCount());
		ViewGroup unsaved = (ViewGroup) overlays.recreate().get().findViewById(R.id.text_overlay_background);
		await(() -> unsaved.getChildCount() == 1);
		assertEquals("Heading", ((TextOverlayLayout) unsaved.getChildAt(0)).getTextOverlay().getHeading());
	}

	// -- The user's steps ---------------------------------------------------------------------

	/** Capture menu item, then camera or gallery in the chooser, then the permission prompt. */
	private static Activity startCapture(Activity main, int choice) {
		// Runs posted work first so the options menu exists before its capture item is looked up.
		ShadowLooper.idleMainLooper();
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.action_capture));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		// Answers the permission prompt that the choice raises; the opened camera or gallery
		// screen is returned.
		Phone.grantPermissions(main);
		return Phone.open(main);
	}

	/** Records with the phone's camera for the given seconds. */
	private static void record(Activity camera, int seconds) {
		// The camera screen's first content child is its record button: the first click starts
		// recording, and the second stops it.
		View button = ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
		button.performClick();
		// Advancing the looper clock by the given seconds sets the clip's length, so
		// record(camera, 4) yields 4000 ms.
		ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
		button.performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the next clip is taken later
	}

	/** Taps a clip in the phone's gallery; the app opens its trimmer. */
	private static Activity pick(Activity caller, Activity gallery, int position) {
		// The gallery returns the tapped clip to the caller, which opens the trimmer.
		shadowOf((ListView) gallery.findViewById(android.R.id.list)).performItemClick(position);
		Phone.returnResult(caller, gallery);
		Activity trim = Phone.open(caller);
		// The trim input becomes visible once the trimmer has loaded the clip, so the screen
		// returned is ready to drag.
		await(() -> trim.findViewById(R.id.trim_input).getVisibility() == View.VISIBLE);
		return trim;
	}

	/** Taps Trim; the trimmed clip goes to the composition, which the main screen opens. */
	private static Activity trimAndReturn(Activity main, Activity trim) {
		tapAction(trim, R.id.action_trim);
		await(trim::isFinishing);
		Phone.returnResult(main, trim);
		// Main receives the trimmer's result and opens the composition, which is the next screen
		// it started.
		return Screens.followStarted(main);
	}

	/** A composition made with the camera button from clips of the given seconds. */
	private Activity composition(int... seconds) {
		grantPermissions();
		// Built with permissions already granted, so the camera button opens the camera without a
		// prompt.
		Activity composition = Robolectric.buildActivity(CompositionActivity.class).setup().get();
		for (int i = 0; i < seconds.length; i++) {
			composition.findViewById(R.id.btn_camera).performClick();
			Activity camera = Phone.open(composition);
			record(camera, seconds[i]);
			Phone.returnResult(composition, camera);
			// A final copy for the lambda; waiting until i + 1 clips are listed keeps the list
			// order the same as the argument order.
			final int count = i + 1;
			await(() -> listed(composition) == count);
		}
		return composition;
	}

	/** Allowed at an earlier capture. */
	private static void grantPermissions() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
				android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Clips left from an earlier composition, added the way the app adds one. */
	private void unfinished(int seconds) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The media store URI is turned into a file path, and the clip is added from that file the
		// way the app adds one.
		String clip = MediaUtil.getRealPathFromURI(app, CameraActivity.record(app, seconds * 1000, 0));
		VisualSegmentManager.addNewVideoSegment(app, Uri.fromFile(new File(clip)), 0, -1, -1, null);
		// The width is filled in by background work after the row is added; this expects exactly
		// one row in the whole table, including deleted ones, to have it.
		await(() -> count("width IS NOT NULL") == 1);
	}

	private static void addOverlay(Activity overlay, String heading) {
		// Opens a new overlay editor, then fills both fields; the heading is the one checked
		// later.
		overlay.findViewById(R.id.btnTxtOverlay).performClick();
		((EditText) overlay.findViewById(R.id.headingEditText)).setText(heading);
		((EditText) overlay.findViewById(R.id.subHeadingEditText)).setText("Subheading");
		// Lets the overlay lay itself out with its texts.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/** Answers the dialog on the screen with one of its buttons; returns the question it asked. */
	private static String answer(int button) {
		// Runs posted work first so the dialog the last action raised is the latest one.
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		dialog.getButton(button).performClick();
		// Lets the button's handler run before the caller checks its effects.
		ShadowLooper.idleMainLooper();
		return message;
	}

	/** Taps an action bar item that shows its own view. */
	private static void tapAction(Activity activity, int id) {
		ShadowLooper.idleMainLooper();
		// These items show their own views, so they are found in the decor view and clicked, not
		// selected as menu items.
		activity.getWindow().getDecorView().findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Where a finger holds the start (-1) or end (1) thumb of the trim range at a time of the clip. */
	private static float thumb(View range, long ms, long total, int side) {
		// The thumb width is taken from the scrubber drawable, and the track runs from one thumb
		// width to the view width minus one thumb width.
		int thumb = BitmapFactory.decodeResource(range.getResources(), R.drawable.left_scrubber).getWidth();
		// For example, with a width of 1000, a thumb of 40, the start side and 2000 of 10000 ms:
		// 40 + 2000 × 920 / 10000 − 20 = 204.
		return thumb + ms * (range.getWidth() - 2f * thumb) / total + side * thumb / 2f;
	}

	/**
	 * One down, a single move straight to the target, then up at the target, all at mid height;
	 * the looper runs afterwards so the view updates.
	 */
	private static void drag(View view, float from, float to) {
		long down = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, to, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, to, y, 0));
		ShadowLooper.idleMainLooper();
	}

	// -- What the screens and the tables hold ------------------------------------------------

	private static int listed(Activity composition) {
		// The adapter's count, so clips still being added count as soon as the adapter holds them.
		RecyclerView list = (RecyclerView) composition.findViewById(R.id.recycler_composition_video);
		return list.getAdapter().getItemCount();
	}

	/** Taps a clip in the composition's list, which shows its buttons. */
	private static View select(Activity composition, int position) {
		RecyclerView list = (RecyclerView) composition.findViewById(R.id.recycler_composition_video);
		View clip = list.findViewHolderForAdapterPosition(position).itemView;
		// The centre of the clip in the list's own coordinates, since the touch events are sent to
		// the list.
		float x = (clip.getLeft() + clip.getRight()) / 2f, y = (clip.getTop() + clip.getBottom()) / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Up after 50 ms, short enough to count as a tap and not a long press.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper();
		return clip;
	}

	private static SimpleToutMediaPlayer preview(Activity activity) {
		return (SimpleToutMediaPlayer) activity.findViewById(R.id.video_control);
	}

	private static VideoView videoView(Activity activity) {
		// The video view is the first child of the media player container.
		return (VideoView) ((ViewGroup) activity.findViewById(R.id.media_player)).getChildAt(0);
	}

	private List<ContentValues> segments() {
		// Only clips that aren't deleted, in sequence order, through the selection constant.
		return rows(VisualSegment.getTableUri(), VisualSegment.SELECTION_DELETE_STATE_NONE_TOUT_ID);
	}

	private String durations() {
		StringBuilder durations = new StringBuilder();
		for (ContentValues segment : segments()) {
			// Total durations joined by spaces in list order, e.g. "3000 2000" after the swap.
			durations.append(durations.length() > 0 ? " " : "").append(segment.getAsString("total_duration_ms"));
		}
		return durations.toString();
	}

	private static String trimOf(ContentValues segment) {
		// Trim start and duration in ms, e.g. "2000 8000".
		return segment.getAsString("trim_start_ms") + " " + segment.getAsString("trim_duration_ms");
	}

	private int count(String selection) {
		// Counts every row matching the selection, deleted ones included.
		return rows(VisualSegment.getTableUri(), selection).size();
	}

	private List<ContentValues> rows(Uri table) {
		return rows(table, null);
	}

	private List<ContentValues> rows(Uri table, String selection) {
		List<ContentValues> rows = new ArrayList<ContentValues>();
		// Only the segment table is sorted by sequence_order; other tables come back in the
		// provider's order, and a null selection returns every row.
		Cursor cursor = mResolver.query(table, null, selection, null,
				table.equals(VisualSegment.getTableUri()) ? "sequence_order ASC" : null);
		while (cursor.moveToNext()) {
			ContentValues row = new ContentValues();
			// Each row is copied into its own ContentValues, so the list stays usable after the
			// cursor is closed.
			DatabaseUtils.cursorRowToContentValues(cursor, row);
			rows.add(row);
		}
		cursor.close();
		return rows;
	}

	/** Runs the main looper while the app's background work goes on, until the condition holds. */
	private static void await(BooleanSupplier condition) {
		// 1500 polls of 20 ms each gives about 30 s, not counting the time the looper takes.
		for (int i = 0; i < 1500; i++) { // 30 s
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a test failure.
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("not reached in time");
	}
}
