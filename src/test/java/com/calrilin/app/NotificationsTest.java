/*
 * Has another user mention the signed-in user, so the server counts one unread notification. The
 * app learns of it only through a sync started by its alarm receiver. Opening the inbox from the
 * side menu shows the mention and clears the local count. A later sync tells the server, whose
 * inbox then reports nothing unread and the item as read.
 */
package com.calrilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.calrilin.R;
import com.calrilin.app.activity.MainActivity;
import com.calrilin.receiver.SyncAlarmReceiver;
import com.calrilin.toutapiclient.ToutSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Job 6: the notifications inbox, filled by sync and read on the server once opened. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	@Test
	public void aMentionArrivesBySyncCountsAsUnreadAndOpeningItMarksItRead() throws Exception {
		final MainActivity main = SignIn.newUser("mentioned", "@example.com").get();
		final String token = ToutSession.getInstance().getAuthToken();
		final String other = Api.newUser("mentioner", "@example.com");
		Api.postTout(other, "look @" + Api.me(token).getString("username"));
		// The server knows of the mention before the app syncs.
		assertEquals(1, inbox(token).getInt("unread_count"));

		main.sendBroadcast(new Intent(main, SyncAlarmReceiver.class));
		// Polls until the sync the app requested has run for the signed-in account.
		SignIn.await("the sync", SignIn::runRequestedSync);
		SignIn.await("the unread count", () -> Drawer.items(main).contains("Notifications 1"));
		// Exactly three entries: this @example.com user gets no Leaderboard entry.
		assertEquals(Arrays.asList("Profile", "Upload queue 0", "Notifications 1"), Drawer.items(main));

		Drawer.tap(main, "Notifications");
		final ListView list = (ListView) main.findViewById(R.id.lv_item_list);
		final String mention = Api.me(other).getString("username") + " mentioned you";
		SignIn.await("the mention", () -> Rows.onScreen(list, R.id.tv_description_text).contains(mention));
		// Opening the inbox clears the count in the app before the server hears of it.
		SignIn.await("the count to clear", () -> Drawer.items(main).contains("Notifications 0"));

		Drawer.tap(main, "Profile");
		// Leaving the inbox, then syncing, sends the read state to the server.
		SignIn.await("the sync", SignIn::runRequestedSync);
		SignIn.await("the server to know", () -> inbox(token).getInt("unread_count") == 0);
		assertTrue(inbox(token).toString().contains("\"read\":true"));
	}

	private static JSONObject inbox(String token) throws Exception {
		return new JSONObject(Api.call("GET", "api/v1/me/notification_inbox", token));
	}
}
