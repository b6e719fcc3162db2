package app.browser.restrict;

import app.library.tree.ExpandableNode;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemList;
import app.library.tree.ItemType;
import app.library.tree.SingleItem;
import app.library.tree.SearchableItem;
import app.library.tree.SourceItem;
import app.notify.contact.ContactEntry;
import app.sync.model.SyncItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds up to four children: whitelist section, default rule, and blacklist section, filled in
 * that order by refresh.
 */
public class RestrictionRuleSet extends ItemGroup {
	/**
	 * Indexed by wrapRule's index argument; 0 is the whitelist header, 1 the blacklist header,
	 * paired with appliedFlags.
	 */
	public static Item[] ruleTypes = { ItemType.TYPE_13, ItemType.TYPE_12 };

	public AtomicBoolean[] appliedFlags = new AtomicBoolean[] {
		new AtomicBoolean(),
		new AtomicBoolean()
		};
	public SingleItem defaultRule = new SingleItem(ItemType.TYPE_3);
	public final List<SyncItem> whitelist;
	public final List<SyncItem> blacklist;

	public RestrictionRuleSet(List<SyncItem> whitelist, List<SyncItem> blacklist) {
		super(new ItemContainer[4]);
		this.whitelist = whitelist;
		this.blacklist = blacklist;
	}

	/**
	 * Every entry must be a ContactEntry or the cast throws; an empty list gives an empty
	 * ItemList. Rows are searchable by the contact's name, as the adapter reads them.
	 */
	public final ItemList buildGroup(List<SyncItem> list) {
		List<Item> temp = new ArrayList<Item>(list.size());
		for(SyncItem item : list) {
			ContactEntry entry = (ContactEntry)item;
			temp.add(new SearchableItem(new SourceItem(entry.contactId), entry.name));
		}

		return new ItemList(temp);
		}

	@Override
	public void refresh() {

		// Slots are packed from 0, so without a whitelist the blacklist entries shift down one
		// position.
		int i = 0;
		ItemList group;

		if(whitelist != null) {
			group = buildGroup(whitelist);
			children[i++] = wrapRule(group, 0);
			}
		if(blacklist != null) {
			group = buildGroup(blacklist);
			//the default rule is only shown when the blacklist is not empty
			children[i++] = blacklist.size() == 0 ? null : defaultRule;
			children[i++] = wrapRule(group, 1);
			}
		}

	public final ItemContainer wrapRule(ItemContainer container, int index) {
		// Null or empty containers become null children instead of headers with nothing under
		// them.
		return container == null || container.getCount() == 0 ? null :
			new ExpandableNode(ruleTypes[index], container, appliedFlags[index]);
	}
}
