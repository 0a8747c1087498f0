/*
 * Drives one signed-in user's tout card end to end against the API stub. It signs in through
 * SignIn, posts a tout for that user and one for a second user, and checks that the other user's
 * card in UserProfileActivity hides the overflow menu. Back on MainActivity it presses play, share
 * and the overflow menu on its own card, and compares each started intent or dialog with what the
 * server reports. The delete has to come last, because it removes the card that the earlier steps
 * press.
 */
package com.calrilin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.calrilin.R;
import com.calrilin.app.activity.MainActivity;
import com.calrilin.app.activity.UserProfileActivity;
import com.calrilin.toutapiclient.ToutSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 3: the actions on a tout card. */
@RunWith(RobolectricTestRunner.class)
public class ToutCardTest {
	@Test
	public void playShareAndDeleteMineWhileOthersOfferNoMenu() throws Exception {
		final ActivityController<MainActivity> showing = SignIn.newUser("card", "@example.com");
		final MainActivity main = showing.get();
		final String token = ToutSession.getInstance().getAuthToken();
		final String me = Api.me(token).getString("uid");
		final String other = Api.newUser("other", "@example.com");
		Api.postTout(other, "theirs");
		final String mine = Api.postTout(token, "mine");

		// Another's card offers no menu.
		showing.pause().stop();
		final ActivityController<UserProfileActivity> theirs = Robolectric.buildActivity(UserProfileActivity.class,
				new Intent(main, UserProfileActivity.class).putExtra("user_id", Api.me(other).getString("uid"))).setup();
		final ListView theirList = (ListView) theirs.get().findViewById(R.id.lv_item_list);
		SignIn.await("their tout", () -> Rows.shown(theirList, R.id.tv_description, "theirs") != null);
		final View theirCard = Rows.shown(theirList, R.id.tv_description, "theirs");
		assertEquals(View.INVISIBLE, theirCard.findViewById(R.id.button_menu_overflow).getVisibility());
		theirs.pause().stop().destroy();
		showing.restart().resume();

		final ListView list = (ListView) main.findViewById(R.id.lv_item_list);
		SignIn.await("my tout", () -> Rows.shown(list, R.id.tv_description, "mine") != null);
		final View card = Rows.shown(list, R.id.tv_description, "mine");
		// A row of mine that the list makes from a reused card of theirs offers the menu again.
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, theirCard, list)
				.findViewById(R.id.button_menu_overflow).getVisibility());

		card.findViewById(R.id.button_play).performClick();
		final Intent play = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		// The play intent must carry the tout's mp4 http_url exactly as the server returns it for
		// this tout id.
		assertEquals(new JSONObject(Api.call("GET", "api/v1/touts/" + mine, token)).getJSONObject("tout")
				.getJSONObject("video").getJSONObject("mp4").getString("http_url"), play.getDataString());
		// The event log is read without a token and must hold both the event name and this user's
		// uid.
		SignIn.await("the play event", () -> events().contains("tout_played") && events().contains(me));

		card.findViewById(R.id.button_share).performClick();
		final Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the tout's text, one space, then the tout's web page path built from
		// its id.
		assertEquals("mine https://www.calrilin.com/m/" + mine, share.getStringExtra(Intent.EXTRA_TEXT));

		card.findViewById(R.id.button_menu_overflow).performClick();
		final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Delete comes first, so item 0 below opens the delete confirmation.
		assertArrayEquals(new CharSequence[] { "Delete", "Edit tout" }, shadowOf(menu).getItems());
		shadowOf(menu).clickOnItem(0);
		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this tout?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The card counts as gone only when the list shows no description rows and the server's
		// list of this user's touts is empty.
		SignIn.await("the row to go", () -> Rows.texts(list, R.id.tv_description).isEmpty());
		assertTrue(Api.call("GET", "api/v1/me/touts", token).contains("\"touts\":[]"));
	}

	/**
	 * Reads the stub server's event log as raw text, with no token.
	 */
	private static String events() throws Exception {
		return Api.call("GET", "events", null);
	}
}
