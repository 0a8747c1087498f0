/*
 * Signs in a new user, checks the profile header's name and zero counts, and waits for the avatar
 * to load. It then posts 25 touts on the server, one of them watched by another user, and
 * refreshes. The list must show them newest first, ten per page, and the header must pick up the
 * new view. Scrolling to the last row and letting the list go idle loads the second page.
 */
package com.calrilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrilin.R;
import com.calrilin.app.activity.MainActivity;
import com.calrilin.toutapiclient.ToutSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 1: my profile, the main screen after signing in; a refresh brings its touts and counts anew. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {
	@Test
	public void showsMeAndMyToutsNewestFirstPagingOnRefreshAndScroll() throws Exception {
		final MainActivity main = SignIn.newUser("profile", "@example.com").get();
		final String token = ToutSession.getInstance().getAuthToken();
		assertEquals(Api.me(token).getString("username"), text(main, R.id.tv_name));
		// A count is drawn as the number and a label on two lines; with 0 the label is plural.
		assertEquals("0\ntotal views", text(main, R.id.tv_touts_count));
		assertEquals("0\nfollowers", text(main, R.id.tv_followers));
		final ImageView avatar = (ImageView) main.findViewById(R.id.iv_avatar);
		SignIn.await("the avatar", () -> avatar.getDrawable() != null);

		// Touts 1 to 25 are posted in order, so the newest, 25, comes first.
		for (int i = 1; i <= 25; i++) {
			final String tout = Api.postTout(token, "tout " + i);
			if (i == 1) {
				// Another user watches it: my views go up on the server.
				Api.call("GET", "api/v1/touts/" + tout, Api.newUser("viewer", "@example.com"));
			}
		}
		shadowOf(main).clickMenuItem(R.id.action_refresh);
		final ListView list = (ListView) main.findViewById(R.id.lv_item_list);
		// The first page holds ten touts: 25 down to 16.
		SignIn.await("the first page", () -> Rows.texts(list, R.id.tv_description).size() == 10);
		List<String> touts = Rows.texts(list, R.id.tv_description);
		assertEquals("tout 25", touts.get(0));
		assertEquals("tout 16", touts.get(9));
		// Exactly one view, so the label turns singular.
		SignIn.await("the header's new views", () -> text(main, R.id.tv_touts_count).equals("1\ntotal view"));

		list.setSelection(list.getCount() - 1);
		// Selecting the last row and reporting an idle scroll state is the trigger the list uses
		// to load the next page.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		SignIn.await("the next page", () -> Rows.texts(list, R.id.tv_description).size() == 20);
		// Twenty rows reach down to index 19, which is tout 25 − 19 = 6.
		assertEquals("tout 6", Rows.texts(list, R.id.tv_description).get(19));
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}
}
