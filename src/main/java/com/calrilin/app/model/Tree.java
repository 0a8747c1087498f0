package com.calrilin.app.model;

import java.util.ArrayList;

/**
 * The category tree: a root without a category, the top-level categories under it and their
 * subcategories below those.
 */
public class Tree {

	public Node root;

	public void addRoot(Node node) {
		root = node;
	}

	public void addChild(Node parent, Node child) {
		parent.getChildren().add(child);
	}

	/**
	 * The first node, depth first, whose category has the given one's name; null if none has.
	 */
	public Node findNode(Category category) {
		return findNode(root, category);
	}

	private Node findNode(Node node, Category category) {
		if (node == null) {
			return null;
		}
		if (category.equals(node.getIabCategory())) {
			return node;
		}
		for (Node child : node.getChildren()) {
			Node found = findNode(child, category);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * The uids of all selected categories, in tree order.
	 */
	public ArrayList<String> getSelectedItems() {
		ArrayList<String> uids = new ArrayList<String>();
		addSelected(root, uids);
		return uids;
	}

	private void addSelected(Node node, ArrayList<String> uids) {
		if (node == null) {
			return;
		}
		if (node.isSelected() && node.getIabCategory() != null) {
			uids.add(node.getIabCategory().uid);
		}
		for (Node child : node.getChildren()) {
			addSelected(child, uids);
		}
	}
}
