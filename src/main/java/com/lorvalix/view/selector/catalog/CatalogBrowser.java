/*
 * Runs a catalog picker screen. registerActions reads the channel, the selection limit, the
 * category payload and any earlier selection from the launching intent, then builds a
 * CatalogPresenter; onPrepareReceivers depends on those fields and loads the first payload into
 * the presenter. The presenter keeps navigation as a stack of levels. currentCategory marks a
 * category whose leaf results are being fetched, and populateCategories turns delivered
 * DetailModel results into CatalogItem children, either for the top level (search) or for
 * currentCategory. Search text and sort order are held here and reapplied after the list is
 * rebuilt. done returns the cart entries to the caller or passes the intent to the shared-post
 * path.
 */
package com.lorvalix.view.selector.catalog;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import app.client.core.App;
import app.ui.util.ActivityLauncher;
import app.contact.activity.ActionToolbar;
import app.ui.selector.BaseActivity;
import app.cart.view.CatalogItem;
import app.cart.view.CatalogPresenter;
import app.cart.view.DetailModel;
import app.cart.view.ProductPrice;
import app.sort.dialog.SortDialog;
import app.sort.dialog.SortOrder;
import app.chat.forward.CatalogCategoryResult;
import app.ui.AndroidUtils;
import app.menu.Category;
import app.menu.LeafOptions;
import app.menu.Product;
import app.poll.vote.PollState;
import app.util.TextUtils2;
import app.token.Token;

import com.lorvalix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CatalogBrowser extends BaseActivity implements CatalogCategoryResult.CatalogCategoryListener,
        ActionToolbar.DoneAction, ActionToolbar.SearchListener, ActionToolbar.SortAction {

    /**
     * Filled from the "singleQtyMode" extra in registerActions.
     */
    public String singleQtyMode = null;
    /**
     * Last query received by onSearchQueryChanged. setSortOrder, handleActivityResult and
     * populateCategories reapply it after the list is rebuilt.
     */
    public String searchText;
    public Token contactId;
    public Token channelId;
    /**
     * Non-null only while a single category is being browsed. onBackPressed and deliver clear it,
     * and onSearchToggled acts only while it is null.
     */
    public CatalogItem currentCategory;
    public CatalogPresenter controller;
    /**
     * Read from the intent in registerActions, defaulting to 1 when the extra is absent, and
     * passed on whenever a catalog view is opened.
     */
    public int maxSelection;
    /**
     * Deserialized from the "categoryBuilderJson" extra; onPrepareReceivers reads only its first
     * element.
     */
    public List<Product> categories;
    /**
     * Seeded from the root level's default leaf sort in onPrepareReceivers and replaced by
     * setSortOrder; the sort dialog opens with it preselected.
     */
    public SortOrder sortOrder;

    /**
     * The sort dialog's way back to this screen: the picked order is applied through applySort.
     */
    public static class SortListener implements SortDialog.SortDialogListener {
        public final CatalogBrowser browser;

        public SortListener(CatalogBrowser browser) {
            this.browser = browser;
        }
    }

    /**
     * Shortcut to set the sort order
     */
    public static void applySort(CatalogBrowser self, String sortOrder) {
        // Delegates to setSortOrder, which stores the order even when no list fragment exists yet,
        // so a later dialog still opens with it.
        self.setSortOrder(sortOrder);
    }

    /**
     * Show the sort dialog
     */
    @Override
    public void sort() {
        // Focus is cleared and the keyboard hidden before the dialog opens, so the soft keyboard
        // does not stay up behind it.
        this.getToolbar().searchView.clearFocus();
        AndroidUtils.hideKeyboard((Activity) this);
        // When no single category is being browsed, the dialog gets whatever level is on top of
        // the presenter's stack.
        CatalogItem topLevel = currentCategory == null ? this.getRootCategory() : currentCategory;
        final SortDialog sortDialog = new SortDialog(this, topLevel, sortOrder, new SortListener(this));
        sortDialog.show();
    }

    /**
     * Done Button Search Confirmation
     */
    @Override
    public void onSearchAction() {
        done();
    }

    /**
     * Done Button Action
     */
    @Override
    public void done() {
        // The launching intent is reused as the result, so extras the caller supplied go back
        // along with the selection.
        final Intent data = getIntent();
        final Token shareId   = ActivityLauncher.parseJidExtra(getIntent(), "EvraLioId");
        final Token shareChat = ActivityLauncher.parseJidExtra(getIntent(), "ChatId");

        // Both share ids must be present for the shared-post path. There the screen finishes only
        // when handleSharedPost reports true; otherwise it stays open.
        if (shareId != null && shareChat != null) {
            if (ActivityLauncher.handleSharedPost(this, shareId, shareChat, null, data)) {
                this.finish();
            }
        } else {
            // registerActions removed the incoming "Selection" extra, so when the cart returns
            // null the result carries no selection at all.
            List cart = controller.selectionConfig.cart.getEntries();
            if (cart != null) {
                data.putParcelableArrayListExtra("Selection", new ArrayList<>(cart));
            }
            this.setResult(Activity.RESULT_OK, data);
            this.finish();
        }
    }

    /**
     * Perform live search
     */
    @Override
    public void onSearchQueryChanged(final String query) {
        // The filter is applied before the text is stored. searchText keeps the last query for
        // later re-filtering.
        controller.applySearch(query);
        searchText = query;
    }

    /**
     * Handle incoming broadcast
     */
    @Override
    public void onBroadcast(final Intent intent) {
        final String action = intent.getAction();

        if ("RefreshFacet".equals(action)) {
            // The facet refresh releases the presenter only when the contact id decoded from the
            // broadcast matches the one captured in registerActions.
            if (Token.equalsNullSafe(ActivityLauncher.jidFromFile(intent.getStringExtra("ContactId")), contactId)) {
                controller.release();
            }
        } else if ("RefreshImage".equals(action)) {
            File file = new File(intent.getStringExtra("fileInfo"));

            // The list fragment may not exist yet; the title is refreshed either way.
            if (controller.listFragment != null) {
                controller.listFragment.presenter.clearDownload(file);
            }

            controller.updateTitle();
        } else if ("CatalogItemListRefresh".equals(action)) {
            // close an open search shortly after the item list was refreshed
            if (!intent.getBooleanExtra("Status", false)) {
                // The Handler binds to the looper of the thread handling the broadcast, and the
                // close runs 300 ms later.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final ActionToolbar toolbar = getToolbar();

                        // The toolbar is looked up again when the delayed task runs, because it
                        // may be gone by then, and search is closed only if it is still visible.
                        if (toolbar != null) {
                            if (toolbar.isSearchVisible()) {
                                toolbar.closeSearch();
                            }
                        }
                    }
                }, 300);
            }
        }
    }

    /**
     * Load the catalog and open the first category when it is the only one
     */
    @Override
    public void onPrepareReceivers() {
        // Runs after registerActions has set controller and categories, since both are used below
        // without null checks.
        super.onPrepareReceivers();
        Product entry = categories.get(0);

        // An empty or null JSON payload shows the nothing-to-see toast and closes the screen
        // before anything is loaded.
        if (TextUtils2.isNullOrEmpty(entry.toJsonString())) {
            AndroidUtils.showToast(R.string.str_nothing_to_see);
            finish();
            return;
        }

        controller.loadCatalog(entry.toJsonString());

        // Descent happens only when the payload has exactly one category. With no subcategories it
        // becomes currentCategory and a leaf view is opened with search false; otherwise it is
        // pushed as a level. With two or more, the root stays on screen.
        if (entry.size() == 1) {
            Category category = entry.iterator().next();

            // go deeper to leaf if only leaf category exists
            if (category.size() == 0) {
                currentCategory = new CatalogItem(controller, category);
                ActivityLauncher.openCatalogView(this, channelId, currentCategory.key, maxSelection, false);
            } else {
                controller.pushLevel(new CatalogItem(controller, category), false);
            }
        }

        // The default order is read from the root level only after loadCatalog has run.
        sortOrder = SortOrder.fromKey(controller.rootLevel().getDefaultSort().leafSortOrder);
    }

    /**
     * Finish this activity
     */
    @Override
    public void finish() {
        // The keyboard is hidden on every exit path, including done, the empty-payload exit and
        // the back path.
        AndroidUtils.hideKeyboard((Activity) this);
        super.finish();
    }

    /**
     * Set the sorting order of the list
     */
    public final void setSortOrder(String sortOrder) {
        this.sortOrder = SortOrder.fromKey(sortOrder);

        // Without a list fragment only the field changes. With one, the new sorter is set, items
        // are re-sorted, and the current search is reapplied so the visible filter matches
        // searchText.
        if (controller.listFragment != null) {
            controller.listFragment.presenter.alternateSorter = this.sortOrder;
            controller.listFragment.presenter.sortItems();
            controller.applySearch(searchText);
        }
    }

    /*
     * Get the category on top of the presenter's levels
     */
    public CatalogItem getRootCategory() {
        return controller.peekLevel();
    }

    /**
     * Get the channel id
     */
    public Token getChannelId() {
        return channelId;
    }

    /**
     * Close the search, go one level back or leave the activity
     */
    @Override
    public void onBackPressed() {
        // Back is handled in this order: an open search closes first, then one level is popped,
        // and only at the root does the screen exit.
        if (getToolbar().isSearchVisible()) {
            getToolbar().closeSearch();
        } else {
            if (controller.goBack()) {
                // goBack returning true means a level was popped, so no single category is being
                // browsed any more.
                currentCategory = null;
            } else {
                // The screen is cancelled with the launching intent as result data.
                setResult(Activity.RESULT_CANCELED, getIntent());
                super.onBackPressed();
            }
        }
    }

    /**
     * Handle menu selection
     */
    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sort:
                return true;

        }

        return super.onMenuItemClick(item);
    }

    /**
     * Get the max selection for this type
     */
    public int getMaxSelection() {
        return maxSelection;
    }

    /**
     * Configure the intent filter
     */
    @Override
    public void registerActions(final IntentFilter filter) {
        // Deliveries from CatalogCategoryResult reach this activity through deliver.
        registerPageHandler(new CatalogCategoryResult());
        filter.addAction("RefreshFacet");
        filter.addAction("RefreshPoll");
        filter.addAction("RefreshImage");
        filter.addAction("CatalogItemListRefresh");

        Intent intent = getIntent();
        channelId = ActivityLauncher.parseJidExtra(intent, "channelId");
        maxSelection = intent.getIntExtra("maxSelection", 1);
        categories = (ArrayList<Product>) intent.getSerializableExtra("categoryBuilderJson");
        singleQtyMode = intent.getStringExtra("singleQtyMode");

        contactId = ActivityLauncher.getSingleUserId();
        // Any selection passed in seeds the shared catalog store. The extra is then removed so the
        // intent that done returns carries only the current cart.
        ArrayList selection = intent.getParcelableArrayListExtra("Selection");
        App.instance.catalogStore.setEntries(selection);
        intent.removeExtra("Selection");

        // configure presenter and load data
        controller = new CatalogPresenter(this);
        // The presenter is created after the store is seeded, and its root view becomes the
        // content view.
        controller.selectionConfig.updateSummary();
        setContentView(controller.rootView);
    }

    /**
     * Setup the toolbar
     */
    @Override
    public void createToolbar(int menuId) {
        super.createToolbar(menuId);
        getToolbar().setMenuItemVisible(R.id.menu_done, false);
        getToolbar().applyStyle(ActionToolbar.ToolbarStyle.SECONDARY);
        // Before any level is loaded, peekLevel is null and the title text is empty.
        String title = controller.peekLevel() == null ? "" : controller.peekLevel().name;
        // The top level's own name is never displayed: an empty name with currentCategory set
        // shows currentCategory's name, and every other case shows the generic catalog string.
        getToolbar().setTitle(TextUtils2.isNullOrEmpty(title) && currentCategory != null ? currentCategory.name : getString(R.string.str_catalog));
        getToolbar().autoFocusSearch = false;
    }

    /**
     * Get activity result
     */
    @Override
    public void handleActivityResult(int requestCode, final Intent data) {
        // With null data both branches are skipped and only super runs.
        if (data != null) {

            // For request 1059 the list is rebuilt and any search text reapplied. It returns
            // early, so super is not called for this code.
            if (requestCode == 1059) {
                controller.release();

                if (!TextUtils2.isNullOrEmpty(searchText)) {
                    controller.applySearch(searchText);
                }

                return;
            } else if (requestCode == 1073) {
                // For request 1073 the returned selection, possibly null, replaces the store's
                // entries before the list is rebuilt.
                int selectionStatus = data.getIntExtra("Status", 0);
                List selection = data.getParcelableArrayListExtra("Selection");
                App.instance.catalogStore.setEntries(selection);
                controller.release();

                // Status 1 with a non-empty selection confirms the picker immediately. A null
                // selection list does not confirm it.
                if (selection != null && !selection.isEmpty() && selectionStatus == 1) {
                    done();
                }
            }
        }

        // Reached for every request except 1059 with data.
        super.handleActivityResult(requestCode, data);
    }

    /**
     * Handle search activation/deactivation
     * - React on switch to search mode
     */
    @Override
    public void onSearchToggled(boolean searchActive) {
        // Toggling reacts only at the root, when no single category is being browsed.
        if (currentCategory == null) {

            if (!searchActive) {
                CatalogItem category = this.getRootCategory();

                // A top level with no alternate children yet triggers a catalog view in search
                // mode, and the same level is then pushed as a search level.
                if (category.altChildList.size() == 0) {
                    ActivityLauncher.openCatalogView(this, getChannelId(), getRootCategory().key, getMaxSelection(), true);
                }

                if (controller != null) {
                    controller.pushLevel(category, true);
                }
            } else {
                // Activating search pops one level through the presenter.
                controller.goBack();
            }
        }
    }

    /**
     * Populate the list with categories
     *
     * @param intent             the incoming intent
     * @param categoryDetailList the category list
     */
    @Override
    public synchronized void deliver(final Intent intent, boolean recurse, final List<DetailModel> categoryDetailList) {
        Token.parseTokenOrNull(intent.getStringExtra("categoryId"));

        // A true recurse populates from the delivered details, with the intent's "isSearch" extra
        // becoming populateCategories' recurse flag. False clears currentCategory and shows the
        // nothing-to-see toast.
        if (recurse) {
            populateCategories(categoryDetailList, intent.getBooleanExtra("isSearch", false));
        } else {
            currentCategory = null;
            AndroidUtils.showToast(R.string.str_nothing_to_see);
        }
    }

    /**
     * Convert category details into a list of models
     *
     * @param details   the details list
     * @param recurse   should the category be added as a child or level
     */
    public final void populateCategories(List<DetailModel> details, boolean recurse) {
        List<CatalogItem> children = new ArrayList<>();
        // The flags are OR-ed over every detail, so a single highlighted or ranged result marks
        // the whole parent. Items dropped by the filter below still count.
        boolean selected = false;
        boolean expanded = false;

        for (DetailModel detail : details) {
            PollState cache = (PollState) detail.source;
            // Each result's source is cached by creator id. The cast assumes every detail source
            // is a PollState.
            controller.imageCache.put(cache.getCreatorId(), cache);

            // default leaf options for each result item
            LeafOptions leafOptions = new LeafOptions(1, "", SortOrder.NATURAL.key, "", null, false, false);

            // The creator id doubles as the item key, which CatalogItemBrowser later parses to
            // look up cart entries.
            CatalogItem model = new CatalogItem(detail.title, detail.labelText, detail.subtitle, false,
                    detail.files, null, 3, false, "", SortOrder.NATURAL.key,
                    false, cache.getCreatorId().toString(),
                    detail.entries, detail.details, leafOptions, cache.getCreationTime(), detail.count,
                    null, null);

            // The raw source is kept on the model; CatalogItemBrowser builds unit options and cart
            // entries from it.
            model.viewState = detail.source;
            model.expanded = detail.highlighted;
            model.selected = detail.hasRange;
            expanded = expanded || model.expanded;
            selected = selected || model.selected;

            // filter sold out items
            List<ProductPrice> nodes = model.nodes;
            // The hide flag is re-read from the root level's default sort for each detail.
            boolean hideSoldOut = controller.rootLevel().getDefaultSort().leafHideSoldOut;
            boolean itemRemoved = false;

            // When the flag is set, only prices whose isUnlimited() is false are kept. If none
            // remain, for example two prices both unlimited or no prices at all, the item is left
            // out of children.
            if (hideSoldOut) {
                List<ProductPrice> newList = new ArrayList<>();

                for (ProductPrice price : nodes) {
                    if (!price.isUnlimited()) {
                        newList.add(price);
                    }
                }

                itemRemoved = newList.size() == 0;
                nodes = newList;
                model.nodes = nodes;
            }

            if (!itemRemoved) {
                children.add(model);
            }
        }

        // In search mode results are appended to the top level's alternate child list without
        // clearing it, the list is rebuilt, and the sort item shows only when results exist.
        if (recurse) {
            final CatalogItem parent = getRootCategory();
            parent.selected = selected;
            parent.expanded = expanded;

            for (CatalogItem model : children) {
                parent.altChildList.addItem(model);
            }

            controller.release();
            ActionToolbar actionBar = getToolbar();
            boolean resultsAvailable = children.size() > 0;
            Toolbar searchToolbar = actionBar.searchToolbar;

            if (searchToolbar != null) {
                searchToolbar.getMenu().findItem(R.id.menu_sort).setVisible(resultsAvailable);
            }

            if (!TextUtils2.isNullOrEmpty(searchText)) {
                controller.applySearch(searchText);
            }
        } else if (currentCategory != null && controller != null && children.size() > 0) {
            currentCategory.selected = selected;
            currentCategory.expanded = expanded;
            currentCategory.addChildren(children);
            controller.pushLevel(currentCategory, false);
        } else {
            // Reached when there are no surviving results, or when outside search with no
            // currentCategory or presenter.
            AndroidUtils.showToast(R.string.str_nothing_to_see);
        }
    }
}
