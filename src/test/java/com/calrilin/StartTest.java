/*
 * Runs two startup checks under Robolectric. The first launches MainActivity with no account and
 * expects to end on the sign-in screen, showing Register and Sign in buttons. The second inflates
 * every layout and creates every activity in the manifest. It collects every failure instead of
 * stopping at the first, so one run reports them all.
 */
package com.calrilin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.calrilin.app.activity.AuthenticateLauncherActivity;
import com.calrilin.app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** With no account yet, the launcher hands over to the sign-in screen. */
	@Test
	public void launcherShowsSignInScreenWithoutAccount() {
		StubServers.start();
		Activity screen = Screens.follow(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		assertEquals(AuthenticateLauncherActivity.class, screen.getClass());
		List<String> texts = Screens.visibleTexts(screen);
		// visibleTexts prefixes each text with its view's simple class name, so only Button views
		// with these texts match.
		assertTrue(texts.toString(), texts.contains("Button: Register") && texts.contains("Button: Sign in"));
	}

	/** Every layout inflates with the app theme, and every activity of the manifest is created. */
	@Test
	public void everyLayoutInflatesAndEveryActivityIsCreated() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Wrapping the context in AppTheme gives the layouts the theme attributes they resolve.
		ContextThemeWrapper themed = new ContextThemeWrapper(app, R.style.AppTheme);
		List<String> failures = new ArrayList<String>();
		for (Field layout : R.layout.class.getFields()) {
			try {
				// Each R.layout field is a static int, so getInt(null) gives its id; a real parent
				// lets the root's layout params resolve.
				LayoutInflater.from(themed).inflate(layout.getInt(null), new FrameLayout(themed), true);
			} catch (RuntimeException e) {
				failures.add(layout.getName() + ": " + e);
			}
		}
		for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_ACTIVITIES).activities) {
			try {
				Class<? extends Activity> activity = Class.forName(info.name).asSubclass(Activity.class);
				// The empty Bundle makes getExtras non-null for activities that read it; only
				// onCreate is driven.
				Robolectric.buildActivity(activity, new Intent(app, activity).putExtras(new Bundle())).create();
			} catch (RuntimeException e) {
				failures.add(info.name + ": " + e);
			}
		}
		assertTrue(failures.toString(), failures.isEmpty());
	}
}
