/*
 * Shows the child items of one catalog level as a grid in a RecyclerView and lets the user choose
 * quantities for them. The column count comes from the root level's leafSpan when global is set,
 * and from the level's layoutMode otherwise. The constructor builds a lazily sorted loader and
 * wraps it in a CatalogFilter so search terms narrow the rows; sortItems and reload replace that
 * data source and refresh. onBindViewHolder fills each cell from the level's flags and from the
 * item's cart entry. selectItem writes into the shared host.selectionConfig cart, and
 * queueDownload and clearDownload track pending image downloads so the waiting row can be redrawn.
 */
package app.cart.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.ui.selector.BaseSelectorLoader;
import app.dialog.PreloadScrollListener;
import app.library.tree.FilterNode;
import app.library.tree.Item;
import app.library.tree.SearchableItem;
import app.menu.AspectRatio;
import app.menu.LeafOptions;
import app.poll.vote.PollState;
import app.sort.dialog.SortOrder;
import app.sync.task2.PhotoDownloadTask;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.AndroidUtils;
import app.ui.util.ActivityLauncher;
import app.util.ArrayUtils;
import app.util.SortedStringSet;
import app.util.TextUtils2;

import com.lorvalix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CatalogAdapter extends SelectableAdapter implements SelectableAdapter.SelectionListener {
    public final boolean global;
    public final CatalogPresenter host;
    public final String currencyCode;
    /**
     * Maps the absolute path of each queued image download to the adapter position that shows it.
     * queueDownload adds entries and clearDownload removes them; if the same path is queued twice,
     * the later position replaces the earlier one.
     */
    public Map<String, Integer> fileIndexes = new HashMap<>();

    public String searchQuery;
    public SortOrder defaultSorter, alternateSorter;
    public final CatalogItem category;

    /**
     * Instantiates the adapter for the given level.
     * @param host the catalog presenter
     * @param category the level containing the products
     * @param global <code>true</code> if the level is the global list
     *                   containing all products in a category.
     */
    public CatalogAdapter(CatalogPresenter host, CatalogItem category, boolean global,
                   String searchQuery, SortOrder defaultSorter, SortOrder alternateSorter) {
        super(host.browser, R.layout.base_list_view, null);

        this.global = global;
        this.host = host;
        this.category = category;
        this.searchQuery = searchQuery;
        this.defaultSorter = defaultSorter;
        this.alternateSorter = alternateSorter;
        // Read once from the root level's default LeafOptions and passed to bindQuantityView for
        // every cell and by the unit picker.
        currencyCode = host.rootLevel().getDefaultSort().leafCart;

        // The sorter fields are assigned above because the loader's refresh reads them when it
        // first builds its list.
        BaseSelectorLoader itemSource = createItemSource(category);
        setDataSource(new CatalogFilter(this, itemSource));
    }

    /**
     * A global adapter lists the level's altChildList and any other adapter lists its childList.
     * The list reference is captured when the loader is created, so sortItems and reload call this
     * again to get a loader that sorts anew.
     */
    public final BaseSelectorLoader createItemSource(CatalogItem level) {
        final CatalogItemSet children = global ? level.altChildList : level.childList;

        return new BaseSelectorLoader() {
            @Override
            public void loadItems(List<SearchableItem> results) {
                for (Item item : children) {
                    // Each child is cast to CatalogItem, and its name becomes the searchable label
                    // that CatalogFilter lowercases and matches.
                    results.add(new SearchableItem(item, ((CatalogItem) item).name));
                }
            }
            // Builds and sorts the item list once, on first access
            @Override
            public void refresh() {
                if (items == null) {
                    items = new ArrayList<SearchableItem>();
                    loadItems(items);
                    // Levels that hold values (hasValue) sort with alternateSorter and all others
                    // with defaultSorter. The field is read at this point, so a changed sorter
                    // only applies once a new loader refreshes.
                    Collections.sort(items, category.hasValue ? alternateSorter : defaultSorter);
                }
            }
        };
    }

    @Override
    public void handleIntent(Intent intent) {
    }

    @Override
    public void onItemLongClick(SelectableViewHolder viewHolder, int position, boolean isChecked) {
        CatalogItem item = (CatalogItem) getSelectableItem(position);

        // A long press on an item with no children opens it. Otherwise it pushes that item as a
        // new level and shows the search menu entry only if the pushed item is searchable.
        if (item.childList.size() == 0) {
            host.openItem(item, global);
        }
        else {
            host.pushLevel(item, false);
            host.browser.getToolbar().setMenuItemVisible(R.id.menu_search, item.isSearch());
        }
    }

    @Override
    public void onItemClick(SelectableViewHolder viewholder, int position, boolean isChecked) {
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        int colCount = getColumnCount(category);
        return new GridLayoutManager(host.browser, colCount, GridLayoutManager.VERTICAL, false);
    }

    /**
     * selectionConfig.flags is used as the maximum number of cart entries in selectItem, and a
     * value of 0 hides the quantity controls in onBindViewHolder.
     */
    public int getSelectionLimit() {
        return host.selectionConfig.flags;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder iholder, int position) {
        CatalogItemViewHolder holder = (CatalogItemViewHolder) iholder;
        int dp1 = CatalogItem.DIVIDER_GAP;
        int dp2 = CatalogItem.MIN_GAP;
        int colCount = getColumnCount(category);
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams)
                holder.itemView.getLayoutParams();
        // Cells outside the first column get a left margin of DIVIDER_GAP, and cells below the
        // first row get a top margin of the same gap. For example, with 2 columns, position 3 has
        // 3 % 2 = 1 and 3 >= 2, so it gets both margins, while position 0 gets neither.
        lp.setMargins((position % colCount == 0 ? 1 : 0) == 0 ? dp1 : 0,
                (position < colCount ? 1 : 0) == 0 ? dp1 : 0, 0, 0);
        holder.itemView.setLayoutParams(lp);
        holder.itemLayout.setPadding(dp2, dp2, dp2, dp2);

        CatalogItem item = (CatalogItem) getSelectableItem(position);
        boolean priceEntry = category.hasValue;
        boolean hasChildren = category.hasChildren;
        boolean hasFiles = category.hasFileItems();
        boolean hasDetail = category.hasText;
        boolean hasHeader = category.hasLabel;
        boolean hasFooter = category.hasNote;

        // Set visibility of child components so as to adjust image layout
        holder.quantityView.setVisibility(holder.visibilityFor(priceEntry));
        holder.itemView.findViewById(R.id.footerContainer).setVisibility(holder.visibilityFor(hasChildren));
        holder.pagerContainer.setVisibility(holder.visibilityFor(hasFiles));
        holder.descField.setVisibility(holder.visibilityFor(hasDetail));
        holder.companyField.setVisibility(holder.visibilityFor(hasHeader));
        holder.footerFields.setVisibility(holder.visibilityFor(hasFooter));

        Resources res = resources();
        SortedStringSet fontStyle;
        // Global lists take their title style from the root level's leafFont, or from an empty set
        // when that is null. Other levels create startRange on first bind and store it, so later
        // binds reuse the same set.
        if (global) {
            fontStyle = host.rootLevel().getDefaultSort().leafFont;
            if (fontStyle == null) fontStyle = new SortedStringSet();
        }
        else {
            if (category.startRange == null) category.startRange = new SortedStringSet();
            fontStyle = category.startRange;
        }

        if (ArrayUtils.containsSortedElement(fontStyle.items, "Bold", true)) {
            holder.titleField.useBoldStyle();
        }
        if (ArrayUtils.containsSortedElement(fontStyle.items, "Big", true)) {
            holder.titleField.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.font_13));
        }
        // The title gets top padding only when the item has files, and the padding is cleared
        // otherwise so that a recycled holder does not keep the padding of its previous row.
        if(item.getFiles().size() > 0) {
            int marginTop = (int) res.getDimension(R.dimen.default_half_gap);
            holder.titleField.setPadding(0, marginTop, 0, 0);
        }
        else {
            holder.titleField.setPadding(0, 0, 0, 0);
        }
        // dataSource is the CatalogFilter set by the constructor, sortItems or reload, and
        // highlightMatches uses it to mark the current search terms in each text.
        FilterNode searchFilter = (FilterNode) dataSource;
        AndroidUtils.highlightMatches(searchFilter, holder.titleField, item.name);
        // Fixing the title width to the level's cell size keeps the text aligned with the image
        // pager, which uses the same width.
        holder.titleField.setLayoutParams(new LinearLayout.LayoutParams(category.getCellSize(), LinearLayout.LayoutParams.WRAP_CONTENT));

        // An empty caption, label or hint sets the field to an empty string, so a recycled holder
        // never shows text from another row.
        if (hasDetail) {
            if (!TextUtils2.isNullOrEmpty(item.caption)) {
                AndroidUtils.highlightMatches(searchFilter, holder.descField, item.caption);
            }
            else holder.descField.setText("");
        }

        if (hasHeader) {
            if (!TextUtils2.isNullOrEmpty(item.label)) {
                AndroidUtils.highlightMatches(searchFilter, holder.companyField, item.label);
            }
            else holder.companyField.setText("");
        }

        if (hasFooter) {
            if (!TextUtils2.isNullOrEmpty(item.hint)) {
                AndroidUtils.highlightMatches(searchFilter, holder.footerFields, item.hint);
            }
            else holder.footerFields.setText("");
        }

        // The cart entry is looked up by the token parsed from the item key, and it is null when
        // the item is not in the cart.
        Token pieceToken = Token.parseTokenOrNull(item.key);
        CartItem cartItem = host.selectionConfig.cart.getEntry(pieceToken);
        ProductPrice firstNode = item.firstChild();
        ProductPrice selectedNode = cartItem != null ? cartItem.price : null;

        // The price and quantity section is only bound for levels with children or for the global
        // list.
        if (hasChildren || global) {
            ProductPrice matchedNode = null;
            // The cart's chosen price is matched back to one of the item's own nodes by its sale
            // amount and unit. When nothing is selected or no node matches, the first node is
            // used.
            if (selectedNode != null) {
                matchedNode = ProductPrice.find(item.nodes,
                        selectedNode.salePrice.getAmount(),
                        selectedNode.salePrice.unit);
            }

            holder.selectionState = matchedNode == null ? firstNode : matchedNode;
            int span = getColumnCount(category);
            ActivityLauncher.bindQuantityView(holder.quantityView, searchQuery,
                    currencyCode, span, holder.selectionState);
            // The quantity view shows the cart quantity, or 0 when the item is not in the cart.
            double amount = cartItem != null ? cartItem.quantity : 0.0;
            holder.quantityView.setValue(amount);

            if (item.nodes != null && !item.nodes.isEmpty()) {
                // The sale label comes from the selected node if its formatted label is non-empty,
                // and from the first node otherwise.
                PriceInfo params = (selectedNode != null &&
                        !TextUtils2.isNullOrEmpty(selectedNode.salePrice.formatLabel()))
                        ? selectedNode.salePrice : firstNode.salePrice;
                String priceString = params.formatLabel();

                // With several price options, the label is underlined, uses the primary colour and
                // opens the unit picker. With one option it is plain read-only text, and the
                // listener is cleared because the holder may have been recycled from a row with
                // several options.
                if (item.nodes.size() > 1) {
                    holder.priceFooterField.setTextColor(holder.priceFooterField.getResources().getColor(R.color.color_primary));
                    holder.priceFooterField.setText(Html.fromHtml("<u>" + priceString + "</u>"));
                    holder.footerPriceContainer.setClickable(true);
                    UnitPickerClickListener clickListener = new UnitPickerClickListener(this, item, res, holder);
                    holder.footerPriceContainer.setOnClickListener(clickListener);
                }
                else {
                    holder.moreOffersLabel.setVisibility(View.GONE);
                    AndroidUtils.highlightMatches(searchFilter, holder.priceFooterField, priceString);
                    holder.priceFooterField.setTextColor(holder.priceFooterField.getResources().getColor(R.color.syncapp_text_readonly));
                    holder.footerPriceContainer.setOnClickListener(null);
                    holder.footerPriceContainer.setClickable(false);
                }

                PriceInfo mrp = (selectedNode != null &&
                        !TextUtils2.isNullOrEmpty(selectedNode.listPrice.formatLabel()))
                        ? selectedNode.listPrice : firstNode.listPrice;
                String priceFoot = mrp.formatLabel();
                // The list price is shown struck through only when it is non-empty and differs
                // from the sale label shown above.
                if (!TextUtils2.isNullOrEmpty(priceFoot) && !priceFoot.equals(priceString)) {
                    holder.mrpField.setVisibility(View.VISIBLE);
                    holder.mrpField.setText(priceFoot);
                    holder.mrpField.setPaintFlags(holder.mrpField.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    holder.mrpField.setTextColor(holder.mrpField.getResources().getColor(R.color.syncapp_text_5));

                    // The discount comes from the selected node when it is positive, and from the
                    // first node otherwise, then it is rounded. For example, a sale value of 80
                    // against a list value of 100 gives 20.0 and the text "20% Off"; a rounded
                    // value of 0 or less hides the badge.
                    Double calc = (selectedNode != null &&
                            selectedNode.getDiscount() > 0)
                            ? selectedNode.getDiscount()
                            : firstNode.getDiscount();
                    long percentage = Math.round(calc);

                    if (percentage > 0) {
                        priceFoot = String.valueOf(percentage) + "% Off";
                        holder.percentOff.setVisibility(View.VISIBLE);
                        holder.percentOff.setText(priceFoot);
                        holder.percentOff.setTextColor(holder.percentOff.getResources().getColor(R.color.syncapp_action_3));
                    }
                    else holder.percentOff.setVisibility(View.GONE);
                }
                else {
                    holder.mrpField.setVisibility(View.GONE);
                    holder.percentOff.setVisibility(View.GONE);
                }

                // The packing label is visible only when the chosen price node has a non-empty
                // label.
                holder.packingLabel.setVisibility(holder.selectionState == null
                        || TextUtils2.isNullOrEmpty(holder.selectionState.label)
                        ? View.GONE : View.VISIBLE
                );
                holder.onSubmit(selectedNode != null ? selectedNode.label : null);
            }
            else holder.priceFooterField.setText("");
        }
        // This runs after the binding above, so a selection limit of 0 hides the quantity view
        // whatever was set earlier.
        if (getSelectionLimit() == 0) {
            holder.quantityView.setVisibility(View.GONE);
        }

        if (hasFiles) {
            // Size the image pager from the cell size and the aspect ratio
            int pixels = category.getCellSize();
            String ratio = global ? host.rootLevel().getDefaultSort().leafShape : category.thumbnail;
            int height;

            // Without an aspect ratio, a locked level gets a half-height image and any other level
            // gets a square one; for example, a 300 px cell gives a height of 150 or 300. With a
            // ratio, the height is the ratio's aspectRatio() times the width, so 0.75 gives 225.
            if (TextUtils2.isNullOrEmpty(ratio)) {
                height = category.locked ? pixels / 2 : pixels;
            }
            else {
                AspectRatio crop = AspectRatio.fromLabel(ratio);
                height = (int) (crop.aspectRatio() * pixels);
            }
            holder.pagerContainer.setLayoutParams(new LinearLayout.LayoutParams(pixels, height));
            holder.bindImages(item, item.getFiles());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CatalogItemViewHolder holder;

        // Priced levels and the global list use the single-column layout when there is one column,
        // and the two-column layout otherwise, with a start-aligned price footer. Other levels
        // always use the two-column layout.
        if (category.hasValue || global) {
            int viewId = getColumnCount(category) == 1
                    ? R.layout.base_list_item_catalog_single
                    : R.layout.base_list_item_catalog_2;
            holder = createViewHolder(parent, viewType, viewId);
            holder.priceFooterField.setGravity(Gravity.START | Gravity.CENTER);
        }
        else {
            int viewId = R.layout.base_list_item_catalog_2;
            holder = createViewHolder(parent, viewType, viewId);
        }
        return holder;
    }

    /** Sorts the rows again, after the sort order has changed */
    public void sortItems() {
        // The new loader has not yet been sorted, so its first refresh sorts with the current
        // sorter fields.
        setDataSource(new CatalogFilter(this, createItemSource(category)));
        refreshOnIdle();
    }

    /** Reloads all views based on the current number of columns */
    public void reload() {
        // The span count and the level layout are updated before the data source is rebuilt, so
        // the rebound cells read the new column count.
        GridLayoutManager layoutManager = (GridLayoutManager)
                recyclerView.getLayoutManager();
        int colCount = getColumnCount(category);
        layoutManager.setSpanCount(colCount);
        category.updateLayout(global, colCount);
        BaseSelectorLoader itemSource = createItemSource(category);
        setDataSource(new CatalogFilter(this, itemSource));
        refreshOnIdle();
    }

    @Override
    public PreloadScrollListener createScrollListener(RecyclerView recyclerView) {
        // The scroll preloader is only attached when the level has files; for any other level this
        // returns null.
        return category.hasFiles ? new FileOpenHandler(recyclerView, this) : null;
    }

    /** Returns the column count for the specified level. */
    public final int getColumnCount(CatalogItem item) {
        LeafOptions sorter = host.rootLevel().getDefaultSort();
        // When global is set, the argument is ignored and the root level's leafSpan is used.
        return global ? sorter.leafSpan : item.layoutMode;
    }

    public final CatalogItemViewHolder createViewHolder(ViewGroup parent, int viewType, final int viewId) {
        // View type 0 gives a single-image holder and any other type gives a pager holder.
        // getItemViewType always returns 0, so this adapter only creates single-image holders.
        switch (viewType) {
            case 0:
                return new SingleImageHolder(parent, viewId, this);
            case 1:
                return new ImagePagerHolder(parent, viewId, this);
        }
        return new ImagePagerHolder(parent, viewId, this);
    }

    /**
     * Handles toggling of managed item selection.
     * @param price an instance representing the unit
     * of measure.
     * @param quantity specified quantity
     */
    public void selectItem(ProductPrice price, double quantity, int position) {
        // Positions outside 0 to getItemCount() - 1 are ignored.
        if(position > -1 && position < getItemCount()) {
            CatalogItem item = (CatalogItem) getSelectableItem(position);

            if (quantity > 0) {
                boolean result = true;
                item.setChecked(true);
                CartSummary selection = host.selectionConfig;
                // A new entry is accepted only while the cart holds fewer entries than the limit,
                // but an item already in the cart can always be updated. For example, with a limit
                // of 5 and 5 entries, a new item is refused while an existing one has its quantity
                // changed.
                boolean canAddNew = selection.cart.getEntryCount() < selection.flags
                        || selection.cart.getEntry(Token.parseTokenOrNull(item.key)) != null;

                if (canAddNew && item.viewState != null) {
                    // The cart entry is keyed by the creator id of the item's viewState, cast to
                    // PollState. An existing entry is updated in place, and otherwise a new
                    // CartItem is added.
                    Token creatorId = ((PollState) item.viewState).getCreatorId();
                    CartItem selItem = selection.cart.getEntry(creatorId);

                    if (selItem == null) {
                        selItem = new CartItem(item.viewState, quantity, price);
                        selection.cart.putEntry(selItem);
                    }
                    else {
                        selItem.quantity = quantity;
                        selItem.price = price;
                    }
                    // After the cart changes, the selection's host is notified, the selection is
                    // marked dirty and its summary is recomputed.
                    selection.host.onStop();

                    selection.dirty = true;
                    selection.updateSummary();
                }
                else result = false;

                // The toast is shown when the limit was reached or when the item has no viewState.
                if(!result) {
                    AndroidUtils.showToast(R.string.str_max_selection_reached);
                }
            }
            else {
                // A quantity of 0 or less unchecks the item and removes it from the selection.
                item.setChecked(false);
                host.selectionConfig.removeItem(item);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * The position is recorded before the task is enqueued, so clearDownload can find the row to
     * redraw.
     */
    public void queueDownload(File outputFile, int position) {
        fileIndexes.put(outputFile.getAbsolutePath(), position);
        PhotoDownloadTask downloadTask = new PhotoDownloadTask(null, outputFile, false);
        SyncService.INSTANCE.downloadQueue.enqueue(downloadTask);
    }

    public void clearDownload(File outputFile) {
        String outputPath = outputFile.getAbsolutePath();
        // If the path is known, only that row is redrawn, and the mapping is then dropped; an
        // unknown path changes nothing.
        Integer index = fileIndexes.get(outputPath);
        if(index != null) {
            notifyItemChanged(index);
        }
        fileIndexes.remove(outputPath);
    }

    /**
     * A null field counts as not containing the term, so fields that are missing never match a
     * search.
     */
    public static boolean notContains(String original, String term) {
        return original == null || !original.contains(term);
    }

    public static String toLowerCaseOrNull(String original) {
        return original == null ? null : original.toLowerCase();
    }
}
