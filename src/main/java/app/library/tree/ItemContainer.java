/*
 * Indexed source of rows that can also locate the expandable node for a header.
 */
package app.library.tree;

public interface ItemContainer {
  int getCount();

  Item getItem(int position);

  ExpandableNode findExpansion(Item parent);

  void refresh();
}
