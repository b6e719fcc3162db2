/*
 * Adapts a plain list of items to ItemContainer. It holds no groups, so findExpansion never finds
 * a node and refresh does nothing.
 */
package app.library.tree;

import java.util.ArrayList;
import java.util.List;

public class ItemList extends ArrayList<ItemList> implements ItemContainer {

  public List<? extends Item> items;

  public ItemList(List<? extends Item> items) {
    super();
    this.items = items;
  }

  public ItemList() {
    super();
  }

  @Override
  public int getCount() {
    // The no-argument constructor leaves items null, which counts as empty, but getItem then needs
    // items set.
    return items == null ? 0 : items.size();
  }

  @Override
  public Item getItem(int i) {
    return items.get(i);
  }

  @Override
  public ExpandableNode findExpansion(Item parent) {
    return null;
  }


  @Override
  public void refresh() {
  }
}
