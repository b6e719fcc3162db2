/*
 * Holds the selector's options as a tree group with a single child slot. It keeps the options in
 * their given list order, along with a map from each option's id token to the option. refresh
 * rebuilds that slot as an ItemList with one SourceItem per option.
 */
package app.selector.weboption.list;

import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemList;
import app.library.tree.SourceItem;
import app.core.model.web.ClusterItem;
import app.token.Token;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class ItemSet extends ItemGroup {
	public final List<ClusterItem> items;
	public Map<Token, ClusterItem> itemsByKey;

	public ItemSet(List<ClusterItem> items) {
		super(new ItemContainer[1]);
		this.items = items;
		// The LinkedHashMap keeps insertion order, and ItemSource iterates it to build rows. A
		// repeated id keeps its first position but maps to the last option with that id.
		this.itemsByKey = new LinkedHashMap<>(items.size());
		items.forEach(it -> {
			itemsByKey.put(it.id, it);
		});
	}

	@Override
	public void refresh() {
		if (items != null) {
			List<SourceItem> childItems = new ArrayList<SourceItem>(items.size());
			for (ClusterItem ci: items) {
				childItems.add(new SourceItem(ci.id));
			}
			ItemList list = new ItemList(childItems);
			// An empty list leaves the slot null rather than holding an empty child.
			children[0] = list.getCount() == 0 ? null : list;
		}
	}
}
