/*
 * Builds the drawer's single section of channel items from the enterprise facets, leaving out
 * excluded chat ids. Facets with a badge come first, sorted by modified time, followed by the rest
 * sorted by index, both through comparators sharing one SelectionState. The merged list goes into
 * the first child slot before the group's own refresh runs.
 */
package app.main.drawer;

import app.channel.list.IndexComparator;
import app.channel.list.ModifiedTimeComparator;
import app.channel.list.SelectionState;
import app.enterprise.EnterpriseFacet;
import app.library.tree.Item;
import app.library.tree.ItemContainer;
import app.library.tree.ItemGroup;
import app.library.tree.ItemList;
import app.library.tree.ItemType;
import app.library.tree.SearchableItem;
import app.library.tree.SourceItem;
import app.sync2.SyncService;
import app.token.Token;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class SortedChannelItems extends ItemGroup {

  public static Item sectionTypes[] = new Item[]{ItemType.TYPE_62};
  public HashSet<Token> channels;

  public SortedChannelItems(HashSet<Token> channelsToExclude) {
    // Four child slots are allocated, but refresh fills only the first.
    super(new ItemContainer[4]);
    channels = channelsToExclude;
  }

  @Override
  public void refresh() {
    ItemContainer arraySectionItems[] = new ItemContainer[sectionTypes.length];
    SelectionState selectionState = new SelectionState(channels);

    List<EnterpriseFacet> facetList = SyncService.INSTANCE.enterpriseCentral.getFacetList();

    List<SearchableItem> preferredArray = new ArrayList();
    List<SearchableItem> nonPreferredArray = new ArrayList();
    SearchableItem searchableItem;
    for (EnterpriseFacet facetInfo : facetList) {
      // Facets whose chat id is in the excluded keys are skipped entirely.
      if (selectionState.keys != null && selectionState.keys.contains(facetInfo.getChatId()) ) {
        continue;
      }
      searchableItem = new SearchableItem(new SourceItem(facetInfo.getChatId()), facetInfo.getChatName());
      if (SyncService.INSTANCE.dbBadgeCentral.tabsFor(facetInfo.getChatId()).hasBadge()) {
        preferredArray.add(searchableItem);
      }
      else {
        nonPreferredArray.add(searchableItem);
      }
    }
    selectionState.items = new ArrayList<>(facetList.size());
    Collections.sort(preferredArray, new ModifiedTimeComparator(selectionState));
    selectionState.items.addAll(preferredArray);

    // Badged items are added before the others, so for example a badged chat always precedes an
    // unbadged one whatever their indexes.
    Collections.sort(nonPreferredArray, new IndexComparator(selectionState));
    selectionState.items.addAll(nonPreferredArray);
    arraySectionItems[0] = new ItemList(selectionState.items);

    if (arraySectionItems[0] != null) {
      children[0] = arraySectionItems[0];
    }
    else {
      children[1] = children[0] = null;
    }
    // The superclass refresh runs only after the new list is in place.
    super.refresh();
  }

}
