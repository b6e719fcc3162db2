/*
 * Adapter for selector lists whose rows are CheckListItemHolder views. Binding shows or hides each
 * row's checkbox according to showIndicator, and highlights the current FilterNode query inside
 * the item's label. show and hide act only when the host is a SelectorSingle: show hides its FAB,
 * and hide brings the FAB back only while the toolbar search is visible. Click and long-click
 * handlers do nothing.
 */
package app.ui.selector;

import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import app.library.tree.FilterNode;
import app.library.tree.Item;
import app.library.tree.SearchableItem;
import app.browser.viewholder.CheckListItemHolder;
import app.browser.viewholder.SelectableAdapter;
import app.browser.viewholder.SelectableViewHolder;
import app.contact.activity.ActionBarActivityBase;
import app.ui.AndroidUtils;
import app.ui.arrow.ArrowHelper;

import com.lorvalix.R;
import com.lorvalix.view.selector.single.SelectorSingle;

public abstract class BaseListAdapter extends SelectableAdapter
        implements ArrowHelper, SelectableAdapter.SelectionListener {

    public boolean showIndicator;

    /**
     * Uses the shared base_list_selector layout; the other constructor takes any layout id.
     */
    public BaseListAdapter(ActionBarActivityBase activity, boolean showIndicator) {
        super(activity, R.layout.base_list_selector, null);
        this.showIndicator = showIndicator;
    }

    public BaseListAdapter(ActionBarActivityBase hostActivity, int layoutId, boolean showIndicator) {
        super(hostActivity, layoutId, null);
        this.showIndicator = showIndicator;
    }

    public void bindItemToHolder(SelectableViewHolder holder, Item item) {
        CheckListItemHolder h = (CheckListItemHolder) holder;
        // GONE rather than INVISIBLE, so a hidden checkbox also gives up its space in the row.
        h.checkBox.setVisibility(showIndicator ? View.VISIBLE : View.GONE);

        SearchableItem n = (SearchableItem) item;
        // Both casts require the data source to be a FilterNode and every item to be a
        // SearchableItem.
        AndroidUtils.highlightMatches((FilterNode) dataSource, h.topLeft, n.label);
    }

    @Override
    public void show() {
        ActionBarActivityBase am = hostActivity;
        // The instanceof guard leaves any other host's views untouched.
        if (am instanceof SelectorSingle) {
            FloatingActionButton fab = ((SelectorSingle) am).fab;
            fab.hide();
        }
    }

    @Override
    public void hide() {
        ActionBarActivityBase am = hostActivity;
        if (am instanceof SelectorSingle) {
            if (am.getToolbar().isSearchVisible()) {
                FloatingActionButton fab = ((SelectorSingle) am).fab;
                fab.show();
            }
        }
    }

    @Override
    public void onItemClick(SelectableViewHolder holder, int index, boolean multi) {
    }

    @Override
    public void onItemLongClick(SelectableViewHolder holder, int index, boolean multi) {
        // noop: the selectors act on the click itself, not on the delayed follow-up
    }

    @Override
    public int getEmptyThreshold() {
        // A threshold of 0 is passed back unchanged to whatever reads it.
        return 0;
    }

    @Override
    public int computeOffset(int rowCount, int columns) {
        // The column count is ignored; with rowCount 12 and columns 3 the result is still 12.
        return rowCount;
    }

    @Override
    public String formatValue(int index, int minValue) {
        Item item = dataSource.getItem(index);
        // Items that are not searchable give null instead of an initial.
        if (item.isSearchable()) {
            SearchableItem node = (SearchableItem) item;
            return node.getInitial();
        }
        return null;
    }

    @Override
    public boolean isSelectionDisabled() {
        // Selection counts as disabled exactly when the indicators are shown.
        return showIndicator;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SelectableViewHolder selectableHolder = (SelectableViewHolder) holder;
        Item item = dataSource.getItem(position);
        // The adapter position is used directly as the data source index, so the list and the
        // source must stay in the same order.
        bindItemToHolder(selectableHolder, item);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup railsView, int position) {
        CheckListItemHolder holder = new CheckListItemHolder(railsView, this);
        return holder;
    }

    @Override
    public void handleIntent(Intent intent) {
        // noop
    }
}
