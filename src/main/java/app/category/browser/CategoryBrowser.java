/*
 * Abstract controller for a drill-down category list. loadCategory parses a menu string into a
 * CategoryNode tree, pushes the root onto the NodeStack and shows it. showNode recomputes a node's
 * layout state, wraps it in a new BrowserFragment backed by a CategoryListAdapter, swaps that
 * fragment into the list container and sets the toolbar title from the top of the stack.
 * Subclasses decide what picking a leaf means through onNodeSelected.
 */
package app.category.browser;

import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;

import app.contact.activity.ActionBarActivityBase;
import app.contact.activity.ActionToolbar;
import app.menu.Category;
import app.menu.Product;
import app.ui.AppLogger;

import com.lorvalix.R;
import com.weltatix.gson.GsonException;

public abstract class CategoryBrowser
{
    public final View view;
    public final ActionBarActivityBase activity; // The activity hosting the menu display.
    public BrowserFragment fragment;
    public final int[] menuItems; // The activity action menu item ids.
    /**
     * The path from the root to the node on screen; its top is what currentNode returns and what
     * the title shows.
     */
    public NodeStack stack;

    public abstract boolean isSelectable();
    public boolean canGoBack(){return false;};
    public abstract void onNodeSelected(CategoryNode node, int position);
    public void onNodeChanged(){};

    public CategoryBrowser(ActionBarActivityBase activity, final int[] items)
    {
        this.activity = activity;
        menuItems = items;
        LayoutInflater from = activity.getLayoutInflater();
        view = from.inflate(R.layout.fragment_browser_category, null);
        stack = new NodeStack();
    }

    /**
     * If parsing fails, the error is logged and ignored, and the stack and screen stay as they
     * were. The root gets an empty category id and no image, and each top-level category becomes
     * its child.
     */
    public void loadCategory(String menu)
    {
        try {
            Product product = Product.parse(menu);

            CategoryNode rootNode = new CategoryNode(this, product.title, "", "", null, product.span, product.rectangle , product.shape, product.categorySort,product.leafOptions,"",product.font, product.settings);
            CategoryNode node = rootNode;
            for (Category category : product) {
                CategoryNode categoryNode = new CategoryNode(this, category);
                node.addChild(categoryNode);
            }

            // The root is pushed before showNode because updateTitle reads the title from the top
            // of the stack.
            stack.nodes.push(rootNode);
            showNode(rootNode);
        } catch (GsonException e) {
            AppLogger.logIgnored(e);
        }
    }

    public final CategoryNode currentNode()
    {
        return stack.nodes.peek();
    }

    public final void updateTitle()
    {
        ActionToolbar toolbar = activity.getToolbar();
        if (toolbar != null) {
            CategoryNode currentNode = currentNode();
            toolbar.setTitle(currentNode.title);
        }
    }

    /**
     * Callers must push node onto the stack first, as onItemLongClick does; otherwise the toolbar
     * shows the title of whatever node was on top before.
     */
    public final void showNode(CategoryNode node)
    {
        node.updateState(this);
        fragment = new BrowserFragment();
        fragment.browser = new CategoryListAdapter(this, node);
        FragmentTransaction beginTransaction = activity.getSupportFragmentManager().beginTransaction();
        beginTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        beginTransaction.replace(R.id.listContainer, fragment, null);
        // Allows the commit even after the activity has saved its state, at the cost that this
        // swap can be lost if that state is restored.
        beginTransaction.commitAllowingStateLoss();
        updateTitle();
    }
}
