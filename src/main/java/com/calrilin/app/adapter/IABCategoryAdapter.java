/*
 * Shows a two-level category list in a RecyclerView driven by one flat list, iabCategories, whose
 * entries become header rows or, when isChild is set, child rows with a checkbox.
 * convertListToTree mirrors that list as a Tree: one node per list entry under a root, each
 * holding a node per subcategory, pre-selected when its uid is among the given selected ids.
 * Binding and clicks look nodes up in that Tree. Expanding a header splices its children's
 * categories into the flat list right after it, and collapsing removes them. Child clicks toggle
 * node selection, which getSelectedIds reads back.
 */
package com.calrilin.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calrilin.R;
import com.calrilin.app.model.Category;
import com.calrilin.app.model.Node;
import com.calrilin.app.model.Tree;

import java.util.ArrayList;

public class IABCategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType also returns HEADER when the list is null.
     */
    private static final int HEADER = 1;
    private static final int CHILD = 2;
    /**
     * Flat list the RecyclerView shows; header clicks insert and remove entries in it, so
     * positions shift on each expand or collapse.
     */
    private ArrayList<Category> iabCategories;
    /**
     * Uids of subcategories to mark selected when the tree is built; stays null when the
     * constructor receives null.
     */
    private ArrayList<String> selectedCategories;
    /**
     * Built only by convertListToTree, so it stays null until a non-empty list arrives, yet bind
     * and click code dereference it.
     */
    private Tree tree;

    public IABCategoryAdapter(ArrayList<Category> categories, ArrayList<String> cat) {
        // Assigned before convertListToTree runs because that method reads it to pre-select child
        // nodes.
        if (cat != null) {
            selectedCategories = cat;
        }
        if (categories != null && categories.size() > 0) {
            iabCategories = categories;
            convertListToTree();
        }
        // Ids come from getItemId's uid hash, so rows keep their identity as entries are spliced
        // in and out.
        setHasStableIds(true);
    }

    /**
     * A null or empty list is ignored, leaving the previous list and tree in place; otherwise the
     * tree is rebuilt, and selections return to those from the constructor's ids.
     */
    public void setData(ArrayList<Category> categories) {
        if (categories != null && categories.size() > 0) {
            iabCategories = categories;
            convertListToTree();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return iabCategories != null ? !iabCategories.get(position).isChild ? HEADER : CHILD : HEADER;
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 only for an empty list; entries with equal uids get equal ids.
        return iabCategories.size() > 0 ? iabCategories.get(position).uid.hashCode() : -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == HEADER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_category_row_top_level, parent, false);
            holder = new IABCategoryHeaderViewHolder(v);
        } else if (viewType == CHILD) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_category_row_child_level, parent, false);
            holder = new IABCategoryChildViewHolder(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder != null) {
            final Category category = iabCategories.get(position);
            // Every row, header or child, is looked up in the tree by its Category, so each listed
            // entry needs a node there.
            Node node = tree.findNode(category);
            if (holder.getItemViewType() == HEADER) {
                IABCategoryHeaderViewHolder headerHolder = (IABCategoryHeaderViewHolder) holder;
                headerHolder.categoryName.setText(category.name);
                if (node.isExpanded()) {
                    headerHolder.categoryExpanded.setText("-");
                } else {
                    headerHolder.categoryExpanded.setText("+");
                }
                // Shows how many of this header's children are selected, e.g. "( 2 )" with two
                // checked, and nothing at zero.
                if (node.getChildSelectedCount() > 0) {
                    headerHolder.categoryCount.setText("( " + node.getChildSelectedCount() + " )");
                } else {
                    headerHolder.categoryCount.setText("");
                }

                // Re-attached on every bind because onViewRecycled clears header listeners.
                headerHolder.itemView.setOnClickListener(headerHolder.listener);
            } else {
                IABCategoryChildViewHolder childHolder = (IABCategoryChildViewHolder) holder;
                childHolder.categoryName.setText(category.name);
                childHolder.selectedItem.setChecked(node.isSelected());

                // Child rows keep their listener across recycling; onViewRecycled resets only
                // headers.
                childHolder.itemView.setOnClickListener(childHolder);
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder.getItemViewType() == HEADER) {
            ((IABCategoryHeaderViewHolder) holder).categoryName.setText("");
            ((IABCategoryHeaderViewHolder) holder).categoryCount.setText("");
            ((IABCategoryHeaderViewHolder) holder).categoryExpanded.setText("");
            ((IABCategoryHeaderViewHolder) holder).itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return iabCategories == null ? 0 : iabCategories.size();
    }

    /**
     * Every entry in iabCategories at call time becomes a direct child of the root, with one node
     * per entry of its subCategory.categories, which must be non-null.
     */
    private void convertListToTree() {
        if (iabCategories.size() > 0) {
            this.tree = new Tree();
            Node rootNode = new Node();
            tree.addRoot(rootNode);
            int len = iabCategories.size();
            for (int i = 0; i < len; i++) {
                Category category = iabCategories.get(i);
                ArrayList<Category> categoryArrayList = category.subCategory.categories;
                Node childNode = new Node();
                childNode.setCategory(category);
                int childrenLen = categoryArrayList.size();
                for (int j = 0; j < childrenLen; j++) {
                    Node subChildNode = new Node();
                    tree.addChild(childNode, subChildNode);
                    Category childCategory = categoryArrayList.get(j);
                    subChildNode.setCategory(childCategory);
                    // A child starts selected only if its uid appears in selectedCategories.
                    if (selectedCategories != null && selectedCategories.contains(childCategory.uid)) {
                        subChildNode.setSelected(true);
                    }
                }
                tree.addChild(tree.root, childNode);
            }
            // Makes the RecyclerView rebind every row against the new tree.
            notifyDataSetChanged();
        }
    }

    public ArrayList<String> getSelectedIds() {
        // Null when no tree has been built yet.
        return tree != null ? tree.getSelectedItems() : null;
    }

    class IABCategoryHeaderViewHolder extends RecyclerView.ViewHolder {

        final TextView categoryName, categoryCount, categoryExpanded;
        /**
         * Toggles the header by rebuilding a Category from the displayed name alone; both
         * tree.findNode and iabCategories.indexOf work from that name-only object.
         */
        public View.OnClickListener listener = new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Category category = new Category();
                category.name = (String)categoryName.getText();
                Node node = tree.findNode(category);
                if (node.isExpanded()) {
                    categoryExpanded.setText("+");
                    node.setIsExpanded(false);
                    int sizeOfChildren = node.getChildren().size();
                    // Collapse removes the entry right after the header once per child: a header
                    // at 3 with two children removes index 4 twice, dropping the rows that were at
                    // 4 and 5.
                    int position = iabCategories.indexOf(category);
                    for (int i = 0; i < sizeOfChildren; i++) {
                        iabCategories.remove(position + 1);
                    }
                    notifyDataSetChanged();
                } else {
                    categoryExpanded.setText("-");
                    node.setIsExpanded(true);
                    int sizeOfChildren = node.getChildren().size();
                    // Children go in order right after the header: a header at 3 with two children
                    // puts them at 4 and 5, pushing later rows down by two.
                    int position = iabCategories.indexOf(category);
                    // With no children only the sign changes; no data-set notification is sent.
                    if (sizeOfChildren > 0) {
                        ArrayList<Node> children = node.getChildren();
                        for (int i = 0; i < sizeOfChildren; i++) {
                            Node childNode = children.get(i);
                            iabCategories.add(position + 1 + i, childNode.getIabCategory());
                        }
                        notifyDataSetChanged();
                    }
                }
            }
        };

        public IABCategoryHeaderViewHolder(View itemView) {
            super(itemView);
            categoryName = (TextView) itemView.findViewById(R.id.category_name);
            categoryCount = (TextView) itemView.findViewById(R.id.number_selected_subcategories);
            categoryExpanded = (TextView) itemView.findViewById(R.id.ic_expanded_item);

            itemView.setOnClickListener(listener);

        }
    }

    /**
     * Clicking anywhere on a child row toggles the matching node's selection.
     */
    class IABCategoryChildViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView categoryName;
        final CheckBox selectedItem;

        public IABCategoryChildViewHolder(View itemView) {
            super(itemView);
            categoryName = (TextView) itemView.findViewById(R.id.category_name);
            selectedItem = (CheckBox) itemView.findViewById(R.id.child_selected);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Looks the node up from the displayed name only, as the header listener does.
            Category category = new Category();
            category.name = (String) categoryName.getText();

            Node node = tree.findNode(category);
            if (node.isSelected()) {
                node.setSelected(false);
            } else {
                node.setSelected(true);
            }
            // Rebinds all rows so both the checkbox and the parent header's selected count reflect
            // the toggle.
            notifyDataSetChanged();

        }

    }

}
