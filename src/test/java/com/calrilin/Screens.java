package com.calrilin;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app as a phone would: launches an activity, then each activity it starts in turn, and
 * reads the visible texts of the screen it ends on.
 */
public final class Screens {
	private Screens() {
	}

	/** Launches the activity of the intent and follows the activities it starts; returns the last. */
	public static Activity follow(Intent intent) {
		Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
		return followStarted(activity);
	}

	/** Follows the activities that the given one has started; returns the last one reached. */
	public static Activity followStarted(Activity activity) {
		ShadowLooper.idleMainLooper();
		Intent next;
		while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null
				&& next.getComponent() != null) {
			activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
			ShadowLooper.idleMainLooper();
		}
		return activity;
	}

	/** The texts of the visible TextViews (buttons included) under the activity's window. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
