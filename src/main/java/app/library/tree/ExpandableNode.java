/*
 * Presents one header item followed by one child container as a flat, indexed list, and lets
 * FilterNode find this node again from its header. The AtomicBoolean passed in decides whether
 * getCount includes the child's items. The reference is stored rather than copied, so flipping
 * that flag elsewhere changes the count at once.
 */
package app.library.tree;

import app.util.Utils;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExpandableNode implements ItemContainer {

  /**
   * Shared with whoever created it. A null flag reads as collapsed.
   */
  public AtomicBoolean expanded;
  public ItemContainer[] children;
  public int leadCount;
  public int extraCount;

  public Item[] leadingItems;
  public Item[] trailingItems;

  public ExpandableNode(Item leading, ItemContainer child, AtomicBoolean expanded) {
    this.expanded = expanded;
    // Single header item for an expandable type; no trailing items.
    Item[] leading1 = {leading};
    this.children = new ItemContainer[1];
    this.children[0] = child;
    Utils.assertTrue(children.length == leading1.length);
    int leading1length = leading1.length;

    // extraCount and trailingItems are left at their defaults, 0 and null.
    leadCount = leading1length;
    leadingItems = leading1;
  }

  public int childCount() {
    int count = 0;
    for (ItemContainer child : children) {
      count += child.getCount();
    }
    return count;
  }

  public boolean isExpanded() {
    return (expanded != null) && expanded.get();
  }

  @Override
  public int getCount() {
    int count = isExpanded() ? leadCount : (leadCount + extraCount + childCount());
    return count;
  }

  @Override
  public void refresh() {
    for (ItemContainer child : children) {
      child.refresh();
    }
  }

  @Override
  public Item getItem(int index) {
    // Each child is laid out as its leading item, then the child's items, then a trailing item
    // when that array exists. Example: with a child of 3 items and no trailing items, index 0 is
    // the header and index 2 is child item 1.
    for (int i = 0; i < children.length; i++) {
      if (leadingItems != null) {
        if (index == 0)
          return leadingItems[i];
        index--;
      }
      ItemContainer child = children[i];
      int cSize = child.getCount();
      if (index < cSize)
        return child.getItem(index);
      index -= cSize;
      if (trailingItems != null) {
        if (index == 0)
          return trailingItems[i];
        index--;
      }
    }
    throw new ArrayIndexOutOfBoundsException();
  }

  @Override
  public ExpandableNode findExpansion(Item parent) {
    // Only the leading items identify this node.
    if (leadingItems != null) {
      for (Item item : leadingItems) {
        if (item == parent)
          return this;
      }
    }

    return null;
  }

}
