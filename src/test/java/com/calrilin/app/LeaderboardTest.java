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
		final int withAbove = Rows.texts(list, R.id.tv_name).size();
		list.setSelection(list.getCount() - 1);
		scrolling.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		SignIn.await("the page below", () -> Rows.texts(list, R.id.tv_name).size() > withAbove);
		assertRanked(list);

		final int other = Rows.texts(list, R.id.tv_name).indexOf(me) - 1;
		list.performItemClick(list.getAdapter().getView(other, null, list), other, list.getAdapter().getItemId(other));
		final Intent profile = shadowOf(main).getNextStartedActivity();
		assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertTrue(Api.call("GET", "api/v1/users/" + profile.getStringExtra("user_id"),
				ToutSession.getInstance().getAuthToken()).contains(Rows.texts(list, R.id.tv_name).get(other)));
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
