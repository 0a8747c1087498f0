package com.calrilin.app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An IAB category from the iab_categories list: {"uid", "name", "sub_categories":
 * [{"iab_category": {...}}, ...]}. Categories are equal when their names are, since the list
 * looks them up by the name a row shows.
 */
public class Category {

	private static final String KEY_UID = "uid";
	private static final String KEY_NAME = "name";
	private static final String KEY_SUB_CATEGORIES = "sub_categories";
	private static final String KEY_IAB_CATEGORY = "iab_category";

	public String uid;
	public String name;
	public boolean isChild;
	public final SubCategory subCategory = new SubCategory();

	public static class SubCategory {
		public final ArrayList<Category> categories = new ArrayList<Category>();
	}

	public Category() {
	}

	public Category(JSONObject json) throws JSONException {
		uid = json.getString(KEY_UID);
		name = json.getString(KEY_NAME);
		JSONArray children = json.optJSONArray(KEY_SUB_CATEGORIES);
		if (children != null) {
			for (int i = 0; i < children.length(); i++) {
				Category child = new Category(children.getJSONObject(i).getJSONObject(KEY_IAB_CATEGORY));
				child.isChild = true;
				subCategory.categories.add(child);
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Category && (name == null ? ((Category) o).name == null : name.equals(((Category) o).name));
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
