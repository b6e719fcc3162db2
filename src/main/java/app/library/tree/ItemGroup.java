/*
 * Concatenates several containers into one list and skips null slots in every operation. A child's
 * local index is the global index minus the counts of the non-null children before it.
 */
package app.library.tree;

import java.util.List;

public class ItemGroup implements ItemContainer {

  public ItemContainer[] children;

  public ItemGroup(List<ItemContainer> children) {
    this.children = new ItemContainer[children.size()];
    children.toArray(this.children);
  }

  /**
   * Keeps the caller's array, so later changes to it show through.
   */
  public ItemGroup(ItemContainer[] children) {
    this.children = children;
  }

  @Override
  public ExpandableNode findExpansion(Item parent) {
    for (ItemContainer child : children) {
      if (child != null) {
        ExpandableNode result = child.findExpansion(parent);
        if (result != null)
          return result;
      }
    }
    return null;
  }

  @Override
  public int getCount() {
    int count = 0;
    for (ItemContainer child : children) {
      if (child != null)
        count += child.getCount();
    }
    return count;
  }

  @Override
  public void refresh() {
    for (ItemContainer child : children) {
      if (child != null)
        child.refresh();
    }
  }

  @Override
  public Item getItem(int index) {
    for (ItemContainer child : children) {
      if (child == null)
        continue;
      int cCount = child.getCount();
      if (index < cCount) {
        return child.getItem(index);
      }
      index -= cCount;
    }
    throw new ArrayIndexOutOfBoundsException();
  }
}
