package com.calrilin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrilin.R;
import com.calrilin.app.activity.MainActivity;
import com.calrilin.app.activity.UserProfileActivity;
import com.calrilin.toutapiclient.ToutSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 5: the leaderboard of my organization. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
	@Test
	public void ranksUsersPinsMineAndPagesBothWaysAndOpensAnotherProfile() throws Exception {
		final MainActivity main = SignIn.newUser("ranked", "@calrilin.com").get();
		final JSONObject mine = Api.me(ToutSession.getInstance().getAuthToken());
		final String me = mine.getString("username");
		// Enough users above me for a page before my own, and below me for one after it.
		for (int i = mine.getInt("rank"); i <= 60; i++) {
			Api.postTout(Api.newUser("above", "@calrilin.com"), "a tout ranks above none");
		}
		for (int i = 0; i < 25; i++) {
			Api.newUser("below", "@calrilin.com");
		}
		Drawer.tap(main, "Leaderboard");
		final ListView list = (ListView) main.findViewById(R.id.lv_item_list);
		SignIn.await("the ranks", () -> Rows.texts(list, R.id.tv_name).size() > 1);
		assertTrue(Rows.texts(list, R.id.tv_name).contains(me));
		final int first = Rows.texts(list, R.id.tv_name).size();
		assertRanked(list);

		list.setSelection(0);
		final View pinned = main.findViewById(R.id.item_bottom);
		SignIn.await("my row pinned below", () -> pinned.getVisibility() == View.VISIBLE);
		assertEquals(me, ((TextView) pinned.findViewById(R.id.tv_name)).getText().toString());

		final AbsListView.OnScrollListener scrolling = shadowOf(list).getOnScrollListener();
		scrolling.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		SignIn.await("the page above", () -> Rows.texts(list, R.id.tv_name).size() > first);
		scrollToThePageBelow(list);
		assertRanked(list);

		final int other = Rows.texts(list, R.id.tv_name).indexOf(me) - 1;
		list.performItemClick(list.getAdapter().getView(other, null, list), other, list.getAdapter().getItemId(other));
		final Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertTrue(Api.call("GET", "api/v1/users/" + profile.getStringExtra("user_id"),
				ToutSession.getInstance().getAuthToken()).contains(Rows.texts(list, R.id.tv_name).get(other)));
	}

	@Test
	public void theFirstRankedMemberGetsThePageBelowAndNoOneOutsideTheOrganization() throws Exception {
		final MainActivity main = SignIn.newUser("first", "@calrilin.com").get();
		final String token = ToutSession.getInstance().getAuthToken();
		for (int i = 0; i < 45; i++) {
			Api.newUser("below", "@calrilin.com");
		}
		// Watched more than any member, and less than someone outside the organization.
		final int most = new JSONObject(Api.call("GET", "api/v1/leaderboard/users", token, "per_page", "1000"))
				.getJSONArray("users").getJSONObject(0).getJSONObject("user").getInt("views_count");
		watch(token, most + 1);
		watch(Api.newUser("outsider", "@example.com"), most + 2);
		Drawer.tap(main, "Leaderboard");
		final ListView list = (ListView) main.findViewById(R.id.lv_item_list);
		SignIn.await("the ranks", () -> Rows.texts(list, R.id.tv_name).size() > 1);
		assertEquals(Api.me(token).getString("username"), Rows.texts(list, R.id.tv_name).get(0));
		scrollToThePageBelow(list);
	}

	/** Posts a tout as the user of the token, which another user then watches that many times. */
	private static void watch(String token, int times) throws Exception {
		final String tout = Api.postTout(token, "watched");
		final String viewer = Api.newUser("viewer", "@example.com");
		for (int i = 0; i < times; i++) {
			Api.call("GET", "api/v1/touts/" + tout, viewer);
		}
	}

	/**
	 * Scrolls to the bottom and lets the list settle, again as a person would, until the last row
	 * is a user ranked below the last one before.
	 */
	private static void scrollToThePageBelow(ListView list) throws Exception {
		final AbsListView.OnScrollListener scrolling = shadowOf(list).getOnScrollListener();
		final double last = lastRank(list);
		SignIn.await("the page below", () -> {
			list.setSelection(list.getCount() - 1);
			scrolling.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			return lastRank(list) > last;
		});
	}

	private static double lastRank(ListView list) {
		final List<String> ranks = Rows.texts(list, R.id.tv_rank_stat);
		return rank(ranks.get(ranks.size() - 1));
	}

	/** The rows go by rank, best first (others' runs on the shared server may shift ranks between pages). */
	private static void assertRanked(ListView list) {
		final List<String> ranks = Rows.texts(list, R.id.tv_rank_stat);
		for (int i = 1; i < ranks.size(); i++) {
			assertTrue(ranks.toString(), rank(ranks.get(i - 1)) <= rank(ranks.get(i)));
		}
	}

	/** A rank as shown: 987, or 1.2K from 1200 on. */
	private static double rank(String shown) {
		return shown.endsWith("K") ? Double.parseDouble(shown.replace("K", "")) * 1000 : Double.parseDouble(shown);
	}
}
