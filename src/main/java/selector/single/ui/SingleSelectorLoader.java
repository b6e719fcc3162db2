/*
 * Fills a buffer, given by the caller, with contact items for the single selector.
 * ContactListBuilder builds the items from the facet chat token, the selector's show-only and
 * filter-out ids, its candidates and its selector type. Types 1, 3, 4 and 5 build the list
 * directly, while type 2 also passes the users of a roster filter. Any other type throws
 * IllegalArgumentException, and nothing is added.
 */
package selector.single.ui;

import app.channel.list.ContactListBuilder;
import app.ui.selector.BaseSelectorLoader;
import app.contact.model.ContactRecord;
import app.db.roster.RosterFilter;
import app.library.tree.SearchableItem;
import app.sync2.SyncService;
import app.token.Token;
import app.ui.util.ActivityLauncher;

import com.lorvalix.view.selector.single.SelectorSingle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class SingleSelectorLoader extends BaseSelectorLoader {
	public final SelectorSingle selector;

	public SingleSelectorLoader(SelectorSingle selector) {
		super();
		this.selector = selector;
	}

	@Override
	public void loadItems(List<SearchableItem> buffer) {
		Token domainSyncId = SyncService.INSTANCE.enterpriseCentral.getFacetChat();
		final int selectionType = selector.selectorType;
		final HashSet<Token> onlySelect = selector.showOnlySyncIds;
		// The filter-out ids are copied from the array into a set; a null array stays null instead
		// of becoming an empty set.
		final HashSet<Token> filterOut = selector.filterSingleIds != null ? new HashSet<>(Arrays.asList(selector.filterSingleIds)) : null;
		final List<ContactRecord> candidateList = selector.candidates;

		switch (selectionType) {
			case 1:
			case 3:
			case 4:
			case 5:
				List<SearchableItem> items = ContactListBuilder.buildList(
						domainSyncId, filterOut, onlySelect, null, null,
						true, true, selectionType, candidateList);
				// Items are appended, so whatever the buffer already holds is kept ahead of them.
				for (SearchableItem item : items) {
					buffer.add(item);
				}
				break;
			case 2:
				// this selector type also passes the users of the roster filter
				RosterFilter filter = (RosterFilter) ActivityLauncher.getPollTheme((byte) 62);
				// The cast above requires the stored poll theme to be a RosterFilter, or it throws
				// before any item is built.
				items = ContactListBuilder.buildList(
						domainSyncId, filterOut, onlySelect, null, filter.getUsers(),
						true, true, selectionType, candidateList);
				for (SearchableItem item : items) {
					buffer.add(item);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown selector type");
		}
	}
}
