/*
 * Search filter for the selector rows: an item passes only if every search term occurs in its
 * lowercased label or in its option's lowercased description.
 */
package app.selector.weboption.list;

import app.library.tree.FilterNode;
import app.library.tree.ItemContainer;
import app.library.tree.SearchableItem;

public class ItemFilter extends FilterNode.TermFilter {
	public ItemFilter(SelectorAdapter selectorAdapter, ItemContainer loader) {
		super(loader);
	}

	@Override
	public boolean matches(SearchableItem item) {
		SelectableItem selectableItem = (SelectableItem) item.item;
		String t1 = item.label == null ? null : item.label.toLowerCase();
		String t2 = selectableItem.item.desc == null ? null : selectableItem.item.desc.toLowerCase();
		// Each term may match either field, so terms "red" and "car" pass label "Red Bus" with
		// description "fast car". A term found in neither field rejects the item, and with no
		// terms every item passes.
		for (String term: terms) {
			boolean notFound = t1 == null || !t1.contains(term);
			if (notFound) {
				notFound = t2 == null || !t2.contains(term);
				if (notFound) {
					return false;
				}
			}
		}
		return true;
	}
}
