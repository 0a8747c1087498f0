/*
 * Signs in a new user, leaves an unfinished new-tout draft in preferences, posts a private tout,
 * then opens that tout's edit screen from its card on the main list. The test changes the caption,
 * picks a subcategory on the category screen, and picks a server thumbnail on the thumbnail
 * screen, then checks what the server stored and that the draft is untouched. Each child screen is
 * started by the edit screen for a result: openForResult must run before returnResult for the same
 * screen, since the first only peeks the started intent and the second consumes it.
 */
package com.calrilin.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calrilin.R;
import com.calrilin.app.activity.EditThumbnailActivity;
import com.calrilin.app.activity.MainActivity;
import com.calrilin.app.activity.ToutEditActivity;
import com.calrilin.app.util.ToutUtil;
import com.calrilin.toutapiclient.ToutSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Job 4: editing a tout, with its categories and one of the server's thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class EditToutTest {
	@Test
	public void editSendsCaptionPrivacyCategoriesAndThumbnailAndKeepsTheNewToutDraft() throws Exception {
		// The controller is kept, not just the activity, so the main screen can be stopped while
		// the edit screen is in front and restarted afterwards.
		final ActivityController<MainActivity> showing = SignIn.newUser("editor", "@example.com");
		final MainActivity main = showing.get();
		// An unfinished new tout, as the submit screen keeps it.
		ToutUtil.writeToPreferences("tout_caption", "unfinished draft");
		// The draft's caption and thumbnail position are checked at the end, showing that editing
		// a posted tout leaves the new-tout draft alone.
		ToutUtil.writeToPreferences("tout_thumbnail_position", 6);
		final String token = ToutSession.getInstance().getAuthToken();
		final String tout = Api.postTout(token, "before edit", "private");
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		final ListView list = (ListView) main.findViewById(R.id.lv_item_list);
		SignIn.await("my tout", () -> Rows.shown(list, R.id.tv_description, "before edit") != null);
		// Rows.shown only looks at rows laid out on screen, so the card must have appeared before
		// its overflow button can be tapped.
		Rows.shown(list, R.id.tv_description, "before edit").findViewById(R.id.button_menu_overflow).performClick();
		// The second entry of the overflow dialog is the one expected to start ToutEditActivity,
		// read back below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Stops the main screen as Android does when another screen covers it.
		showing.pause().stop();
		final ActivityController<ToutEditActivity> editing = Robolectric.buildActivity(ToutEditActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		final ToutEditActivity edit = editing.get();
		assertEquals("before edit", ((EditText) edit.findViewById(R.id.et_caption)).getText().toString());

		((EditText) edit.findViewById(R.id.et_caption)).setText("after edit");
		edit.findViewById(R.id.view_extra_settings).performClick();

		edit.findViewById(R.id.submit_category_selector).performClick();
		final Activity categories = openForResult(editing);
		final RecyclerView rows = (RecyclerView) categories.findViewById(R.id.recycler_category_selection);
		SignIn.await("the categories", () -> row(rows, "Arts & Entertainment") != null);
		row(rows, "Arts & Entertainment").performClick();
		SignIn.await("its subcategories", () -> row(rows, "Movies") != null);
		row(rows, "Movies").performClick();
		// Saving the category screen sets its result, which returnResult hands back to the edit
		// screen.
		clickAction(categories, R.id.category_save);
		returnResult(editing, categories);
		// One subcategory was picked, so the edit screen's count reads 1.
		assertEquals("1", ((TextView) edit.findViewById(R.id.selected_categories_count)).getText().toString());

		edit.findViewById(R.id.thumbnail_layout).performClick();
		final EditThumbnailActivity thumbnails = (EditThumbnailActivity) openForResult(editing);
		SignIn.await("the server's thumbnails",
				() -> thumbnails.findViewById(R.id.thumbnail_display_text).getVisibility() == View.GONE);
		final View strip = thumbnails.findViewById(R.id.slider_layout);
		// Taking 3.5 of 8 parts of the width puts the touch in the middle of the fourth of eight
		// equal slots; for an 800 px strip that is x = 350, inside 300–400. The server's thumbnail
		// keyed "3", the fourth counting from zero, is expected to be chosen.
		final float fourth = strip.getWidth() * 3.5f / 8;
		strip.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
				MotionEvent.ACTION_DOWN, fourth, strip.getHeight() / 2f, 0));
		// Moves the main looper's clock on by a second, so work the touch posts with a delay runs
		// before saving.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		clickAction(thumbnails, R.id.thumbnail_save);
		returnResult(editing, thumbnails);

		clickAction(edit, R.id.action_submit);
		// The edit screen finishes only once the edit is sent.
		SignIn.await("the edit to be sent", edit::isFinishing);
		editing.pause().stop().destroy();
		showing.restart().resume();
		// Reads the tout back from the server rather than from the app.
		final JSONObject sent = new JSONObject(Api.call("GET", "api/v1/touts/" + tout, token)).getJSONObject("tout");
		assertEquals("after edit", sent.getString("text"));
		// The tout was posted as private and is expected to come back public after the edit.
		assertEquals("public", sent.getString("privacy"));
		assertEquals("IAB1-5,", sent.getString("iab_categories"));
		// The tout's image thumbnail must be the server's thumbnail "3", the one picked by the
		// touch above.
		assertEquals(sent.getJSONObject("thumbnails").getString("3"),
				sent.getJSONObject("image").getJSONObject("thumbnail").getString("http_url"));
		SignIn.await("the card to change", () -> Rows.texts(list, R.id.tv_description).contains("after edit"));
		assertEquals("unfinished draft", ToutUtil.readStringFromPreferences("tout_caption"));
		assertEquals(6, ToutUtil.readIntFromPreferences("tout_thumbnail_position"));
	}

	/** The screen the edit screen started for a result; the edit screen is stopped meanwhile. */
	private static Activity openForResult(ActivityController<ToutEditActivity> editing) {
		// Peeks rather than consumes, so returnResult can still take this same entry with its
		// request code.
		final Intent intent = shadowOf(editing.get()).peekNextStartedActivityForResult().intent;
		// Saving state before stopping follows the order Android uses when a screen is covered.
		editing.pause().saveInstanceState(new Bundle()).stop();
		return Robolectric.buildActivity(SignIn.activityClass(intent), intent).setup().get();
	}

	/** Hands the finished screen's result back to the edit screen, which comes to the front again. */
	private static void returnResult(ActivityController<ToutEditActivity> editing, Activity finished) {
		final ShadowActivity shadow = shadowOf(finished);
		// Consumes the entry openForResult peeked, so the result goes back under the request the
		// edit screen made.
		shadowOf(editing.get()).receiveResult(shadowOf(editing.get()).getNextStartedActivityForResult().intent,
				shadow.getResultCode(), shadow.getResultIntent());
		editing.restart().resume();
	}

	/** Taps the action button of a menu item shown in the action bar. */
	private static void clickAction(Activity activity, int itemId) {
		// Rebuilds the action bar so that its item views, which carry the menu item ids, exist
		// when they are looked up.
		activity.invalidateOptionsMenu();
		ShadowLooper.idleMainLooper();
		activity.getWindow().getDecorView().findViewById(itemId).performClick();
	}

	/**
	 * Looks only at laid-out children and returns null when none matches, so await keeps polling
	 * until the row shows.
	 */
	private static View row(RecyclerView rows, String name) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			final TextView label = (TextView) rows.getChildAt(i).findViewById(R.id.category_name);
			if (name.equals(label.getText().toString())) {
				return rows.getChildAt(i);
			}
		}
		return null;
	}
}
