package com.calrilin.app;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads a list's rows as its own adapter binds them, header rows left out. */
final class Rows {
	private Rows() {
	}

	/** The text of the view with the given id in each row on screen that has one. */
	static List<String> onScreen(ListView list, int id) {
		final List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			final View view = list.getChildAt(i).findViewById(id);
			if (view instanceof TextView) {
				texts.add(((TextView) view).getText().toString());
			}
		}
		return texts;
	}

	/** The row on screen whose view with the given id shows the text, or null. */
	static View shown(ListView list, int id, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			final View view = list.getChildAt(i).findViewById(id);
			if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The text of the view with the given id in each row that has one. */
	static List<String> texts(ListView list, int id) {
		final List<String> texts = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			final View row = list.getAdapter().getView(i, null, list);
			final View view = row == null ? null : row.findViewById(id);
			if (view instanceof TextView) {
				texts.add(((TextView) view).getText().toString());
			}
		}
		return texts;
	}
}
