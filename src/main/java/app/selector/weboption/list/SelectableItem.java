/*
 * Row model wrapping one cluster item. Its list id is derived from the item's id token through
 * ItemIds, and getSource returns that token, which the adapter uses to find the option again in
 * ItemSet. Every flag reports false: not current, expandable, header or searchable.
 */
package app.selector.weboption.list;

import app.library.tree.Item;
import app.library.tree.ItemIds;
import app.library.tree.SourcedItem;
import app.core.model.web.ClusterItem;
import app.token.Token;

public class SelectableItem implements Item, SourcedItem {
	public final ClusterItem item;
	public final long itemId;

	public SelectableItem(ClusterItem item) {
		this.item = item;
		this.itemId = ItemIds.idFor(item.id);
	}

	@Override
	public long getItemId() {
		return itemId;
	}

	@Override
	public Token getSource() {
		return item.id;
	}

	@Override
	public boolean isCurrent() {
		return false;
	}

	@Override
	public boolean isExpandable() {
		return false;
	}

	@Override
	public boolean isHeader() {
		return false;
	}

	@Override
	public boolean isSearchable() {
		return false;
	}
}
