/*
 * Opens another user's profile and a tout's detail, each through an intent extra and through a
 * browser link resolved by the app's manifest. Each screen loads its content from the server, so
 * every check first waits for it to show. The detail screen is also handed a second link while
 * resumed, and must switch to the other tout. A link to a tout that does not exist must end in the
 * error toast.
 */
package com.calrilin.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrilin.R;
import com.calrilin.app.activity.ToutDetailActivity;
import com.calrilin.app.activity.UserProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 2: another user's profile, and a tout's detail, each by extra and by deep link. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndDetailTest {
	@Test
	public void anotherUsersProfileByExtraAndByDeepLink() throws Exception {
		SignIn.newUser("viewer", "@example.com");
		final String other = Api.newUser("author", "@example.com");
		final JSONObject author = Api.me(other);
		Api.postTout(other, "first of theirs");
		Api.postTout(other, "second of theirs");

		final Intent byExtra = new Intent(RuntimeEnvironment.getApplication(), UserProfileActivity.class)
				.putExtra("user_id", author.getString("uid"));
		final Intent byLink = deepLink("https://www.calrilin.com/u/profile/" + author.getString("uid"));
		// Both intents must produce the same screen, so one set of checks runs for each.
		for (Intent intent : new Intent[] { byExtra, byLink }) {
			final Activity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
			final ListView list = (ListView) profile.findViewById(R.id.lv_item_list);
			final TextView name = (TextView) profile.findViewById(R.id.tv_name);
			// Waits for both the list and the header, which may fill at different times.
			SignIn.await("their profile", () -> Rows.texts(list, R.id.tv_description).size() == 2
					&& name.getText().toString().equals(author.getString("username")));
			// Newest first: the second tout posted heads the list.
			assertEquals("second of theirs", Rows.texts(list, R.id.tv_description).get(0));
		}
	}

	@Test
	public void toutDetailByExtraAndDeepLinksAndASecondLink() throws Exception {
		SignIn.newUser("reader", "@example.com");
		final String other = Api.newUser("writer", "@example.com");
		final String first = Api.postTout(other, "first detail");
		final String second = Api.postTout(other, "second detail");

		// The detail screen takes the tout's id through the "_tout_id" extra.
		final Activity byExtra = Robolectric.buildActivity(ToutDetailActivity.class, new Intent(
				RuntimeEnvironment.getApplication(), ToutDetailActivity.class).putExtra("_tout_id", first)).setup().get();
		assertEquals("first detail", shownTout(byExtra));

		// The /m/ and /touts/ link forms are both expected to reach the detail screen.
		final ActivityController<ToutDetailActivity> byLink = Robolectric.buildActivity(ToutDetailActivity.class,
				deepLink("https://www.calrilin.com/m/" + first)).setup();
		assertEquals("first detail", shownTout(byLink.get()));
		// As Android delivers a link to the screen on top: paused, handed the intent, resumed.
		byLink.pause().newIntent(deepLink("https://www.calrilin.com/touts/" + second)).resume();
		assertEquals("second detail", shownTout(byLink.get()));
	}

	@Test
	public void aToutThatCannotBeLoadedShowsTheMessage() throws Exception {
		SignIn.newUser("reader", "@example.com");
		// No tout has this id, so loading fails and the screen shows its message as a toast.
		final Activity detail = Robolectric.buildActivity(ToutDetailActivity.class,
				deepLink("https://www.calrilin.com/touts/nosuchtout")).setup().get();
		SignIn.await("the message", () -> ShadowToast.getLatestToast() != null);
		assertEquals(detail.getString(R.string.cannot_connect_to_tout), ShadowToast.getTextOfLatestToast());
	}

	/** A link as the browser hands it over; the manifest must route it to the app's screen. */
	private static Intent deepLink(String url) {
		// resolveActivity matches the link against the manifest's intent filters and returns null
		// when none matches, so an unrouted link fails here.
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
		final String screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0)
				.activityInfo.name;
		// Making the intent explicit lets Robolectric build the resolved screen directly.
		return intent.setClassName(RuntimeEnvironment.getApplication(), screen);
	}

	/** The text of the tout card once it shows. */
	private static String shownTout(Activity detail) throws Exception {
		SignIn.await("the tout", () -> {
			final View card = detail.findViewById(R.id.tout_root_layout);
			// The card counts as shown only once its parent container is visible, not merely
			// present.
			return card != null && ((View) card.getParent()).getVisibility() == View.VISIBLE;
		});
		return ((TextView) detail.findViewById(R.id.tv_description)).getText().toString();
	}
}
