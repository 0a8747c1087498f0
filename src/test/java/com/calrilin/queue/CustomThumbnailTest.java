/*
 * Picks a generated PNG through SelectThumbnailActivity's gallery button, saves it, and follows
 * the URL the screen returns. That URL must point into the thumbnail bucket on the local server
 * and serve non-empty bytes. It must also end up as a tout's thumbnail once a queued item carrying
 * it has been uploaded. The gallery's answer is fed to the activity through its Robolectric
 * shadow, and each background step is awaited by polling.
 */
package com.calrilin.queue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Menu;

import com.calrilin.R;
import com.calrilin.StubServers;
import com.calrilin.app.activity.BaseThumbnailActivity;
import com.calrilin.app.activity.SelectThumbnailActivity;
import com.calrilin.provider.model.QueueItem;
import com.calrilin.toutapiclient.core.request.ToutBaseRequestFactory;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A custom thumbnail: SelectThumbnailActivity takes an image from the gallery, UploadThumbnailTask
 * puts it in the thumbnail bucket as a public object, and its URL becomes the new tout's image.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomThumbnailTest {
	@Before
	public void stubs() {
		StubServers.start();
	}

	@Test
	public void galleryImageBecomesTheToutsThumbnail() throws Exception {
		Uploads.signIn();
		shadowOf(Uploads.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File image = new File(Uploads.app().getExternalCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			// 800x600 is enough to give the upload a real image file; PNG is lossless, so the
			// quality argument of 100 has no effect on the bytes.
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// The screen as ToutSubmitActivity opens it, for a tout with no thumbnail chosen yet.
		Intent open = new Intent(Uploads.app(), SelectThumbnailActivity.class).putExtra("tout_thumbnail_position", -1);
		Activity screen = Robolectric.buildActivity(SelectThumbnailActivity.class, open).setup().get();
		ShadowActivity shadow = shadowOf(screen);
		screen.findViewById(R.id.btnChooseFromGallery).performClick();
		// The gallery click starts an ACTION_GET_CONTENT request for a result; receiveResult
		// answers it with the file's URI, as a picker app would.
		Intent gallery = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		Menu menu = shadow.getOptionsMenu();
		// Save is an action view in the options menu, so the click has to go to that view;
		// clicking through the menu item would not reach it.
		menu.findItem(R.id.thumbnail_save).getActionView().performClick();

		// The screen finishes once the upload is done, so finishing is the signal that its result
		// intent can be read.
		Uploads.await("the thumbnail upload", () -> screen.isFinishing());
		String url = shadow.getResultIntent().getStringExtra(BaseThumbnailActivity.URL);
		assertTrue(url, url.startsWith("http://127.0.0.1:18081/tout-production.thumbnail/"));
		assertTrue(Uploads.get(url).length > 0);

		// ToutSubmitActivity puts the URL on the queued item, which the upload queue then submits.
		QueueItem item = Uploads.processedItem(Uploads.video(0.2), "custom thumbnail");
		item.setThumbnailFilename(url);
		// The flag is set to 1 before syncCache writes the item to the content provider, where the
		// queue finds it; the item is gone from storage once submitted.
		item.setShouldUploadToS3(1);
		item.syncCache(Uploads.app().getContentResolver());
		Uploads.await("the item to be uploaded", () -> Uploads.stored(item.getUid()) == null);
		Uploads.Answer touts = new Uploads.Answer();
		// Lists the signed-in user's touts and checks that the first one carries the uploaded
		// thumbnail URL.
		JSONArray mine = new JSONArray(touts.await(ToutBaseRequestFactory.getInstance().createGetMeToutsRequest(touts))
				.getValue("touts"));
		assertEquals(url, mine.getJSONObject(0).getJSONObject("tout").getJSONObject("image").getJSONObject("thumbnail")
				.getString("http_url"));
	}
}
