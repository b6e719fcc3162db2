package app.ui.selector;

import app.library.tree.ExpandableNode;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.SearchableItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The item list stays null until the first refresh. Calling getCount or getItem before that throws
 * NullPointerException.
 */
public abstract class BaseSelectorLoader implements ItemContainer {
    public List<SearchableItem> items;
    public boolean sorted = true;
    /**
     * True while the loader's items are still on their way.
     */
    public boolean busy;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ExpandableNode findExpansion(Item identifier) {
        return null;
    }

    @Override
    public Item getItem(int index) {
        return items.get(index);
    }

    @Override
    public void refresh() {
        // Items are loaded only once, on first refresh
        if (items == null) {
            items = new ArrayList<>();
            loadItems(items);
            // Clear sorted before the first refresh to keep the order loadItems produced. Sorting
            // relies on the natural ordering of SearchableItem.
            if (sorted) {
                Collections.sort(items);
            }
        }
    }

    public abstract void loadItems(List<SearchableItem> items);
}
