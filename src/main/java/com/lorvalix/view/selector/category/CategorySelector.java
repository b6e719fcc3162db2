/*
 * Lets the user pick one node from a category tree supplied as JSON in a launch extra, and reopens
 * the tree at the node picked last time for the same facet. The chosen key is saved in the
 * preference store under the facet token's string, and the next launch reads it back to push that
 * node's ancestors onto the navigation stack. Picking a node returns categoryId and categoryName,
 * and back moves up the stack before leaving.
 */
package com.lorvalix.view.selector.category;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.GridLayoutManager;

import app.ui.selector.BaseActivity;
import app.contact.activity.ActionToolbar;
import app.category.browser.CategoryBrowser;
import app.category.browser.CategoryListAdapter;
import app.category.browser.NodeStack;
import app.category.browser.CategoryNode;
import app.category.browser.BrowserFragment;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;

import java.util.Iterator;
import java.util.LinkedList;

public class CategorySelector extends BaseActivity {

    public CategoryBrowser categoryBuilder;
    public Token categoryFacetId;

    @Override
    public void registerActions(IntentFilter receiverFaucet) {
        receiverFaucet.addAction("RefreshFacet");
        Intent intent = getIntent();
        categoryFacetId = ActivityLauncher.parseJidExtra(intent, "categoryFacetId");
        // Both extras are required; if either is missing, an exception is thrown before any view
        // is built.
        if (categoryFacetId == null) throw new RuntimeException("CategoryFacetId cannot be null");
        String catalogJson = intent.getStringExtra("categoryBuilderJson");
        if (catalogJson == null) throw new RuntimeException("Category JSON is null");
        categoryBuilder = new CategoryBrowser(this, null) {
            @Override
            public void onNodeSelected(CategoryNode selectedNode, int position) {
                String categoryId = selectedNode.key;
                // Saving the key here is what lets the restore step below reopen this branch on
                // the next launch.
                ActivityLauncher.getPrefStore().putString2(categoryFacetId.toString(), categoryId);
                // The result reuses the launch intent, so the caller gets its own extras back plus
                // the key and the node's path.
                Intent data = CategorySelector.this.getIntent();
                data.putExtra("categoryId", categoryId);
                StringBuilder path = new StringBuilder();
                selectedNode.appendPath(path);
                data.putExtra("categoryName", path.toString());
                CategorySelector.this.setResult(Activity.RESULT_OK, data);
                CategorySelector.this.finish();
            }

            @Override
            public boolean isSelectable() {
                return true;
            }
        };
        setContentView(categoryBuilder.view);
        categoryBuilder.loadCategory(catalogJson);
        String selectedCategoryId = ActivityLauncher.getPrefStore().getString2(categoryFacetId.toString());
        if (selectedCategoryId != null) {
            CategoryNode node = null;
            NodeStack stack = categoryBuilder.stack;
            // The first stack entry after loadCategory serves as the root for the lookup. If the
            // saved id is not found, no node is returned and the tree stays at its start.
            CategoryNode root = stack.nodes.isEmpty() ? null : stack.nodes.get(0);
            if (root != null) node = root.findNode(selectedCategoryId);
            if (node != null) {
                // Push parents to the stack
                LinkedList<CategoryNode> ancestors = new LinkedList<>();
                node.collectAncestors(ancestors);
                // The ancestor list is walked from its end, and nodes without a parent are
                // skipped, so the root already on the stack is not pushed a second time.
                Iterator<CategoryNode> it = ancestors.descendingIterator();
                while (it.hasNext()) {
                    CategoryNode ancestor = it.next();
                    if (ancestor.parent != null) {
                        categoryBuilder.stack.nodes.push(ancestor);
                        categoryBuilder.showNode(ancestor);
                    }
                }
            }
        }
    }

    @Override
    public void onBroadcast(Intent signal) {
        if ("RefreshFacet".equals(signal.getAction())) {
            Token contactId = ActivityLauncher.pollIdFromString(signal.getStringExtra("ContactId"));
            // Only a refresh for this facet matters. The span count and data are reloaded from the
            // current node before the grid redraws and the title updates.
            if (Token.equalsNullSafe(contactId, categoryFacetId)) {
                BrowserFragment fragment = categoryBuilder.fragment;
                if (fragment != null) {
                    CategoryListAdapter grid = fragment.browser;
                    ((GridLayoutManager) grid.recyclerView.getLayoutManager()).setSpanCount(grid.node.spanCount);
                    grid.setDataSource(grid.node);
                    grid.refresh();
                }
                categoryBuilder.updateTitle();
            }
        }
    }

    @Override
    public void onBackPressed() {
        NodeStack stack = categoryBuilder.stack;
        boolean navigatedBack = false;
        // Back pops one level while more than one node is on the stack; for example, [root, A, B]
        // then shows A. With only the root left, the normal back handling runs.
        if (stack.nodes.size() > 1) {
            stack.nodes.pop();
            categoryBuilder.showNode(categoryBuilder.currentNode());
            navigatedBack = true;
        }
        if (!navigatedBack) {
            super.onBackPressed();
        }
    }

    @Override
    public void createToolbar(int home) {
        super.createToolbar(home);
        // Selection ends through onNodeSelected, so the done item is hidden, and the title follows
        // the node currently shown.
        getToolbar().setMenuItemVisible(R.id.menu_done, false);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        getToolbar().setTitle(categoryBuilder.currentNode().title);
    }
}
