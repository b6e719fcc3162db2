/*
 * Runs a catalog browser screen as a stack of levels, each level a CatalogItem shown in a new
 * CatalogFragment with its own CatalogAdapter. loadCatalog parses JSON into a root item with one
 * child per category and pushes it. pushLevel and goBack then move through the stack, each time
 * replacing the fragment, updating the title and setting search and sort menu visibility. The root
 * at index 0 supplies the default leaf layout and sort settings that showLevel and openItem read,
 * so a root must be pushed before either runs.
 */
package app.cart.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import app.contact.activity.ActionToolbar;
import app.library.tree.FilterNode;
import app.menu.Category;
import app.menu.Product;
import app.poll.vote.PollStateView;
import app.sort.dialog.SortOrder;
import app.token.Token;
import app.ui.AppLogger;
import app.ui.util.ActivityLauncher;

import com.lorvalix.R;
import com.lorvalix.view.selector.catalog.CatalogBrowser;
import com.lorvalix.view.selector.catalog.CatalogItemBrowser;
import com.weltatix.gson.GsonException;

import java.util.HashMap;
import java.util.Map;

public class CatalogPresenter {

    public final CatalogBrowser browser;

    public final View rootView;
    public CartSummary selectionConfig;
    public UndoStack navStack;
    public CatalogFragment listFragment;
    public Map<Token,PollStateView> imageCache = new HashMap<>();

    public CatalogPresenter(CatalogBrowser browser) {
        this.browser = browser;
        rootView = this.browser.getLayoutInflater().inflate(R.layout.fragment_browser_catalog,null);
        // Starts empty; peekLevel and rootLevel return null until loadCatalog pushes the root.
        navStack = new UndoStack();
        selectionConfig = new CartSummary(this, this.browser.maxSelection, this.browser.singleQtyMode);
    }

    public void onStop() {
    }

    /**
     * Reloads the current list's adapter if one exists, then refreshes the selection summary and
     * the title.
     */
    public void release() {
        if (listFragment != null) listFragment.presenter.reload();
        selectionConfig.updateSummary();
        updateTitle();
    }

    public void loadCatalog(String catalogJson) {
        try {
            // A parse failure is logged and ignored, leaving the stack unchanged, which is empty
            // on a first load.
            Product product = Product.parse(catalogJson);
            // The root carries product-wide settings such as font, sort and leaf options, and its
            // children are built one per category by iterating the product.
            CatalogItem rootItem = new CatalogItem(product.title,"","",null,product.span,
                    product.rectangle,product.shape,product.categorySort,product.search,"","",product.leafOptions,
                    0L,product.font,product.settings);
            for (Category category : product) {
                CatalogItem item = new CatalogItem(this, category);
                rootItem.addChild(item);
            }
            // Pushed as a category level (forItem false), so its childList decides sort
            // visibility.
            pushLevel(rootItem, false);
        } catch (GsonException e) {
            AppLogger.logIgnored(e);
        }
    }

    public final CatalogItem peekLevel() {
        return navStack.levels.isEmpty() ? null : navStack.levels.peek();
    }

    public boolean goBack() {
        // Keeps at least the root: with one level nothing is popped and false is returned, so the
        // caller can handle back itself.
        if (navStack.levels.size() > 1) {
            navStack.levels.pop();
            CatalogItem item = peekLevel();
            // The previous level is rebuilt in a new fragment with forItem false, however it was
            // first shown.
            showLevel(item, false);
            browser.getToolbar().setMenuItemVisible(R.id.menu_search, item.isSearch());
            browser.getToolbar().setMenuItemVisible(R.id.menu_sort, item.hasValue);
            return true;
        }
        return false;
    }

    public final void updateTitle() {
        ActionToolbar actionToolbar = browser.getToolbar();
        if (actionToolbar != null)
            actionToolbar.setTitle(peekLevel() == null ? "" : peekLevel().name);
    }

    public CatalogItem rootLevel() {
        return navStack.levels.isEmpty() ? null : navStack.levels.get(0);
    }

    public void pushLevel(CatalogItem item, Boolean forItem) {
        // The push must come first, because on the first push showLevel calls rootLevel(), which
        // is null on an empty stack.
        navStack.levels.push(item);
        showLevel(item, forItem);
        ActionToolbar toolbar = browser.getToolbar();
        // Item levels check altChildList and category levels check childList; the search toolbar's
        // sort entry shows only when that list is non-empty.
        boolean visible = forItem ? (item.altChildList.size() > 0) : (item.childList.size() > 0);
        Toolbar searchToolbar = toolbar.searchToolbar;
        if (searchToolbar != null) {
            MenuItem menuItem = searchToolbar.getMenu().findItem(R.id.menu_sort);
            menuItem.setVisible(visible);
        }
        // The main toolbar's search and sort entries follow the level's own isSearch and hasValue
        // flags.
        browser.getToolbar().setMenuItemVisible(R.id.menu_search, item.isSearch());
        browser.getToolbar().setMenuItemVisible(R.id.menu_sort, item.hasValue);
    }

    public final void showLevel(CatalogItem level, boolean forItem) {
        // Item levels take their span from the root's default sort, while other levels keep their
        // own layoutMode.
        level.updateLayout(forItem, forItem ? rootLevel().getDefaultSort().leafSpan : level.layoutMode);
        // Item levels and levels with a value use the root's leaf sort order; every other level
        // stays NATURAL.
        SortOrder sortOrder = forItem || level.hasValue ? SortOrder.fromCode(rootLevel().getDefaultSort().leafSortOrder) : SortOrder.NATURAL;
        SortOrder sortDirection = !level.hasValue ? SortOrder.fromCode(rootLevel().imageUrl) : SortOrder.NATURAL;
        // Each show builds a new fragment and adapter, and the transaction replaces the previous
        // fragment rather than reusing it.
        listFragment = new CatalogFragment();
        listFragment.presenter = new CatalogAdapter(this, level, forItem, browser.singleQtyMode, sortDirection, sortOrder);
        FragmentTransaction ft = browser.getSupportFragmentManager().beginTransaction();
        // fade transition
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.listContainer, listFragment, null);
        ft.commit();
        updateTitle();
    }

    public void applySearch(String searchQuery) {
        ((FilterNode)listFragment.presenter.dataSource).setQuery(searchQuery);
        // The query is set at once, but the list refresh runs 300 ms later through a Handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() { listFragment.presenter.refresh(); }
        }, 300);
    }

    public void openItem(CatalogItem catalogItem, boolean forItem) {
        // A null checked flag marks a category, which is recorded as the browser's current one and
        // opened in a new catalog view; any other item opens a detail browser only when the root's
        // leafOpenDetail is set.
        if (catalogItem.checked == null) {
            browser.currentCategory = catalogItem;
            ActivityLauncher.openCatalogView(browser,browser.channelId,catalogItem.key,browser.maxSelection,false);
        } else {
            CatalogItem rootLevel = rootLevel();
            boolean nextOpens = rootLevel.getDefaultSort().leafOpenDetail;
            if (nextOpens) {
                CatalogStore catalogStore = CatalogStore.getInstance();
                CatalogItem currentLevel = peekLevel();
                // The shared store gets the list that matches the current view mode plus the cart
                // entries, so the detail browser can page through the same items.
                catalogStore.items = !forItem ? currentLevel.childList : currentLevel.altChildList;
                catalogStore.setEntries(selectionConfig.cart.getEntries());
                String cartMode = rootLevel.getDefaultSort().leafCart;
                CatalogItemSet items = catalogStore.items == null ? CatalogStore.sharedItems : catalogStore.items;
                // The position is the item's index by key, read from sharedItems when the store's
                // list is null; indexOf gives -1 if the key is absent.
                int position = items.keys.indexOf(catalogItem.key);
                // The detail browser starts only when ensureGranted returns true, and its result
                // returns under request code 1059.
                if (ActivityLauncher.ensureGranted((Activity) browser, 1028)) {
                    Intent intent = new Intent(browser, CatalogItemBrowser.class);
                    intent.putExtra("itemMaxSelection", selectionConfig.flags);
                    intent.putExtra("itemCurrentPosition", position);
                    intent.putExtra("singleQtyMode", browser.singleQtyMode);
                    intent.putExtra("categoryLeafCartMode", cartMode);
                    browser.startActivityForResult(intent, 1059);
                }
            }
        }
    }
}
