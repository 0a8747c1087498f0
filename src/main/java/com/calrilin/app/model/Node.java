/*
 * A mutable holder for one category node. getChildren hands out the live list, which Tree.addChild
 * adds to directly. The selection count looks at direct children only.
 */
package com.calrilin.app.model;

import java.util.ArrayList;

/**
 * A node of the category Tree: a category with its expand and selection state and its children.
 */
public class Node {

	private Category mCategory;
	private boolean mExpanded;
	private boolean mSelected;
	private final ArrayList<Node> mChildren = new ArrayList<Node>();

	public void setCategory(Category category) {
		mCategory = category;
	}

	public Category getIabCategory() {
		return mCategory;
	}

	public boolean isExpanded() {
		return mExpanded;
	}

	public void setIsExpanded(boolean expanded) {
		mExpanded = expanded;
	}

	public boolean isSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	public ArrayList<Node> getChildren() {
		return mChildren;
	}

	public int getChildSelectedCount() {
		// Counts direct children only, not deeper ones. Three children with two selected give 2,
		// whatever their own children's selection state.
		int count = 0;
		for (Node child : mChildren) {
			if (child.isSelected()) {
				count++;
			}
		}
		return count;
	}
}
