package com.calrilin.app;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calrilin.R;
import com.calrilin.core.menudrawer.MenuDrawerItem;

import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The side menu of the main screen, read and tapped as the user sees it. */
final class Drawer {
	private Drawer() {
	}

	/** Each item as shown: its title, then its count when it shows one. */
	static List<String> items(Activity main) {
		final ListView drawer = (ListView) main.findViewById(R.id.drawer_menu);
		final List<String> items = new ArrayList<String>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			final View row = drawer.getAdapter().getView(i, null, drawer);
			final TextView count = (TextView) row.findViewById(R.id.tv_menu_item_counter);
			items.add(((TextView) row.findViewById(R.id.tv_menu_item_title)).getText()
					+ (count.getVisibility() == View.VISIBLE ? " " + count.getText() : ""));
		}
		return items;
	}

	/** Taps the item with the given title. */
	static void tap(Activity main, String title) {
		final ListView drawer = (ListView) main.findViewById(R.id.drawer_menu);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (title.equals(((MenuDrawerItem) drawer.getAdapter().getItem(i)).getTitle())) {
				drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError("no drawer item " + title + " in " + items(main));
	}
}
