/*
 * Holds at most one item. getItem returns it for any index, and a null item counts as zero rows.
 */
package app.library.tree;

public class SingleItem implements ItemContainer {

  public Item item;

  public SingleItem(Item item) {
    this.item = item;
  }

  @Override
  public int getCount() {
    return item == null ? 0 : 1;
  }

  @Override
  public Item getItem(int index) {
    return item;
  }

  @Override
  public ExpandableNode findExpansion(Item parent) {
    return null;
  }

  @Override
  public void refresh() {
  }
}
