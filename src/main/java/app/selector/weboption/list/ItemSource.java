/*
 * Loader that turns each entry of the item set's key map into a searchable row. Each row wraps a
 * SelectableItem and is labelled with the option's title.
 */
package app.selector.weboption.list;

import app.library.tree.SearchableItem;
import app.ui.selector.BaseSelectorLoader;

import java.util.List;

public class ItemSource extends BaseSelectorLoader {
	public final ItemSet itemSet;

	public ItemSource(SelectorAdapter selectorAdapter, ItemSet rootNode) {
		super();
		this.itemSet = rootNode;
		// Rows keep the options' order, which the sort dialog sets.
		sorted = false;
	}

	@Override
	public void loadItems(List<SearchableItem> items) {
		// The map yields options in the order ItemSet received them.
		itemSet.itemsByKey.forEach((id, it) -> {
			SearchableItem sit = new SearchableItem(new SelectableItem(it), it.title);
			items.add(sit);
		});
	}
}
