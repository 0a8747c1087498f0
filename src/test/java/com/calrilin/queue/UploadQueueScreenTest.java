/*
 * Drives the upload queue screen in Robolectric. It signs in, opens the main activity, picks the
 * upload queue entry from the drawer and turns the queue switch off. With the queue off, two
 * seeded items stay stored while their rows are checked. It then plays and deletes the failed item
 * through its row buttons and turns the switch back on, expecting the remaining item to be
 * uploaded and leave the queue. Every wait goes through Uploads, which runs the main looper while
 * it polls.
 */
package com.calrilin.queue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.calrilin.R;
import com.calrilin.Screens;
import com.calrilin.StubServers;
import com.calrilin.app.activity.MainActivity;
import com.calrilin.core.menudrawer.MenuDrawerItem;
import com.calrilin.provider.model.QueueItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upload queue screen (drawer, UploadQueueFragment, a QueueItemView row per item): each item's
 * status and progress, the switch that stops and restarts uploads, deleting an item after a
 * confirmation, and playing a processed item.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadQueueScreenTest {
	@Before
	public void stubs() {
		// Runs before each test, so the servers that sign-in and uploads reach are up before any
		// request is made.
		StubServers.start();
	}

	@Test
	public void queueScreenShowsStopsDeletesPlaysAndRestarts() throws Exception {
		Uploads.signIn();
		Activity main = Screens.follow(new Intent(Uploads.app(), MainActivity.class));
		ListView drawer = (ListView) main.findViewById(R.id.drawer_menu);
		// Finds the drawer entry by its title rather than by position, and clicks it with the
		// adapter's view so the drawer's item-click listener runs as on a tap; the loop does not
		// stop after a match.
		for (int i = 0; i < drawer.getCount(); i++) {
			if (((MenuDrawerItem) drawer.getItemAtPosition(i)).getTitle().equals(main.getString(R.string.menu_drawer_upload_queue))) {
				drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, drawer.getItemIdAtPosition(i));
			}
		}
		// Lets the work posted to the main looper by the click run before the switch is looked up.
		Uploads.idle();
		Switch queueSwitch = (Switch) main.findViewById(R.id.sw_queue_toggle);
		// The queue starts enabled; turning it off before any item is stored keeps the upload
		// service from taking the items the test then inspects.
		assertTrue(queueSwitch.isChecked());
		queueSwitch.performClick();
		assertFalse(QueueManager.getInstance().isQueueEnabled());

		// One upload that failed at 42% (its video path a file:// value) and one processed item.
		File failedVideo = Uploads.video(0.2);
		QueueItem failed = Uploads.processedItem(failedVideo, "failed one");
		failed.setVideoFilename(Uri.fromFile(failedVideo).toString());
		failed.setProgressStatus(QueueItem.ItemStatus.ERROR_UPLOADING);
		failed.setProgress(42);
		failed.syncCache(Uploads.app().getContentResolver());
		QueueItem waiting = Uploads.processedItem(Uploads.video(0.2), "waiting one");
		waiting.syncCache(Uploads.app().getContentResolver());
		ListView list = (ListView) main.findViewById(R.id.lv_item_list);
		// Rows appear only after the list picks up the new table rows, so this polls instead of
		// checking at once.
		Uploads.await("two rows", () -> list.getChildCount() == 2);
		View failedRow = list.getChildAt(0);
		assertEquals("failed one", text(failedRow, R.id.tv_queueitem_title_text));
		assertEquals("Upload failed", text(failedRow, R.id.tv_queueitem_status_text));
		assertEquals(42, ((ProgressBar) failedRow.findViewById(R.id.pb_queueitem_progressbar)).getProgress());
		assertEquals("Pending", text(list.getChildAt(1), R.id.tv_queueitem_status_text));
		// With the queue off, nothing is uploaded.
		Uploads.idleFor(5000);
		assertEquals(2, Uploads.queue().size());

		failedRow.findViewById(R.id.button_play).performClick();
		Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(failedVideo), play.getData());

		failedRow.findViewById(R.id.button_menu_overflow).performClick();
		// Item 0 of the overflow menu opens a confirmation, and its positive button removes the
		// row.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Uploads.await("one row", () -> list.getChildCount() == 1);
		assertEquals("waiting one", text(list.getChildAt(0), R.id.tv_queueitem_title_text));

		// Turning the switch back on lets the remaining item upload; the wait ends when the table
		// is empty.
		queueSwitch.performClick();
		Uploads.await("the waiting item to be uploaded", () -> Uploads.queue().isEmpty());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
