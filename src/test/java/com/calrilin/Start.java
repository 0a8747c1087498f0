package com.calrilin;

import android.app.Activity;
import android.content.Intent;

import com.calrilin.app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: launches the launcher activity under Robolectric (ToutApplication
 * first, then MainActivity, then whatever it starts) and prints the screen it ends on.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		StubServers.start();
		Intent launcher = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		Activity screen = Screens.follow(launcher);
		System.out.println("Screen: " + screen.getClass().getName());
		for (String text : Screens.visibleTexts(screen)) {
			System.out.println("  " + text);
		}
	}
}
