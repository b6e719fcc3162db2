/*
 * Wraps a base container and, once a query is set, swaps in a filtered ItemGroup that every read
 * goes through. setQuery rebuilds that group from matching items, narrowing the previous result
 * when the new query extends the old one. The subclass's setValidQuery runs first and must prepare
 * whatever matches relies on. Clearing the query restores the base view.
 */
package app.library.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FilterNode implements ItemContainer {

  public ItemContainer base;
  public ItemContainer filtered;
  /**
   * When true, matches under collapsed headers are kept and regrouped under fresh header nodes.
   * When false, only expanded headers are searched, and their matches are listed ungrouped.
   */
  public boolean expandAll = false;
  public String query;

  public FilterNode(ItemContainer base) {
    this.base = base;
  }

  public String getName() {
    return query;
  }

  @Override
  public int getCount() {
    return (filtered != null ? filtered : base).getCount();
  }

  @Override
  public void refresh() {
    if (filtered != null)
      filtered.refresh();
    else
      base.refresh();
  }

  @Override
  public Item getItem(int i) {
    // Indexes past the end of the filtered list fall through to the base container instead of
    // failing.
    if (filtered != null) {
      if (i < filtered.getCount()) {
        return filtered.getItem(i);
      }
    }
    return base.getItem(i);
  }

  public void setQuery(String queryMixedCase) {
    if ((queryMixedCase == null) || (queryMixedCase.length() == 0)) {
      filtered = null;
      query = null;
      return;
    }

    // Read before filter overwrites it, so the prefix test compares against the previous query.
    final String oldQuery = query;

    setValidQuery(queryMixedCase);


    // Optimization. If oldQuery is non-null and q starts with oldQuery, our source is a filtered list, else just the full library.
    final boolean reuse = (oldQuery != null) && queryMixedCase.toLowerCase().startsWith(oldQuery.toLowerCase());

    ItemContainer source = base;
    if (reuse) {
      if (filtered != null)
        source = filtered;
    }

      List<ItemContainer> itemGroups = new ArrayList<>();
      List<Item> ungroupedItems = new ArrayList<>();

      // Populate groups (ItemLists) and ungrouped items.
      for (int i = 0; i < source.getCount(); i++) {
        Item item = source.getItem(i);
        // Expandable items must be ItemType, because their code is copied into the new header.
        // They also need a node that findExpansion can locate in the source, or they are skipped.
        if (item.isExpandable()) {
          ExpandableNode expansion = source.findExpansion(item);
          if (expansion == null)
            continue;
          if (!expandAll) {
            if (!expansion.isExpanded())
              continue;
          }

          List<Item> sublist = new ArrayList<>(0);

          // Children are tested with their own matchesTerms against freshly split terms, not
          // through matches.
          String[] terms = SearchableItem.splitTerms(queryMixedCase.toLowerCase());
          for (ItemContainer container : expansion.children) {
            for (int j = 0; j < container.getCount(); j++) {
              Item subitem = container.getItem(j);
              if (subitem.isSearchable()) {
                SearchableItem si = (SearchableItem) subitem;
                if (si.matchesTerms(terms)) {
                  sublist.add(subitem);
                }
              }
            }
          }

          if (sublist.size() == 0)
            sublist = null;

          if (sublist != null) {
            // Skip sublist.
            if (!expansion.isExpanded())
              i += expansion.childCount();
            if (expandAll) {
              ItemContainer ilist = new ItemList(sublist);
              AtomicBoolean expanded = new AtomicBoolean(false);
              // The new header starts collapsed and has its own flag, independent of the source
              // node's.
              ExpandableNode node = new ExpandableNode(new ItemType(((ItemType) item).code), ilist, expanded);
              itemGroups.add(node);
            } else {
              ungroupedItems.addAll(sublist);
            }
          }
        } else {
          if (item.isSearchable()) {
            if (matches((SearchableItem) item)) {
              ungroupedItems.add(item);
            }
          }
        }
      }


      // Add the ungrouped items.
      ((TermFilter) this).terms = null;
      ItemList list = new ItemList(ungroupedItems);
      // Ungrouped matches always come after all regrouped headers.
      itemGroups.add(list);

      filter(queryMixedCase, itemGroups);
  }

  void filter(String query, List<ItemContainer> itemGroups) {
    if (query == null) {
      filtered = null;
    } else {
      this.query = query;
      this.filtered = new ItemGroup(itemGroups);
    }
  }

  // Prepares the search terms used by matches().
  abstract void setValidQuery(String queryCase);

  @Override
  public ExpandableNode findExpansion(Item parent) {
    return (filtered != null ? filtered : base).findExpansion(parent);
  }

  public abstract boolean matches(SearchableItem item);

  public static class TermFilter extends FilterNode {

    public String[] terms;


    /**
     * Keeps the default false for expandAll unless told otherwise.
     */
    public TermFilter(ItemContainer base, boolean expandAll) {
      super(base);
      this.expandAll = expandAll;
    }

    @Override
    void setValidQuery(String queryCase) {
      String query = queryCase.toLowerCase();
      terms = SearchableItem.splitTerms(query);
    }

    @Override
    public boolean matches(SearchableItem item) {
      return item.matchesTerms(terms);
    }

    public TermFilter(ItemContainer base) {
      super(base);
    }

  }
}
